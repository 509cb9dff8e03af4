// Stand-in for the core library's player: a named entity with a player's inventory and the chat it was sent.
package com.taldalia.corelib.api.entity;

import com.taldalia.corelib.api.MCApi;
import com.taldalia.corelib.api.item.MCInventory;
import com.taldalia.corelib.api.location.MCLocation;

import java.util.ArrayList;
import java.util.List;

public class MCPlayer extends MCEntity {
    private final String name;
    private final MCInventory inventory = new MCInventory();
    /** Host side: the messages sent to this player. */
    public final List<String> chat = new ArrayList<>();

    public MCPlayer(String name, MCLocation location) {
        super(location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public MCInventory getInventory() {
        return inventory;
    }

    public void sendMessage(String message) {
        chat.add(message);
        MCApi.log("[chat to " + name + "] " + message);
    }
}
