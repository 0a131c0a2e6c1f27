// Remplaçant de FTB Teams : un party, ses membres, son propriétaire et ses officiers.
package dev.ftb.mods.ftbteams.data;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamRank;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

public class PartyTeam implements Team {
    private final UUID id = UUID.randomUUID();
    private final String nom;
    private final String description;
    public UUID proprietaire;
    private final Set<UUID> membres = new LinkedHashSet<>();
    public final Set<UUID> officiers = new LinkedHashSet<>();

    public PartyTeam(String nom, String description, UUID proprietaire) {
        this.nom = nom;
        this.description = description;
        this.proprietaire = proprietaire;
        membres.add(proprietaire);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public boolean isPartyTeam() {
        return true;
    }

    @Override
    public Set<UUID> getMembers() {
        return Set.copyOf(membres);
    }

    @Override
    public UUID getOwner() {
        return proprietaire;
    }

    @Override
    public String getShortName() {
        return nom.replaceAll("\\W", "_");
    }

    @Override
    public boolean isValid() {
        return !membres.isEmpty();
    }

    @Override
    public TeamRank getRankForPlayer(UUID playerId) {
        if (playerId.equals(proprietaire)) return TeamRank.OWNER;
        if (officiers.contains(playerId)) return TeamRank.OFFICER;
        // A non-member gets null here, where FTB Teams answers with its NONE rank.
        return membres.contains(playerId) ? TeamRank.MEMBER : null;
    }

    public void join(class_3222 player) throws CommandSyntaxException {
        if (FTBTeamsAPI.api().getManager().getTeamForPlayerID(player.method_5667()).isPresent()) {
            throw FTBTeamsAPI.erreur("Tu es déjà dans un party.");
        }
        membres.add(player.method_5667());
        FTBTeamsAPI.api().getManager().sauver();
    }

    public void kick(class_2168 from, Collection<GameProfile> players) {
        for (GameProfile p : players) {
            if (!p.getId().equals(proprietaire)) retirer(p.getId());
        }
    }

    public void forceDisband(class_2168 from) {
        membres.clear();
        officiers.clear();
        FTBTeamsAPI.api().getManager().sauver();
    }

    /** Retire un membre ; le dernier qui part dissout le party. */
    public void retirer(UUID joueur) {
        membres.remove(joueur);
        officiers.remove(joueur);
        FTBTeamsAPI.api().getManager().sauver();
    }
}
