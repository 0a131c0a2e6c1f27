// Remplaçant du serveur dédié Minecraft 1.20.1, qui fait la part de l'hôte et rien de plus : il lance
// les mods (Fabric Loader), enregistre les commandes, démarre, tique 20 fois par seconde et joue les
// lignes lues sur l'entrée standard : « join NOM [X Y Z [DIMENSION]] », « quit NOM », « NOM: COMMANDE »,
// « stop », une ligne finie par une tabulation (ses complétions), ou une commande de la console.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.lucko.luckperms.LuckPerms;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_7157;

import xaero.pac.common.server.api.OpenPACServerAPI;

public class MinecraftServer {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Pattern JOUEUR = Pattern.compile("(\\w+):\\s*(.*)");

    private final Path dossier;
    private final Consumer<String> sortie;
    private final class_2170 commandes = new class_2170();
    private final class_3324 joueurs;
    private final class_3312 cache;
    private final class_2168 console;
    private boolean arrete = false;

    public MinecraftServer(Path dossier, Consumer<String> sortie) {
        this.dossier = dossier;
        this.sortie = sortie;
        this.joueurs = new class_3324(sortie);
        this.cache = new class_3312(dossier.resolve("usercache.json"));
        this.console = new class_2168(null, "Server", 4, t -> sortie.accept(t.getString()));
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        // Le dossier du serveur : le premier argument, sinon le dossier courant.
        MinecraftServer serveur = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "").toAbsolutePath(), out::println);
        BlockingQueue<String> lignes = new LinkedBlockingQueue<>();
        Thread lecteur = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lignes.add(l);
            } catch (Exception e) {
                // Fin de l'entrée : on s'arrête.
            }
            lignes.add("stop");
        });
        lecteur.setDaemon(true);
        lecteur.start();
        serveur.demarrer();
        while (!serveur.arrete) {
            long debut = System.currentTimeMillis();
            serveur.tick();
            for (String l; !serveur.arrete && (l = lignes.poll()) != null; ) serveur.ligne(l);
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - debut)));
        }
    }

    /** Lance les mods et les remplaçants, enregistre les commandes, puis SERVER_STARTED. */
    public void demarrer() throws Exception {
        Event.viderTout();
        FabricLoader.getInstance().charger(dossier);
        LuckPerms.charger(this, dossier.resolve("luckperms.json"));
        FTBTeamsAPI.charger(this, monde().resolve("ftbteams.json"));
        OpenPACServerAPI.charger(this, monde().resolve("openpac-claims.json"));
        for (CommandRegistrationCallback l : CommandRegistrationCallback.EVENT.ecouteurs) {
            l.register(commandes.dispatcher, new class_7157(), class_2170.class_5364.DEDICATED);
        }
        // SERVER_STARTING listeners are never called here; only SERVER_STARTED ones run, after
        // command registration.
        for (ServerLifecycleEvents.ServerStarted l : ServerLifecycleEvents.SERVER_STARTED.ecouteurs) l.onServerStarted(this);
        sortie.accept("Serveur démarré.");
    }

    public void tick() {
        // Only END_SERVER_TICK listeners run; no world is ticked and START_SERVER_TICK listeners
        // are never called.
        for (ServerTickEvents.EndTick l : ServerTickEvents.END_SERVER_TICK.ecouteurs) l.onEndTick(this);
    }

    public void arreter() {
        // Only SERVER_STOPPING listeners run; SERVER_STOPPED is never fired and connected players
        // get no disconnect events.
        for (ServerLifecycleEvents.ServerStopping l : ServerLifecycleEvents.SERVER_STOPPING.ecouteurs) l.onServerStopping(this);
        arrete = true;
    }

    /** Joue une ligne de l'entrée. */
    public void ligne(String ligne) {
        try {
            boolean tab = ligne.endsWith("\t");
            String texte = (tab ? ligne.substring(0, ligne.length() - 1) : ligne.strip()).stripLeading();
            Matcher m = JOUEUR.matcher(texte);
            class_2168 source = m.matches() ? joueurConnecte(m.group(1)).method_5671() : console;
            String commande = m.matches() ? m.group(2) : texte;
            String[] mots = commande.split("\\s+");
            if (tab) {
                String debut = commande.startsWith("/") ? commande.substring(1) : commande;
                for (String c : commandes.dispatcher.completions(debut, source)) {
                    source.method_9226(() -> class_2561.method_43470(c), false);
                }
            } else if (source == console && mots[0].equals("join") && mots.length > 1) {
                connecter(mots);
            } else if (source == console && mots[0].equals("quit") && mots.length == 2) {
                // The player is just removed from the map: DISCONNECT listeners of
                // ServerPlayConnectionEvents are never called here.
                joueurs.joueurs.remove(joueurConnecte(mots[1]).method_5667());
                sortie.accept(mots[1] + " a quitté la partie.");
            } else if (source == console && commande.equals("stop")) {
                arreter();
            } else if (!commande.isEmpty()) {
                commandes.method_44252(source, commande);
            }
        } catch (RuntimeException e) {
            sortie.accept("Ligne refusée : " + e.getMessage());
        }
    }

    private void connecter(String[] mots) {
        String nom = mots[1];
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + nom).getBytes(StandardCharsets.UTF_8));
        if (joueurs.joueurs.containsKey(id)) throw new IllegalStateException(nom + " est déjà connecté.");
        boolean position = mots.length >= 5;
        class_3222 joueur = new class_3222(new GameProfile(id, nom),
                new class_1937(new class_2960(mots.length >= 6 ? mots[5] : "minecraft:overworld")),
                position ? Double.parseDouble(mots[2]) : 0, position ? Double.parseDouble(mots[3]) : 64,
                position ? Double.parseDouble(mots[4]) : 0, t -> sortie.accept("[" + nom + "] " + t.getString()));
        joueurs.joueurs.put(id, joueur);
        cache.ajouter(joueur.method_7334());
        sortie.accept(nom + " a rejoint la partie.");
        // Only JOIN listeners are called, with a null packet sender; Fabric also fires INIT before
        // it.
        for (ServerPlayConnectionEvents.Join l : ServerPlayConnectionEvents.JOIN.ecouteurs) {
            l.onPlayReady(new class_3244(joueur), null, this);
        }
    }

    private class_3222 joueurConnecte(String nom) {
        return joueurs.method_14571().stream().filter(p -> p.method_7334().getName().equalsIgnoreCase(nom))
                .findFirst().orElseThrow(() -> new IllegalStateException(nom + " n'est pas connecté."));
    }

    private Path monde() {
        return dossier.resolve("world");
    }

    /** getSavePath */
    public Path method_27050(class_5218 worldSavePath) {
        return monde().resolve(worldSavePath.chemin);
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandes;
    }

    /** getCommandSource : la console, niveau 4. */
    public class_2168 method_3739() {
        return console;
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return joueurs;
    }

    /** getUserCache */
    public class_3312 method_3793() {
        return cache;
    }

    /** Lit un fichier JSON des remplaçants ; absent, la valeur par défaut. */
    public static <T> T lireJson(Path fichier, TypeToken<T> type, Supplier<T> defaut) {
        try {
            return Files.exists(fichier) ? GSON.fromJson(Files.readString(fichier), type) : defaut.get();
        } catch (Exception e) {
            throw new IllegalStateException("Lecture de " + fichier + " impossible", e);
        }
    }

    public static void ecrireJson(Path fichier, Object valeur) {
        try {
            Files.createDirectories(fichier.getParent());
            Files.writeString(fichier, GSON.toJson(valeur));
        } catch (Exception e) {
            throw new IllegalStateException("Écriture de " + fichier + " impossible", e);
        }
    }
}
