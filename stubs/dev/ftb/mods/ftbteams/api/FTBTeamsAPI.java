// Remplaçant de FTB Teams : l'accès à son gestionnaire d'équipes, chargé au démarrage du serveur,
// et ses commandes ftbteams party leave / transfer_ownership / promote.
package dev.ftb.mods.ftbteams.api;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class FTBTeamsAPI {
    private static TeamManager manager;

    private static final API INSTANCE = new API() {
        @Override
        public boolean isManagerLoaded() {
            return manager != null;
        }

        @Override
        public TeamManager getManager() {
            return manager;
        }
    };

    private FTBTeamsAPI() {
    }

    public static API api() {
        return INSTANCE;
    }

    public interface API {
        boolean isManagerLoaded();

        TeamManager getManager();
    }

    /**
     * FTB Teams loads its own manager and registers its own commands. In this stub, nothing exists
     * until this is called, and getManager gives null before then.
     */
    public static void charger(MinecraftServer server, Path fichier) {
        manager = new TeamManager(fichier);
        server.method_3734().dispatcher.register(class_2170.method_9247("ftbteams").then(class_2170.method_9247("party")
                .then(class_2170.method_9247("leave").executes(c -> {
                    PartyTeam party = party(c);
                    UUID joueur = c.getSource().method_9207().method_5667();
                    if (joueur.equals(party.getOwner()) && party.getMembers().size() > 1) {
                        throw erreur("Transmets d'abord le party à un membre (transfer_ownership).");
                    }
                    party.retirer(joueur);
                    return reponse(c, "Tu as quitté le party " + party.getShortName() + ".");
                }))
                .then(class_2170.method_9247("transfer_ownership").then(argumentJoueur().executes(c -> {
                    PartyTeam party = partyDuChef(c);
                    party.proprietaire = membre(server, c, party);
                    manager.sauver();
                    return reponse(c, "Le party " + party.getShortName() + " a un nouveau propriétaire.");
                })))
                .then(class_2170.method_9247("promote").then(argumentJoueur().executes(c -> {
                    PartyTeam party = partyDuChef(c);
                    party.officiers.add(membre(server, c, party));
                    manager.sauver();
                    return reponse(c, StringArgumentType.getString(c, "joueur") + " est officier.");
                })))));
    }

    private static RequiredArgumentBuilder<class_2168, String> argumentJoueur() {
        return class_2170.method_9244("joueur", StringArgumentType.word());
    }

    private static PartyTeam party(CommandContext<class_2168> c) throws CommandSyntaxException {
        return (PartyTeam) manager.getTeamForPlayerID(c.getSource().method_9207().method_5667())
                .orElseThrow(() -> erreur("Tu n'es dans aucun party."));
    }

    private static PartyTeam partyDuChef(CommandContext<class_2168> c) throws CommandSyntaxException {
        PartyTeam party = party(c);
        if (!c.getSource().method_9207().method_5667().equals(party.getOwner())) {
            throw erreur("Seul le propriétaire du party peut faire cela.");
        }
        return party;
    }

    /** Le joueur connecté nommé en argument, membre du party. */
    private static UUID membre(MinecraftServer server, CommandContext<class_2168> c, PartyTeam party) throws CommandSyntaxException {
        String nom = StringArgumentType.getString(c, "joueur");
        return server.method_3760().method_14571().stream().filter(p -> p.method_7334().getName().equalsIgnoreCase(nom))
                .map(class_3222::method_5667).filter(party.getMembers()::contains).findFirst()
                .orElseThrow(() -> erreur(nom + " n'est pas un membre connecté du party."));
    }

    private static int reponse(CommandContext<class_2168> c, String message) {
        c.getSource().method_9226(() -> class_2561.method_43470(message), false);
        return 1;
    }

    public static CommandSyntaxException erreur(String message) {
        return new CommandSyntaxException(() -> message);
    }
}
