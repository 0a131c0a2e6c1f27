package com.norralor.villes;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pont vers Open Parties and Claims, chargé par réflexion comme FtbBridge.
 *
 * On demande le nombre de claims au gestionnaire, joueur par joueur.
 */
public final class OpacBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("DynastyVilles/OPAC");

    private static Method get, getServerClaimsManager, getPlayerInfo, getClaimCount;
    private static boolean ready = false;

    private OpacBridge() {
    }

    /** À appeler une fois, au démarrage du serveur. */
    public static void init() {
        try {
            Class<?> api = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
            // Looked up by exact parameter types, unlike FtbBridge, so any change to the signature
            // makes init() fail and leaves ready false.
            get = api.getMethod("get", MinecraftServer.class);
            getServerClaimsManager = api.getMethod("getServerClaimsManager");

            Class<?> claims = Class.forName("xaero.pac.common.server.claims.api.IServerClaimsManagerAPI");
            getPlayerInfo = claims.getMethod("getPlayerInfo", UUID.class);

            Class<?> info = Class.forName("xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI");
            getClaimCount = info.getMethod("getClaimCount");

            ready = true;
            LOGGER.info("[Dynasty Villes] Connecté à Open Parties and Claims.");
        } catch (Throwable t) {
            ready = false;
            // Only a warning: cities still work without OPAC, and only the territory size goes
            // missing.
            LOGGER.warn("[Dynasty Villes] Open Parties and Claims introuvable : la taille du territoire ne sera pas affichée.");
        }
    }

    /**
     * Unlike FtbBridge.isReady(), this only reports whether init() succeeded. There is no live
     * check.
     */
    public static boolean isReady() {
        return ready;
    }

    /** Nombre total de claims pris par ces joueurs, sur tout le serveur. -1 si OPAC est absent ou en erreur. */
    public static int claims(MinecraftServer server, Collection<UUID> players) {
        if (!ready) return -1;
        try {
            Object manager = getServerClaimsManager.invoke(get.invoke(null, server));
            int total = 0;
            for (UUID p : players) {
                Object info = getPlayerInfo.invoke(manager, p);
                // Players with no claim info count as zero.
                if (info != null) total += (int) getClaimCount.invoke(info);
            }
            return total;
        } catch (Throwable t) {
            LOGGER.warn("OPAC : lecture des claims impossible", t);
            return -1;
        }
    }
}
