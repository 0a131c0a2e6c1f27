/*
 * Covers founding, joining, leaving, deleting and listing cities on the test server, and checks
 * them against the saved files, the LuckPerms groups and the FTB Teams parties. Some tests run
 * ticks to show that periodic and login sync bring groups and city state in line with party
 * changes. One test restarts the server to show that cities, parties and groups are reloaded from
 * the temporary folder.
 */
package com.norralor.villes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/** Fonder, rejoindre, quitter, supprimer des villes habitées, et les garder alignées sur FTB Teams. */
class VillesTest extends ServeurDeTest {
    /**
     * fonderUneVille reads Atlantis at index 1, so one city already sits ahead of it in the saved
     * array.
     */
    private JsonObject ville(int i) throws Exception {
        return lire("world/dynasty_villes/villes.json").getAsJsonArray("villes").get(i).getAsJsonObject();
    }

    @Test
    void fonderUneVille() throws Exception {
        demarrer();
        // join takes a position and a dimension, which the founding waypoint below reuses.
        jouer("join Alice 100.5 70 -33.2 minecraft:the_nether");
        String reponse = fonder("Alice", "Atlantis");
        assertTrue(reponse.contains("[chat] ✦ Alice a fondé la ville Atlantis ! [Rejoindre]"), reponse);
        // The waypoint floors each coordinate: 100.5 gives 100 and -33.2 gives -34, not -33 as
        // truncation would.
        assertTrue(reponse.contains("[Alice] ✦ Repère JourneyMap : [name:\"Atlantis\", x:100, y:70, z:-34, dim:minecraft:the_nether]"));
        JsonObject v = ville(1);
        String alice = joueur("Alice").method_5667().toString();
        assertEquals(alice, v.get("chef").getAsString());
        assertEquals(alice, v.get("fondateur").getAsString());
        assertTrue(v.get("fondeeLe").getAsLong() > 0);
        JsonObject groupe = lire("luckperms.json").getAsJsonObject("groupes").getAsJsonObject("ville-atlantis");
        assertEquals("Atlantis", groupe.get("nomAffiche").getAsString());
        assertEquals("Atlantis", groupe.getAsJsonObject("meta").get("ville").getAsString());
        // The founder inherits three groups: colon, the city's own group and chef-de-ville.
        assertTrue(herite("Alice", "colon") && herite("Alice", "ville-atlantis") && herite("Alice", "chef-de-ville"));
    }

    @Test
    void fonderLaVilleEnAttenteReprendSonGroupe() throws Exception {
        demarrer();
        // The lowercase name matches the pending city, whose group turns the space into a hyphen,
        // while the list keeps the stored spelling and marks it with ★.
        fonder("Alice", "moonsisters coven");
        assertTrue(herite("Alice", "ville-moonsisters-coven"));
        assertTrue(jouer("city list").contains("★ MoonSisters Coven — 1 habitant, chef Alice"));
    }

    @Test
    void fonderRefuse() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        // "Ab" has 2 characters, one below the minimum of 3.
        assertTrue(jouer("Alice: city create Ab").contains("Le nom doit faire entre 3 et 32 caractères."));
        assertTrue(jouer("Alice: city create Ville#1").contains("Le nom ne peut contenir"));
        // The name check ignores case, and the reply uses the stored spelling Atlantis.
        assertTrue(fonder("Bob", "atlantis").contains("La ville Atlantis existe déjà."));
        assertTrue(jouer("Alice: city create Lemuria").contains("Tu habites déjà Atlantis."));
        jouer("join Carol");
        ((PartyTeam) FTBTeamsAPI.api().getManager().createPartyTeam(joueur("Carol"), "Bande", "", null)).join(joueur("Bob"));
        assertTrue(fonder("Bob", "Lemuria").contains("Tu es membre d'une équipe FTB Teams"));
    }

    @Test
    void rejoindre() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        jouer("join Bob");
        // rejoindre is an alias of join, and the city name is matched regardless of case.
        assertTrue(jouer("Bob: city rejoindre atlantis").contains("[Bob] ✦ Bienvenue à Atlantis ! Tu es désormais Colon."));
        assertTrue(herite("Bob", "colon") && herite("Bob", "ville-atlantis") && !herite("Bob", "chef-de-ville"));
        assertTrue(jouer("Bob: city join Atlantis").contains("Tu habites déjà Atlantis."));
        jouer("join Carol");
        assertTrue(jouer("Carol: city join Atlantide").contains("Aucune ville ne s'appelle « Atlantide »."));
        // A city without inhabitants cannot be joined; it is waiting for its founder.
        assertTrue(jouer("Carol: city join MoonSisters Coven").contains("MoonSisters Coven n'a pas encore d'habitants"));
    }

    @Test
    void quitter() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        jouer("join Bob", "Bob: city join Atlantis");
        assertTrue(jouer("Bob: city quitter").contains("[Bob] ✦ Tu as quitté Atlantis."));
        assertFalse(herite("Bob", "ville-atlantis"));
        jouer("Bob: city join Atlantis");
        // The chef cannot leave while others remain; transferring party ownership to Bob lets
        // Alice leave.
        assertTrue(jouer("Alice: city leave").contains("transmets d'abord la ville"));
        jouer("Alice: ftbteams party transfer_ownership Bob");
        assertTrue(jouer("Alice: city leave").contains("Tu as quitté Atlantis."));
        jouer("Bob: city leave");
        // When the last inhabitant leaves, the city goes back to waiting for a founder, and his
        // party and city groups are removed.
        assertTrue(jouer("city list").contains("Atlantis — en attente de son Fondateur"));
        assertTrue(FTBTeamsAPI.api().getManager().getTeamForPlayerID(joueur("Bob").method_5667()).isEmpty());
        assertFalse(herite("Bob", "chef-de-ville") || herite("Bob", "ville-atlantis"));
    }

    @Test
    void supprimerUneVilleHabitee() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        jouer("join Bob", "Bob: city join Atlantis");
        // The first request reports the inhabitant count, 2; a second request gives a fresh code,
        // which the console confirms.
        assertTrue(jouer("city delete Atlantis").contains("ses 2 habitant(s)"));
        jouer("city confirmer " + code(jouer("city delete Atlantis")));
        assertFalse(jouer("city list").contains("Atlantis"));
        assertFalse(lire("luckperms.json").getAsJsonObject("groupes").has("ville-atlantis"));
        // Deleting removes the groups the mod gave every inhabitant, as well as the founder's
        // party.
        assertFalse(herite("Alice", "chef-de-ville") || herite("Alice", "colon") || herite("Bob", "colon"));
        assertTrue(FTBTeamsAPI.api().getManager().getTeamForPlayerID(joueur("Alice").method_5667()).isEmpty());
    }

    @Test
    void listeInfoEtNombreAvecHabitants() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        // Alice disconnects but still counts as an inhabitant and as chef in the list and info.
        jouer("join Bob", "Bob: city join Atlantis", "quit Alice", "join Carol");
        assertTrue(jouer("city list").contains(" • Atlantis — 2 habitants, chef Alice"));
        String info = jouer("Carol: city info Atlantis");
        assertTrue(info.contains("Chef : Alice   ·   Fondée le " + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        // Carol lives nowhere, so the info ends with a [Rejoindre] line for her; Bob, an
        // inhabitant, gets none.
        assertTrue(info.contains("Habitants (2) : Alice, Bob") && info.endsWith("[Carol] ✦ [Rejoindre]"), info);
        assertFalse(jouer("Bob: city info").contains("[Rejoindre]"));
        assertEquals("[Bob] ✦ Atlantis compte 2 habitants.", jouer("Bob: city nombre"));
    }

    @Test
    void completionsDeJoinEtDeCreate() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        assertEquals("[Alice] MoonSisters Coven", jouer("Alice: city create \t"));
        // Completion for create offers only the pending city, and for join only Atlantis, the
        // inhabited one.
        assertEquals("[Alice] Atlantis", jouer("Alice: city join \t"));
    }

    @Test
    void synchroDUnJoueurSoixanteTicksApresSaConnexion() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        // Atlantis is deleted while Alice is offline, so her chef-de-ville group is only removed
        // by the sync that runs when she logs in again.
        jouer("quit Alice", "city confirmer " + code(jouer("city delete Atlantis")), "join Alice");
        ticks(59);
        // After 59 ticks the group is still there; it is removed exactly on the 60th tick.
        assertTrue(herite("Alice", "chef-de-ville"));
        ticks(1);
        assertFalse(herite("Alice", "chef-de-ville"));
    }

    @Test
    void synchroPeriodiqueSuitFtbTeams() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        jouer("join Bob", "Bob: city join Atlantis", "Alice: ftbteams party transfer_ownership Bob",
                "Bob: ftbteams party promote Alice");
        ticks(200);
        // The party changes are made only through ftbteams commands, and within 200 ticks the sync
        // moves chef-de-ville to Bob and gives Alice officier-de-ville.
        assertTrue(herite("Bob", "chef-de-ville") && herite("Alice", "officier-de-ville") && !herite("Alice", "chef-de-ville"));
        assertTrue(jouer("city list").contains("chef Bob"));
        jouer("Alice: ftbteams party leave", "Bob: ftbteams party leave");
        ticks(200);
        // Once both have left the party, sync empties the city, which goes back to waiting for its
        // founder.
        assertTrue(jouer("city list").contains("Atlantis — en attente de son Fondateur"));
    }

    @Test
    void redemarrageRetrouveVillesPartiesEtGroupes() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        jouer("join Bob", "Bob: city join Atlantis");
        // redemarrer stops the server and starts a new one on the same folder, so everything
        // checked below comes from the saved files.
        redemarrer();
        assertTrue(jouer("city list").contains(" • Atlantis — 2 habitants, chef Alice"));
        jouer("join Bob");
        assertTrue(herite("Bob", "ville-atlantis"));
        jouer("Bob: city leave");
        // After the restart, leaving still removes the groups granted before it.
        assertFalse(herite("Bob", "ville-atlantis") || herite("Bob", "colon"));
    }
}
