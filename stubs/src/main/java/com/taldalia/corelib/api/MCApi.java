// Stand-in for the core library's entry point, the mod's only door to Minecraft: a small world of entities, a
// log, storage, events and item serialization.
package com.taldalia.corelib.api;

import com.google.gson.Gson;
import com.taldalia.corelib.api.entity.MCEntity;
import com.taldalia.corelib.api.event.MCEventManager;
import com.taldalia.corelib.api.item.MCItemStack;
import com.taldalia.corelib.api.location.MCLocation;
import com.taldalia.corelib.api.storage.MCStorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MCApi {
    /** Host side: the world's entities, loaded or not, by UUID. They stay across a restart. */
    public static final Map<UUID, MCEntity> WORLD = new LinkedHashMap<>();
    /** Host side: every line logged. */
    public static final List<String> LOG = new ArrayList<>();
    private static final Gson GSON = new Gson();
    private static MCEventManager events = new MCEventManager();

    private MCApi() {}

    public static void log(String message) {
        LOG.add(message);
        System.out.println("[log] " + message);
    }

    public static MCStorage getStorage(String modId) {
        return new MCStorage(modId);
    }

    public static MCEventManager getEventManager() {
        return events;
    }

    /** Host side: a server that starts anew has no handlers until its mods register them. */
    public static void restartServer() {
        events = new MCEventManager();
    }

    /** Returns null where the point lies outside the world's build height, y from -64 to 320. */
    public static MCEntity spawnKeeperAllay(MCLocation location) {
        if (location.getY() < -64 || location.getY() > 320) return null;
        MCEntity allay = new MCEntity(location);
        WORLD.put(allay.getUniqueId(), allay);
        return allay;
    }

    /** Returns null for an entity that is unloaded or gone. */
    public static MCEntity getEntity(UUID uuid) {
        MCEntity entity = WORLD.get(uuid);
        return entity != null && entity.loaded ? entity : null;
    }

    public static MCLocation createLocation(String world, double x, double y, double z, float yaw, float pitch) {
        return new MCLocation(world, x, y, z, yaw, pitch);
    }

    public static String serializeItemStack(MCItemStack stack) {
        return GSON.toJson(stack);
    }

    /** Returns null for text that does not read back as a stack. */
    public static MCItemStack deserializeItemStack(String data) {
        try {
            MCItemStack stack = GSON.fromJson(data, MCItemStack.class);
            return stack != null && stack.id != null ? stack : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
