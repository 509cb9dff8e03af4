// Stand-in for the core library's player inventory: a player's 41 slots, 36 main, 4 armour and the off hand
// (40); null is an empty slot.
package com.taldalia.corelib.api.item;

import java.util.StringJoiner;

public class MCInventory {
    private final MCItemStack[] slots = new MCItemStack[41];

    public int getSize() {
        return slots.length;
    }

    public MCItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, MCItemStack stack) {
        slots[slot] = stack;
    }

    @Override
    public String toString() {
        StringJoiner filled = new StringJoiner(", ", "{", "}");
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) filled.add("slot " + i + ": " + slots[i]);
        }
        return filled.toString();
    }
}
