package com.norralor.villes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Démarrage, aide, liste, info, suppression sans équipe, rechargement et complétion. */
class DemarrageTest extends ServeurDeTest {
    /**
     * The restart checks that once the initial city is deleted, it is not seeded again at the next
     * start.
     */
    @Test
    void premierDemarrageEcritLaConfigEtLaVilleInitialeQuiNeRevientPasSupprimee() throws Exception {
        demarrer();
        assertEquals("MoonSisters Coven", lire("config/dynasty_villes/config.json").get("capitale").getAsString());
        JsonObject villes = lire("world/dynasty_villes/villes.json");
        assertTrue(villes.get("initialisee").getAsBoolean());
        assertEquals("ville-moonsisters-coven",
                villes.getAsJsonArray("villes").get(0).getAsJsonObject().get("groupe").getAsString());

        jouer("city confirmer " + code(jouer("city delete MoonSisters Coven")));
        redemarrer();
        assertTrue(jouer("city list").contains("Villes de Dynasty Craft (0)"));
    }

    @Test
    void unFichierDesVillesIllisibleEstGardeAvantLaSauvegarde() throws Exception {
        Path villes = dossier.resolve("world/dynasty_villes/villes.json");
        Files.createDirectories(villes.getParent());
        String casse = "{\"initialisee\": true, \"promusColon\": [\"Alice\"],"
                + " \"villeAffichee\": {\"10920508-d5d8-3eed-93d2-92f193afe7d7\": \"Atlantis\"}}";
        Files.writeString(villes, casse);
        demarrer();
        List<Path> copies;
        try (var fichiers = Files.list(villes.getParent())) {
            copies = fichiers.filter(f -> f.getFileName().toString().startsWith("villes.json.illisible-")).toList();
        }
        assertEquals(1, copies.size());
        assertEquals(casse, Files.readString(copies.get(0)));
    }

    @Test
    void aideMontreCreerEtSupprimerSeulementAQuiLePeut() throws Exception {
        demarrer();
        String console = jouer("city");
        assertTrue(console.contains("/city delete <ville>"));
        // The console may delete but not create: only /city delete shows in its help.
        assertFalse(console.contains("/city create"));
        jouer("join Bob");
        // All three spellings give the same help, and a player without permissions never sees
        // delete.
        for (String commande : List.of("city aide", "city help", "ville")) {
            String bob = jouer("Bob: " + commande);
            assertTrue(bob.contains("[Bob]   /city leave — quitter ta ville"), bob);
            assertFalse(bob.contains("/city delete"));
        }
    }

    @Test
    void listeLaCapitaleDAbordPuisParNom() throws Exception {
        Path config = dossier.resolve("config/dynasty_villes/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"villesInitiales\": [\"Zeta\", \"alpha\", \"MoonSisters Coven\"]}");
        demarrer();
        String liste = jouer("city list");
        // (?s) lets .* cross lines. The capital comes first with ★, then the rest by name ignoring
        // case, so alpha comes before Zeta even though 'Z' sorts before 'a' in plain ordering.
        assertTrue(liste.matches("(?s).*\\(3\\)\n ★ MoonSisters Coven.*\n • alpha.*\n • Zeta — en attente de son Fondateur"), liste);
        assertEquals(liste, jouer("city liste"));
        assertEquals(liste, jouer("ville list"));
    }

    @Test
    void infoEtNombreDUneVilleSansEquipe() throws Exception {
        demarrer();
        // City names are matched ignoring case.
        assertTrue(jouer("city info moonsisters coven").endsWith("En attente de son Fondateur : /city create MoonSisters Coven"));
        assertTrue(jouer("city nombre MoonSisters Coven").contains("MoonSisters Coven compte 0 habitant."));
        assertEquals("✦ Précise le nom de la ville.", jouer("city info"));
        assertEquals("✦ Aucune ville ne s'appelle « Atlantis ».", jouer("city nombre Atlantis"));
    }

    @Test
    void suppressionConfirmeeParLaConsole() throws Exception {
        demarrer();
        String code = code(jouer("city delete MoonSisters Coven"));
        assertTrue(jouer("city confirmer zzzzzz").contains("Code inconnu ou expiré"));
        assertTrue(jouer("city confirmer " + code).endsWith("[chat] ✦ La ville MoonSisters Coven a été dissoute par Server."));
        assertTrue(jouer("city list").contains("(0)"));
        assertEquals(0, lire("world/dynasty_villes/villes.json").getAsJsonArray("villes").size());
    }

    @Test
    void rechargerAppliqueLaConfigEtGardeLaPrecedenteSiIllisible() throws Exception {
        demarrer();
        Path config = dossier.resolve("config/dynasty_villes/config.json");
        // Reload applies the new capital at once, so MoonSisters Coven loses its ★ and shows with
        // •. A config that cannot be parsed then leaves the previous one in force.
        Files.writeString(config, Files.readString(config).replace("\"capitale\": \"MoonSisters Coven\"", "\"capitale\": \"Ailleurs\""));
        assertTrue(jouer("city recharger").contains("Configuration de Dynasty Villes rechargée."));
        assertTrue(jouer("city list").contains(" • MoonSisters Coven"));
        Files.writeString(config, "{ illisible");
        jouer("city recharger");
        assertTrue(jouer("city list").contains(" • MoonSisters Coven"));
    }

    @Test
    void completionDuNomDeVille() throws Exception {
        demarrer();
        // A trailing tab asks for completion; the output is the completion alone.
        assertEquals("MoonSisters Coven", jouer("city delete Mo\t"));
    }
}
