// Stand-in for the core library's events: the handlers that mods register, and the events that the host fires
// to them.
package com.taldalia.corelib.api.event;

import com.taldalia.corelib.api.entity.MCEntity;
import com.taldalia.corelib.api.entity.MCPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MCEventManager {
    private final List<Consumer<PlayerDeathEvent>> deathHandlers = new ArrayList<>();
    private final List<Consumer<EntityInteractEvent>> interactHandlers = new ArrayList<>();
    private final List<Consumer<ServerTickEvent>> tickHandlers = new ArrayList<>();

    public void registerPlayerDeathEvent(Consumer<PlayerDeathEvent> handler) {
        deathHandlers.add(handler);
    }

    public void registerEntityInteractEvent(Consumer<EntityInteractEvent> handler) {
        interactHandlers.add(handler);
    }

    public void registerServerTickEvent(Consumer<ServerTickEvent> handler) {
        tickHandlers.add(handler);
    }

    /** Host side: calls every handler registered for the event. */
    public void fire(PlayerDeathEvent event) {
        deathHandlers.forEach(handler -> handler.accept(event));
    }

    public EntityInteractEvent fire(EntityInteractEvent event) {
        interactHandlers.forEach(handler -> handler.accept(event));
        return event;
    }

    public void fire(ServerTickEvent event) {
        tickHandlers.forEach(handler -> handler.accept(event));
    }

    public static class PlayerDeathEvent {
        private final MCPlayer player;
        private final boolean keepInventory;

        public PlayerDeathEvent(MCPlayer player, boolean keepInventory) {
            this.player = player;
            this.keepInventory = keepInventory;
        }

        public MCPlayer getPlayer() {
            return player;
        }

        public boolean getKeepInventory() {
            return keepInventory;
        }
    }

    /** A player's right-click on an entity. */
    public static class EntityInteractEvent {
        private final MCPlayer player;
        private final MCEntity entity;
        private boolean cancelled;

        public EntityInteractEvent(MCPlayer player, MCEntity entity) {
            this.player = player;
            this.entity = entity;
        }

        public MCPlayer getPlayer() {
            return player;
        }

        public MCEntity getEntity() {
            return entity;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    public static class ServerTickEvent {
    }
}
