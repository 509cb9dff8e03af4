package com.taldalia.keeperallay;

import static example.ExampleServer.awaitSave;
import static example.ExampleServer.tick;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldalia.corelib.api.MCApi;
import com.taldalia.corelib.api.entity.MCEntity;
import com.taldalia.corelib.api.entity.MCPlayer;
import com.taldalia.corelib.api.event.MCEventManager.EntityInteractEvent;
import com.taldalia.corelib.api.event.MCEventManager.PlayerDeathEvent;
import com.taldalia.corelib.api.item.MCItemStack;
import example.ExampleServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeeperAllayModTest {
    /**
     * Main slots 0 and 7 and the off hand, 40. Slot s gets "minecraft:item" + s with count s + 1,
     * so assertHolds can check a slot by its number alone.
     */
    private static final int[] SLOTS = {0, 7, 40};
    private MCPlayer steve;

    @BeforeEach
    void start() throws Exception {
        // A new folder a test, kept after it, since the mod's save threads may still write to it.
        System.setProperty("mcstorage.dir", Files.createTempDirectory(Path.of("target"), "storage").toString());
        MCApi.WORLD.clear();
        MCApi.LOG.clear();
        ExampleServer.loadMods();
        tick(1);
        steve = playerAt(64);
    }

    private static MCPlayer playerAt(double y) {
        MCPlayer player = new MCPlayer("Steve", MCApi.createLocation("world", 10, y, -20, 0, 0));
        for (int slot : SLOTS) player.getInventory().setItem(slot, new MCItemStack("minecraft:item" + slot, slot + 1));
        return player;
    }

    /**
     * WORLD keeps insertion order, so findFirst gives the oldest tagged entity. Tests that die
     * more than once remove each keeper before the next death. Returns null when no keeper was
     * spawned.
     */
    private MCEntity die(MCPlayer player, boolean keepInventory) {
        MCApi.getEventManager().fire(new PlayerDeathEvent(player, keepInventory));
        return MCApi.WORLD.values().stream().filter(e -> e.hasTag("KeeperAllay")).findFirst().orElse(null);
    }

    /**
     * Tests read true as the keeper having handed its items over, and false as a refused click.
     */
    private static boolean click(MCPlayer player, MCEntity keeper) {
        return MCApi.getEventManager().fire(new EntityInteractEvent(player, keeper)).isCancelled();
    }

    private static void assertHolds(MCPlayer player, int... slots) {
        for (int slot : slots) assertEquals("minecraft:item" + slot, player.getInventory().getItem(slot).id);
    }

    private static void assertEmpty(MCPlayer player) {
        // Walks all 41 slots, armour included, not just the three that SLOTS fills.
        for (int i = 0; i < player.getInventory().getSize(); i++) assertNull(player.getInventory().getItem(i));
    }

    @Test
    void startLogsItsInitialization() {
        assertEquals(List.of("KeeperAllay Mod Initializing...", "KeeperAllay Mod Initialized!"), MCApi.LOG);
    }

    @Test
    void keeperTakesTheItemsOfADyingPlayer() {
        MCEntity keeper = die(steve, false);
        assertEquals("Steve's Keeper", keeper.getCustomName());
        assertTrue(keeper.isInvulnerable());
        // 67 is the death height 64 plus 3, so the keeper appears three blocks above where the
        // player died.
        assertEquals(67, keeper.getLocation().getY());
        assertEmpty(steve);
    }

    @Test
    void nothingIsTakenWithKeepInventoryAnEmptyInventoryOrAFailedSpawn() {
        assertNull(die(steve, true));
        assertHolds(steve, SLOTS);
        // y -70 lies below the stub world's floor of -64, so the spawn returns null and the player
        // must keep every stack.
        MCPlayer inVoid = playerAt(-70);
        assertNull(die(inVoid, false));
        assertHolds(inVoid, SLOTS);
        // Alex holds nothing, so there is nothing to keep and no keeper is spawned.
        assertNull(die(new MCPlayer("Alex", MCApi.createLocation("world", 0, 64, 0, 0, 0)), false));
    }

    @Test
    void ownerTakesTheItemsBackIntoTheirSlots() {
        MCEntity keeper = die(steve, false);
        assertTrue(click(steve, keeper));
        assertHolds(steve, SLOTS);
        assertTrue(MCApi.LOG.contains("[sound] Steve's Keeper: ALLAY_ITEM_TAKEN"));
    }

    @Test
    void clicksThatTakeNothing() {
        MCEntity keeper = die(steve, false);
        // A single dirt block makes the inventory not empty, so the owner's click is refused: a
        // chat warning, a hurt sound, and slot 0 stays empty.
        steve.getInventory().setItem(3, new MCItemStack("minecraft:dirt", 1));
        assertFalse(click(steve, keeper));
        assertEquals(List.of("§cPlease completely empty your inventory to retrieve your items!"), steve.chat);
        assertTrue(MCApi.LOG.contains("[sound] Steve's Keeper: ALLAY_HURT"));
        assertNull(steve.getInventory().getItem(0));

        // Alex is not the owner, so his click is refused and he gets nothing.
        MCPlayer alex = new MCPlayer("Alex", steve.getLocation());
        assertFalse(click(alex, keeper));
        assertEmpty(alex);

        steve.getInventory().setItem(3, null);
        assertTrue(click(steve, keeper));
        // The keeper has already handed everything over, so a second click by the owner with an
        // empty inventory is refused.
        for (int slot : SLOTS) steve.getInventory().setItem(slot, null);
        assertFalse(click(steve, keeper));
        assertEmpty(steve);
    }

    @Test
    void waitingKeeperWandersNearItsOrigin() {
        MCEntity keeper = die(steve, false);
        // Clearing wantedPosition before each tick makes the keeper pick a fresh target every
        // round. The target stays within 10 blocks horizontally of the death block's centre (10.5,
        // -19.5), at y 70 to 72, 6 to 8 above the death height, with speed 0.4.
        for (int i = 0; i < 50; i++) {
            keeper.wantedPosition = null;
            tick(1);
            double[] target = keeper.wantedPosition;
            assertTrue(Math.hypot(target[0] - 10.5, target[2] + 19.5) <= 10);
            assertTrue(target[1] >= 70 && target[1] <= 72);
            assertEquals(0.4, target[3]);
        }
    }

    @Test
    void departingKeeperFliesAwayAndIsForgotten() throws Exception {
        MCEntity keeper = die(steve, false);
        click(steve, keeper);
        tick(1);
        // The x and z motion are equal, so the yaw is atan2(0.025, 0.025) = 45° minus 90 = -45.
        // The horizontal speed is √(2·0.025²) ≈ 0.0354, so the pitch is -atan(0.02 / 0.0354) ≈
        // -29.5°.
        assertArrayEquals(new double[] {0.025, 0.02, 0.025}, keeper.getMotion(), 1e-9);
        assertEquals(-45, keeper.yRot, 1e-3);
        assertEquals(-29.5, keeper.xRot, 0.05);
        // The 400 unloaded ticks do not count toward removal. The keeper survives 1 + 299 loaded
        // departing ticks and is gone on the next, after which the saved data holds no keepers.
        keeper.loaded = false;
        tick(400);
        keeper.loaded = true;
        tick(299);
        assertNotNull(MCApi.getEntity(keeper.getUniqueId()));
        tick(1);
        assertNull(MCApi.getEntity(keeper.getUniqueId()));
        awaitSave("{}"::equals);
    }

    @Test
    void keepersOutlastARestart() throws Exception {
        MCEntity keeper = die(steve, false);
        // loadMods replaces every handler while the entity stays in WORLD. The restarted mod can
        // therefore pay out only if the keeper reached storage first.
        awaitSave(s -> s.contains(keeper.getUniqueId().toString()));
        ExampleServer.loadMods();
        tick(1);
        assertTrue(click(steve, keeper));
        assertHolds(steve, SLOTS);
    }

    @Test
    void olderSavesNeverLandLast() throws Exception {
        for (int i = 0; i < 20; i++) {
            MCEntity keeper = die(steve, false);
            click(steve, keeper);
            MCApi.WORLD.remove(keeper.getUniqueId());
        }
        // Each of the 20 departures is saved, and the split yields 21 pieces when all 20 entries
        // are marked departing. The 100 ms wait then checks that no earlier, shorter snapshot
        // overwrote the final one.
        String saved = awaitSave(s -> s.split("isDeparting\":true").length == 21);
        Thread.sleep(100);
        assertEquals(saved, awaitSave(s -> true));
    }

    @Test
    void unreadableDataIsSkipped() throws Exception {
        // Text that does not parse as JSON must be logged as a failed load rather than stop the
        // mod from starting.
        MCApi.getStorage("keeperallay").saveString("keeper_data", "not json");
        ExampleServer.loadMods();
        tick(2);
        assertTrue(MCApi.LOG.stream().anyMatch(line -> line.startsWith("Failed to load keeper data")));

        MCEntity keeper = die(steve, false);
        String id = keeper.getUniqueId().toString();
        JsonObject root = JsonParser.parseString(awaitSave(s -> s.contains(id))).getAsJsonObject();
        // Without an owner anyone may claim it; the stack in slot 0 no longer reads back.
        root.getAsJsonObject(id).remove("owner");
        root.getAsJsonObject(id).getAsJsonArray("items").get(0).getAsJsonObject().addProperty("data", "?");
        MCApi.getStorage("keeperallay").saveString("keeper_data", root.toString());
        ExampleServer.loadMods();
        tick(1);
        MCPlayer alex = new MCPlayer("Alex", steve.getLocation());
        // The click still succeeds for Alex, who is not the owner. The unreadable stack is
        // dropped, and the other two come back to their slots.
        assertTrue(click(alex, keeper));
        assertNull(alex.getInventory().getItem(0));
        assertHolds(alex, 7, 40);
    }
}
