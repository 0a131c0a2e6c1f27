// Remplaçant de FTB Teams : le rang d'un membre.
package dev.ftb.mods.ftbteams.api;

public enum TeamRank {
    MEMBER,
    OFFICER,
    OWNER
}
