/*
 * Drives the mod's lp integration through the test server and checks four things. The rank groups
 * exist after the first start. Permission nodes gate city creation, confirming a deletion and the
 * LuckPerms group line in city info. Membership sync removes only the groups the mod itself
 * granted. Each test starts a fresh server in a temporary folder and plays console and player
 * lines through jouer, which clears the shared output first and so returns only what those lines
 * printed.
 */
package com.norralor.villes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Les commandes lp du mod et les permissions qui en découlent. */
class LuckPermsTest extends ServeurDeTest {
    @Test
    void groupesDeRangCreesAuPremierDemarrage() throws Exception {
        demarrer();
        // Creating the two rank groups again must report that both already exist, which shows that
        // demarrer alone created them.
        assertEquals("Le groupe chef-de-ville existe déjà.\nLe groupe officier-de-ville existe déjà.",
                jouer("lp creategroup chef-de-ville", "lp creategroup officier-de-ville"));
    }

    @Test
    void creerDemandeLaPermission() throws Exception {
        demarrer();
        jouer("join Alice");
        // Without dynasty.ville.creer the create subcommand is hidden from Alice, so it reads as
        // an unknown command rather than a refusal, and help leaves it out.
        assertTrue(jouer("Alice: city create Atlantis").contains("Commande inconnue"));
        assertFalse(jouer("Alice: city help").contains("/city create"));
        jouer("lp user Alice permission set dynasty.ville.creer true");
        assertTrue(jouer("Alice: city help").contains("/city create <nom> — fonder une ville (Fondateur)"));
        // The tab asks for completions: once the node is granted, "cr" completes to create,
        // printed to Alice.
        assertEquals("[Alice] create", jouer("Alice: city cr\t"));
    }

    @Test
    void seulLeDemandeurConfirmeSaSuppression() throws Exception {
        demarrer();
        jouer("join Alice", "join Bob", "lp user Alice permission set dynasty.ville.supprimer true",
                "lp user Bob permission set dynasty.ville.supprimer true");
        // MoonSisters Coven is never founded here, so the request targets the uninhabited city
        // already present at startup; code pulls the word after "/city confirmer" from the reply.
        String code = code(jouer("Alice: city delete MoonSisters Coven"));
        // Bob holds the same node, yet Alice's code is refused for him, so a code only works for
        // the player who asked for it.
        assertTrue(jouer("Bob: city confirmer " + code).contains("Code inconnu ou expiré"));
        assertTrue(jouer("Alice: city confirmer " + code).contains("a été dissoute par Alice."));
    }

    @Test
    void groupeLuckPermsMontreSeulementAQuiPeutSupprimerOuRecharger() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        // Founding the city is not enough: the line appears only once dynasty.ville.recharger is
        // granted, and the console, with no "Name:" prefix, sees it as well.
        assertFalse(jouer("Alice: city info Atlantis").contains("Groupe LuckPerms"));
        jouer("lp user Alice permission set dynasty.ville.recharger true");
        assertTrue(jouer("Alice: city info Atlantis").contains("Groupe LuckPerms : ville-atlantis"));
        assertTrue(jouer("city info Atlantis").contains("Groupe LuckPerms : ville-atlantis"));
    }

    @Test
    void synchroNeRetireQueCeQueLeModADonne() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        // Carol and Dave already have parents before joining (habitant; colon and
        // officier-de-ville), so the later asserts can tell what the mod granted from what was
        // there before.
        jouer("lp creategroup habitant", "join Bob", "join Carol", "join Dave",
                "lp user Carol parent add habitant", "lp user Dave parent add colon", "lp user Dave parent add officier-de-ville");
        jouer("Bob: city join Atlantis", "Carol: city join Atlantis", "Dave: city join Atlantis");
        assertTrue(herite("Bob", "colon") && herite("Bob", "ville-atlantis"));
        // The player's meta key ville, stored under the UUID string in luckperms.json, holds the
        // city's display name.
        assertEquals("Atlantis", lire("luckperms.json").getAsJsonObject("utilisateurs")
                .getAsJsonObject(joueur("Bob").method_5667().toString()).getAsJsonObject("meta").get("ville").getAsString());
        // ticks does not clear the output, so it is cleared here; 200 ticks of periodic sync on a
        // consistent state must print nothing.
        sortie.clear();
        ticks(200);
        assertEquals(List.of(), sortie);

        jouer("Bob: city leave", "Carol: city leave", "Dave: city leave");
        // Bob's colon and ville-atlantis came only from joining, so leaving removes both.
        assertFalse(herite("Bob", "colon") || herite("Bob", "ville-atlantis"));
        assertTrue(herite("Carol", "colon"));
        // Dave had colon and officier-de-ville as parents before joining, so leaving keeps both.
        assertTrue(herite("Dave", "colon") && herite("Dave", "officier-de-ville"));
        assertFalse(lire("luckperms.json").getAsJsonObject("utilisateurs")
                .getAsJsonObject(joueur("Bob").method_5667().toString()).getAsJsonObject("meta").has("ville"));
    }
}
