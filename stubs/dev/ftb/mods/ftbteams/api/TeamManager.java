// Remplaçant de FTB Teams : le gestionnaire des parties, gardés dans le fichier ftbteams.json du monde.
package dev.ftb.mods.ftbteams.api;

import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class TeamManager {
    private final Path fichier;
    private final List<PartyTeam> parties;

    TeamManager(Path fichier) {
        this.fichier = fichier;
        this.parties = MinecraftServer.lireJson(fichier, new TypeToken<ArrayList<PartyTeam>>() { }, ArrayList::new);
    }

    /**
     * Only parties are kept here, so a player outside any party gets an empty result, whereas FTB
     * Teams also gives each player a personal team.
     */
    public Optional<Team> getTeamForPlayerID(UUID uuid) {
        return parties.stream().filter(t -> t.getMembers().contains(uuid)).findFirst().map(Team.class::cast);
    }

    public Optional<Team> getTeamByID(UUID teamId) {
        return parties.stream().filter(t -> t.getId().equals(teamId)).findFirst().map(Team.class::cast);
    }

    public Team createPartyTeam(class_3222 player, String name, String description, Object color) throws CommandSyntaxException {
        if (getTeamForPlayerID(player.method_5667()).isPresent()) {
            throw FTBTeamsAPI.erreur("Tu es déjà dans un party.");
        }
        PartyTeam party = new PartyTeam(name, description, player.method_5667());
        parties.add(party);
        sauver();
        return party;
    }

    /** Un party sans membre est dissous. */
    public void sauver() {
        parties.removeIf(t -> !t.isValid());
        MinecraftServer.ecrireJson(fichier, parties);
    }
}
