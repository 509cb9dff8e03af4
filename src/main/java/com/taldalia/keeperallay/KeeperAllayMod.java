/*
 * Holds a dead player's inventory in an invulnerable tagged allay until that player claims it, and
 * keeps these keepers across restarts as one JSON string. The death handler spawns the allay and
 * moves the items into a KeeperData keyed by the allay's UUID. The interact handler hands the
 * items back and marks the keeper as departing. The tick handler loads saved data once, then flies
 * departing keepers away and removes them, and makes the others wander near where their owner
 * died. Each change to the map is followed by saveKeepers, which writes a snapshot on a background
 * thread.
 */
package com.taldalia.keeperallay;

import com.taldalia.corelib.api.MCApi;
import com.taldalia.corelib.api.entity.MCEntity;
import com.taldalia.corelib.api.item.MCItemStack;
import com.taldalia.corelib.api.location.MCLocation;
import com.taldalia.corelib.api.storage.MCStorage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;

public class KeeperAllayMod implements ModInitializer {

    /**
     * Per-keeper state that is kept between ticks and written to storage by saveKeepers.
     */
    private static class KeeperData {
        public UUID owner;
        /**
         * Indexed by the player's inventory slot, so only slots 0 to 53 can be held, and each item
         * goes back to the slot it came from.
         */
        public MCItemStack[] items = new MCItemStack[54];
        public MCLocation originPos;
        /**
         * Set once the items are handed back; departTicks then counts the ticks of the fly-away
         * until the keeper is removed.
         */
        public boolean isDeparting;
        public int departTicks;
    }

    /**
     * Keyed by the allay entity's UUID, not the owner's, so a player who dies more than once gets
     * a separate keeper each time.
     */
    private final Map<UUID, KeeperData> keepers = new HashMap<>();
    private boolean dataLoaded = false;
    /**
     * savesStarted numbers each snapshot as it is taken; lastSaveWritten is the newest number that
     * reached storage, and both are used to drop stale writes.
     */
    private long savesStarted = 0;
    private long lastSaveWritten = 0;

    @Override
    public void onInitialize() {
        MCApi.log("KeeperAllay Mod Initializing...");
        
        // One handle is shared by all three handlers and by saveKeepers, and it is also the lock
        // that puts the background writes in order.
        MCStorage storage = MCApi.getStorage("keeperallay");

        MCApi.getEventManager().registerPlayerDeathEvent(event -> {
            // With keep inventory the player loses nothing, so no keeper is made.
            if (event.getKeepInventory()) return;

            boolean hasItems = false;
            for (int i = 0; i < event.getPlayer().getInventory().getSize(); i++) {
                if (event.getPlayer().getInventory().getItem(i) != null) {
                    hasItems = true;
                    break;
                }
            }
            if (!hasItems) return;

            MCLocation safePos = event.getPlayer().getLocation();
            // The keeper spawns three blocks above the death spot, and this raised point is also
            // the centre it wanders around.
            safePos.setY(safePos.getY() + 3.0);

            MCEntity keeper = MCApi.spawnKeeperAllay(safePos);
            // If the spawn fails, nothing has been taken from the player yet, so the items drop as
            // usual.
            if (keeper != null) {
                keeper.setCustomName(event.getPlayer().getName() + "'s Keeper");
                keeper.setInvulnerable(true);
                keeper.addTag("KeeperAllay");
                
                KeeperData data = new KeeperData();
                data.owner = event.getPlayer().getUniqueId();
                data.originPos = safePos;

                // Move the player's items into the keeper, slot by slot
                for (int i = 0; i < event.getPlayer().getInventory().getSize(); i++) {
                    MCItemStack stack = event.getPlayer().getInventory().getItem(i);
                    if (stack != null) {
                        // A clone is stored before the slot is cleared, so the keeper's copy does
                        // not depend on the stack left in the inventory.
                        data.items[i] = stack.clone();
                        event.getPlayer().getInventory().setItem(i, null);
                    }
                }
                
                keepers.put(keeper.getUniqueId(), data);
                saveKeepers(storage);
            }
        });

        MCApi.getEventManager().registerEntityInteractEvent(event -> {
            if (!event.getEntity().hasTag("KeeperAllay")) return;

            KeeperData data = keepers.get(event.getEntity().getUniqueId());
            // A departing keeper has already given its items back, so a second click does nothing.
            if (data == null || data.isDeparting) return;

            // A keeper with no owner, as can happen with loaded data that lacks "owner", can be
            // claimed by any player.
            if (data.owner != null && !data.owner.equals(event.getPlayer().getUniqueId())) {
                return;
            }

            boolean transferred = false;
            boolean invEmpty = true;
            for (int i = 0; i < event.getPlayer().getInventory().getSize(); i++) {
                if (event.getPlayer().getInventory().getItem(i) != null) {
                    invEmpty = false;
                    break;
                }
            }

            // Items go back into their original slot indexes, so the whole inventory must be empty
            // or they would overwrite what the player holds now.
            if (!invEmpty) {
                event.getPlayer().sendMessage("§cPlease completely empty your inventory to retrieve your items!");
                event.getEntity().playSound("ALLAY_HURT", 1.0f, 1.0f);
                return;
            }

            for (int i = 0; i < data.items.length; i++) {
                if (data.items[i] != null) {
                    event.getPlayer().getInventory().setItem(i, data.items[i]);
                    data.items[i] = null;
                    transferred = true;
                }
            }

            // If the keeper held nothing, no items move, and it neither departs nor cancels the
            // click.
            if (transferred) {
                event.getEntity().playSound("ALLAY_ITEM_TAKEN", 1.0f, 1.0f);
                data.isDeparting = true;
                data.departTicks = 0;
                event.setCancelled(true);
                
                saveKeepers(storage);
            }
        });

        MCApi.getEventManager().registerServerTickEvent(event -> {
            // Saved keepers are loaded lazily on the first server tick
            if (!dataLoaded) {
                // The flag is set before parsing, so a bad file is tried only once and not on
                // every tick.
                dataLoaded = true;
                String dataStr = storage.loadString("keeper_data");
                if (dataStr != null && !dataStr.isEmpty()) {
                    try {
                        JsonObject root = JsonParser.parseString(dataStr).getAsJsonObject();
                        for (String uuidStr : root.keySet()) {
                            JsonObject keeperJson = root.getAsJsonObject(uuidStr);
                            KeeperData data = new KeeperData();
                            
                            if (keeperJson.has("owner")) {
                                data.owner = UUID.fromString(keeperJson.get("owner").getAsString());
                            }
                            
                            if (keeperJson.has("originPos")) {
                                // The format is the six comma-separated parts written by
                                // saveKeepers: world name, x, y, z, yaw, pitch.
                                String[] parts = keeperJson.get("originPos").getAsString().split(",");
                                data.originPos = MCApi.createLocation(parts[0], Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]), Float.parseFloat(parts[4]), Float.parseFloat(parts[5]));
                            }
                            
                            data.isDeparting = keeperJson.has("isDeparting") && keeperJson.get("isDeparting").getAsBoolean();
                            data.departTicks = keeperJson.has("departTicks") ? keeperJson.get("departTicks").getAsInt() : 0;
                            
                            if (keeperJson.has("items")) {
                                JsonArray itemsArray = keeperJson.getAsJsonArray("items");
                                for (JsonElement el : itemsArray) {
                                    JsonObject itemObj = el.getAsJsonObject();
                                    int slot = itemObj.get("slot").getAsInt();
                                    String itemData = itemObj.get("data").getAsString();
                                    MCItemStack item = MCApi.deserializeItemStack(itemData);
                                    // Items that fail to deserialize or have a slot outside 0 to
                                    // 53 are dropped without notice.
                                    if (item != null && slot >= 0 && slot < data.items.length) {
                                        data.items[slot] = item;
                                    }
                                }
                            }
                            
                            keepers.put(UUID.fromString(uuidStr), data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MCApi.log("Failed to load keeper data: " + e.getMessage());
                    }
                }
            }

            Iterator<Map.Entry<UUID, KeeperData>> it = keepers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, KeeperData> entry = it.next();
                KeeperData data = entry.getValue();
                
                MCEntity allay = MCApi.getEntity(entry.getKey());
                // An allay that is not loaded is skipped, so its entry stays and, if it is
                // departing, its count does not advance.
                if (allay == null) continue;

                if (data.isDeparting) {
                    data.departTicks++;
                    // Counted only on ticks when the allay is found, so it is removed on the 301st
                    // such tick, about fifteen seconds at twenty ticks a second.
                    if (data.departTicks > 300) {
                        allay.discard();
                        it.remove();
                        saveKeepers(storage);
                        continue;
                    }

                    // Ease the motion towards a fixed fly-away direction
                    double[] currentDelta = allay.getMotion();
                    double targetX = 0.25;
                    double targetY = 0.2;
                    double targetZ = 0.25;

                    // Each tick closes a tenth of the gap to the target, so from rest x goes 0,
                    // 0.025, 0.0475 and so on towards 0.25.
                    double smoothedX = currentDelta[0] + (targetX - currentDelta[0]) * 0.1;
                    double smoothedY = currentDelta[1] + (targetY - currentDelta[1]) * 0.1;
                    double smoothedZ = currentDelta[2] + (targetZ - currentDelta[2]) * 0.1;

                    allay.setMotion(smoothedX, smoothedY, smoothedZ);

                    double horizDist = Math.sqrt(smoothedX * smoothedX + smoothedZ * smoothedZ);
                    // Points the allay along its motion; with equal x and z the angle is 45
                    // degrees, giving yRot -45, and a rising y gives a negative xRot, which tilts
                    // it upwards.
                    float yRot = (float)(Math.atan2(smoothedZ, smoothedX) * (180.0 / Math.PI)) - 90.0f;
                    float xRot = (float)-(Math.atan2(smoothedY, horizDist) * (180.0 / Math.PI));

                    allay.setRotation(xRot, yRot);

                } else {
                    if (data.originPos != null) {
                        // A chance of 1 in 120 per tick gives about one ambient sound every six
                        // seconds.
                        if (Math.random() < (1.0 / 120.0)) {
                            // The difference of two random values keeps the pitch between 0.8 and
                            // 1.2, and values near 1.0 are most likely.
                            float pitch = (float) ((Math.random() - Math.random()) * 0.2 + 1.0);
                            allay.playSound("ALLAY_AMBIENT_WITHOUT_ITEM", 1.0f, pitch);
                        }

                        // Wander around the death position
                        if (!allay.hasWantedPosition() || Math.random() < 0.0125) {
                            double angle = Math.random() * 2 * Math.PI;
                            double distance = Math.random() * 10;
                            // The target lies up to 10 blocks across from the block centre and 3
                            // to 5 blocks above the origin, which is already 3 blocks above the
                            // death spot.
                            double targetX = data.originPos.getX() + 0.5 + Math.cos(angle) * distance;
                            double targetZ = data.originPos.getZ() + 0.5 + Math.sin(angle) * distance;
                            double targetY = data.originPos.getY() + 3 + Math.random() * 2;
                            
                            allay.setWantedPosition(targetX, targetY, targetZ, 0.4);
                        }
                    }
                }
            }
        });

        MCApi.log("KeeperAllay Mod Initialized!");
    }

    /**
     * Builds the whole JSON on the calling thread, so the map is read there and only the finished
     * string goes to the writer thread.
     */
    private void saveKeepers(MCStorage storage) {
        JsonObject root = new JsonObject();
        for (Map.Entry<UUID, KeeperData> entry : keepers.entrySet()) {
            JsonObject keeperJson = new JsonObject();
            KeeperData data = entry.getValue();
            
            if (data.owner != null) {
                keeperJson.addProperty("owner", data.owner.toString());
            }
            if (data.originPos != null) {
                String locStr = data.originPos.getWorldName() + "," + data.originPos.getX() + "," + data.originPos.getY() + "," + data.originPos.getZ() + "," + data.originPos.getYaw() + "," + data.originPos.getPitch();
                keeperJson.addProperty("originPos", locStr);
            }
            
            keeperJson.addProperty("isDeparting", data.isDeparting);
            keeperJson.addProperty("departTicks", data.departTicks);
            
            JsonArray itemsArray = new JsonArray();
            for (int i = 0; i < data.items.length; i++) {
                if (data.items[i] != null) {
                    JsonObject itemObj = new JsonObject();
                    itemObj.addProperty("slot", i);
                    String itemData = MCApi.serializeItemStack(data.items[i]);
                    // An item that fails to serialize is left out of the save, so it is lost on
                    // the next load.
                    if (itemData != null) {
                        itemObj.addProperty("data", itemData);
                        itemsArray.add(itemObj);
                    }
                }
            }
            keeperJson.add("items", itemsArray);
            
            root.add(entry.getKey().toString(), keeperJson);
        }
        
        String jsonData = new Gson().toJson(root);
        // The number is taken on the calling thread, so it follows the order of the snapshots, not
        // the order in which the threads run.
        long save = ++savesStarted;
        new Thread(() -> {
            // Writes take turns, and one older than the last written is skipped.
            synchronized (storage) {
                // If snapshot 2 is written before snapshot 1 gets the lock, lastSaveWritten is
                // already 2, so the older snapshot 1 is skipped.
                if (save > lastSaveWritten) {
                    storage.saveString("keeper_data", jsonData);
                    lastSaveWritten = save;
                }
            }
        }).start();
    }
}
