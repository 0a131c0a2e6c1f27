/*
 * Wires the mod into the server and its events. Initialisation loads VilleConfig first. When the
 * server starts, the FTB Teams and OPAC bridges are initialised, then the single VilleService is
 * started. The tick, join, stop and command callbacks all reach that same service.
 */
package com.norralor.villes;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_5218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Point d'entrée : câble la boucle, les événements et les commandes. */
public class DynastyVillesMod implements ModInitializer {
    public static final String MOD_ID = "dynasty_villes";
    private static final Logger LOGGER = LoggerFactory.getLogger("DynastyVilles");

    /**
     * One instance serves every callback and every VilleCommands built below; it exists from mod
     * construction but only works after start() at SERVER_STARTED.
     */
    private final VilleService service = new VilleService();

    @Override
    public void onInitialize() {
        VilleConfig.load();

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Connecte les ponts par réflexion vers FTB Teams et Open Parties and Claims.
            FtbBridge.init();
            OpacBridge.init();
            // Both bridge init() calls run before start, so the service already sees their ready
            // state; start receives the server and the normalized result of method_27050 for
            // class_5218.field_24188.
            service.start(server, server.method_27050(class_5218.field_24188).normalize());
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> service.stop());
        ServerTickEvents.END_SERVER_TICK.register(server -> service.tick());
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> service.onJoin(handler.field_14140));
        // Fabric can fire this callback during startup, before SERVER_STARTED, so VilleCommands
        // may hold the service before start has run.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, env) -> new VilleCommands(service).register(dispatcher));

        LOGGER.info("[Dynasty Villes] Chargé.");
    }
}
