// Stand-in for the host, Fabric Loader on a Minecraft server: it loads the mods as the loader does and
// plays one round on the stand-in world, printing what happens.
package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.taldalia.corelib.api.MCApi;
import com.taldalia.corelib.api.entity.MCEntity;
import com.taldalia.corelib.api.entity.MCPlayer;
import com.taldalia.corelib.api.event.MCEventManager.EntityInteractEvent;
import com.taldalia.corelib.api.event.MCEventManager.PlayerDeathEvent;
import com.taldalia.corelib.api.event.MCEventManager.ServerTickEvent;
import com.taldalia.corelib.api.item.MCItemStack;
import net.fabricmc.api.ModInitializer;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Predicate;

public class ExampleServer {

    /** Starts the server anew: fresh event handlers, while the world's entities stay. */
    public static void loadMods() throws Exception {
        MCApi.restartServer();
        // In this stub each main entrypoint must be a plain class-name string, created by its
        // no-argument constructor. Fabric Loader also accepts objects that name a language adapter
        // and references such as Class::field. A fabric.mod.json without an entrypoints object
        // fails here with a NullPointerException, where Fabric simply runs no entrypoints.
        try (InputStreamReader json = new InputStreamReader(
                ExampleServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement main : JsonParser.parseReader(json).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(main.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitialize();
            }
        }
    }

    public static void tick(int times) {
        for (int i = 0; i < times; i++) MCApi.getEventManager().fire(new ServerTickEvent());
    }

    /** Waits, for 5 seconds at most, until the mod's saved keepers pass the check, and returns them. */
    public static String awaitSave(Predicate<String> check) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String saved = MCApi.getStorage("keeperallay").loadString("keeper_data");
            if (saved != null && check.test(saved)) return saved;
            Thread.sleep(10);
        }
        throw new IllegalStateException("The keepers were not saved as expected");
    }

    public static void main(String[] args) throws Exception {
        loadMods();
        MCPlayer steve = new MCPlayer("Steve", MCApi.createLocation("world", 10, 64, -20, 0, 0));
        steve.getInventory().setItem(0, new MCItemStack("minecraft:diamond_sword", 1));
        steve.getInventory().setItem(7, new MCItemStack("minecraft:bread", 12));
        steve.getInventory().setItem(40, new MCItemStack("minecraft:shield", 1));
        System.out.println("Steve's inventory: " + steve.getInventory() + "\nSteve dies at 10, 64, -20.");
        MCApi.getEventManager().fire(new PlayerDeathEvent(steve, false));
        System.out.println("Steve's inventory after death: " + steve.getInventory());
        MCEntity keeper = MCApi.WORLD.values().iterator().next();
        UUID id = keeper.getUniqueId();
        System.out.printf("%s at %.1f, %.1f, %.1f%n", keeper.getCustomName(), keeper.getLocation().getX(),
                keeper.getLocation().getY(), keeper.getLocation().getZ());
        tick(1);
        System.out.println("It wanders to (x, y, z, speed) " + Arrays.toString(keeper.wantedPosition));

        awaitSave(saved -> saved.contains(id.toString()));
        System.out.println("The server restarts.");
        loadMods();
        tick(1);
        steve.getInventory().setItem(3, new MCItemStack("minecraft:dirt", 1));
        System.out.println("Steve, holding " + steve.getInventory() + ", right-clicks the keeper.");
        MCApi.getEventManager().fire(new EntityInteractEvent(steve, keeper));
        steve.getInventory().setItem(3, null);
        System.out.println("Steve, with an empty inventory, right-clicks the keeper.");
        boolean cancelled = MCApi.getEventManager().fire(new EntityInteractEvent(steve, keeper)).isCancelled();
        System.out.println("Interaction cancelled: " + cancelled + "\nSteve's inventory: " + steve.getInventory());
        int ticks = 0;
        while (MCApi.getEntity(id) != null) {
            tick(1);
            ticks++;
        }
        System.out.println("The keeper is gone on departing tick " + ticks + ". Chat: " + steve.chat);
    }
}
