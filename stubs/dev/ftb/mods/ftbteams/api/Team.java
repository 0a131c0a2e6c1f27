// Remplaçant de FTB Teams : une équipe.
package dev.ftb.mods.ftbteams.api;

import java.util.Set;
import java.util.UUID;

public interface Team {
    UUID getId();

    boolean isPartyTeam();

    Set<UUID> getMembers();

    UUID getOwner();

    String getShortName();

    boolean isValid();

    TeamRank getRankForPlayer(UUID playerId);
}
