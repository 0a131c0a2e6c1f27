/*
 * Checks that city info counts as territory the chunks claimed by the city's inhabitants through
 * openpac-claims. Carol claims too but never joins, so the count goes from 0 to 2, not 3.
 */
package com.norralor.villes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Le territoire d'une ville : les chunks claimés par ses habitants (Open Parties and Claims). */
class TerritoireTest extends ServeurDeTest {
    @Test
    void territoireSommeLesClaimsDesHabitants() throws Exception {
        demarrer();
        fonder("Alice", "Atlantis");
        jouer("join Bob 20 64 20", "Bob: city join Atlantis", "join Carol 40 64 40");
        assertTrue(jouer("city info Atlantis").contains("Territoire : 0 chunk claimé par ses habitants"));
        jouer("Alice: openpac-claims claim", "Bob: openpac-claims claim", "Carol: openpac-claims claim");
        assertTrue(jouer("city info Atlantis").contains("Territoire : 2 chunks claimés par ses habitants"));
    }
}
