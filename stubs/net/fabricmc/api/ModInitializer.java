// Remplaçant de Fabric Loader : le point d'entrée main d'un mod.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
