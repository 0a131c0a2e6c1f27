// Remplaçant d'Open Parties and Claims : les chunks claimés, gardés dans le fichier openpac-claims.json
// du monde, et la commande /openpac-claims claim qui claime le chunk où se tient le joueur.
package xaero.pac.common.server.api;

import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

public final class OpenPACServerAPI {
    private static OpenPACServerAPI instance;

    /** Propriétaire de chaque chunk claimé, par « dimension x z » du chunk. */
    private final Map<String, UUID> claims;

    private OpenPACServerAPI(Map<String, UUID> claims) {
        this.claims = claims;
    }

    /**
     * Ignores the server argument and returns the static instance, which stays null until charger
     * has run, whereas Open Parties and Claims returns the API belonging to the given server.
     */
    public static OpenPACServerAPI get(MinecraftServer server) {
        return instance;
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return joueur -> () -> (int) claims.values().stream().filter(joueur::equals).count();
    }

    public static void charger(MinecraftServer server, Path fichier) {
        instance = new OpenPACServerAPI(MinecraftServer.lireJson(fichier, new TypeToken<TreeMap<String, UUID>>() { }, TreeMap::new));
        server.method_3734().dispatcher.register(class_2170.method_9247("openpac-claims").then(class_2170.method_9247("claim").executes(c -> {
            class_3222 joueur = c.getSource().method_9207();
            String chunk = joueur.method_37908().method_27983().method_29177() + " "
                    + ((int) Math.floor(joueur.method_23317()) >> 4) + " " + ((int) Math.floor(joueur.method_23321()) >> 4);
            if (instance.claims.putIfAbsent(chunk, joueur.method_5667()) != null) {
                throw new CommandSyntaxException(() -> "Ce chunk est déjà claimé.");
            }
            MinecraftServer.ecrireJson(fichier, instance.claims);
            c.getSource().method_9226(() -> class_2561.method_43470("Chunk " + chunk + " claimé."), false);
            return 1;
        })));
    }
}
