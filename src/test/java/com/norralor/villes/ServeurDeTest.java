package com.norralor.villes;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.io.TempDir;

/** Le serveur de remplacement, démarré dans la JVM des tests, comme le fait le démarrage. */
abstract class ServeurDeTest {
    @TempDir
    Path dossier;

    MinecraftServer serveur;
    final List<String> sortie = new ArrayList<>();

    void demarrer() throws Exception {
        // Each start builds a new server on the same temp folder, so a restart reads back what the
        // previous one wrote.
        serveur = new MinecraftServer(dossier, sortie::add);
        serveur.demarrer();
    }

    void redemarrer() throws Exception {
        // The old server is stopped before a new one opens the same files.
        serveur.arreter();
        demarrer();
    }

    /** Joue les lignes comme sur l'entrée du serveur ; rend ce qu'elles ont écrit. */
    String jouer(String... lignes) {
        // Cleared first, so the result holds only what these lines wrote.
        sortie.clear();
        for (String l : lignes) serveur.ligne(l);
        return String.join("\n", sortie);
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) serveur.tick();
    }

    /** Le joueur, connecté s'il ne l'était pas, reçoit le droit de créer et fonde la ville. */
    String fonder(String joueur, String ville) {
        // Joins only a player who is not already online.
        if (serveur.method_3760().method_14571().stream().noneMatch(j -> j.method_7334().getName().equals(joueur))) {
            jouer("join " + joueur);
        }
        return jouer("lp creategroup colon", "lp user " + joueur + " permission set dynasty.ville.creer true",
                joueur + ": city create " + ville);
    }

    class_3222 joueur(String nom) {
        return serveur.method_3760().method_14571().stream()
                .filter(j -> j.method_7334().getName().equals(nom)).findFirst().orElseThrow();
    }

    boolean herite(String joueur, String groupe) {
        return Permissions.check(joueur(joueur), "group." + groupe, false);
    }

    JsonObject lire(String chemin) throws Exception {
        return JsonParser.parseString(Files.readString(dossier.resolve(chemin))).getAsJsonObject();
    }

    /** Le code de confirmation d'une demande de suppression. */
    static String code(String reponse) {
        Matcher m = Pattern.compile("/city confirmer (\\w+)").matcher(reponse);
        // With no code in the reply this gives "", which confirmer treats as an unknown code.
        return m.find() ? m.group(1) : "";
    }
}
