// Stand-in for Fabric Loader's ModInitializer (the host is not served here): the mod's main entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
