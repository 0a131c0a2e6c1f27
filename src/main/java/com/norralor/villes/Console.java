package com.norralor.villes;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Exécution de commandes côté serveur, en simulant la console. */
public final class Console {
    private static final Logger LOGGER = LoggerFactory.getLogger("DynastyVilles/Console");

    private Console() {
    }

    public static void run(MinecraftServer server, String command) {
        // Failures are only logged, so a bad command never reaches the caller and never stops the
        // commands that follow it.
        try {
            LOGGER.info("[Dynasty Villes] > {}", command);
            server.method_3734().method_44252(server.method_3739(), command);
        } catch (Exception e) {
            LOGGER.error("[Dynasty Villes] Commande en échec : {}", command, e);
        }
    }

    /** Met un texte entre guillemets doubles, après en avoir retiré les guillemets et les antislashs. */
    public static String quote(String s) {
        // Quotes and backslashes are removed, not escaped, so the text cannot end the quotes
        // early: Le "Fort" becomes "Le Fort".
        return "\"" + s.replace("\"", "").replace("\\", "") + "\"";
    }
}
