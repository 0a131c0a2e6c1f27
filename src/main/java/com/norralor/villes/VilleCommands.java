/*
 * Registers the /city command tree on a Brigadier dispatcher and turns each subcommand into calls
 * on the shared VilleService, formatting the results as chat text for the command source. register
 * builds the literal tree, guards each branch with a VillePerms check, draws name suggestions from
 * service.villes(), and adds a /ville literal redirected to the same node. Each handler wraps its
 * work in run, which turns VilleException and IllegalStateException into an error message with
 * result 0 and logs any other RuntimeException. Deletion takes two calls: delete gets a code from
 * the service, and confirmer must then present that code.
 */
package com.norralor.villes;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

import org.slf4j.LoggerFactory;

public class VilleCommands {
    /**
     * The only state of the class; every handler and suggestion provider reads cities through this
     * service.
     */
    private final VilleService service;

    public VilleCommands(VilleService service) {
        this.service = service;
    }

    /**
     * Builds /city with aide as the action when no subcommand is given, with both French and
     * English literals for help, list, join and leave. Every nom argument uses greedyString, so
     * names with spaces are read to the end of the input; that is why nom is always the last
     * argument of its branch.
     */
    public void register(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("city")
            .executes(this::aide)
            .then(class_2170.method_9247("aide").executes(this::aide))
            .then(class_2170.method_9247("help").executes(this::aide))
            .then(class_2170.method_9247("create")
                .requires(VillePerms::peutCreer)
                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                    .suggests(this::suggererVillesSansEquipe)
                    .executes(this::creer)))
            .then(class_2170.method_9247("delete")
                .requires(VillePerms::peutSupprimer)
                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                    .suggests(this::suggererVilles)
                    .executes(this::supprimer)))
            .then(class_2170.method_9247("confirmer")
                .requires(VillePerms::peutSupprimer)
                .then(class_2170.method_9244("code", StringArgumentType.word())
                    .executes(this::confirmer)))
            .then(class_2170.method_9247("list").requires(VillePerms::peutVoir).executes(this::liste))
            .then(class_2170.method_9247("liste").requires(VillePerms::peutVoir).executes(this::liste))
            .then(class_2170.method_9247("nombre").requires(VillePerms::peutVoir)
                .executes(context -> nombre(context, null))
                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                    .suggests(this::suggererVilles)
                    .executes(context -> nombre(context, StringArgumentType.getString(context, "nom")))))
            .then(class_2170.method_9247("info").requires(VillePerms::peutVoir)
                .executes(context -> info(context, null))
                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                    .suggests(this::suggererVilles)
                    .executes(context -> info(context, StringArgumentType.getString(context, "nom")))))
            .then(class_2170.method_9247("recharger")
                .requires(VillePerms::peutRecharger)
                .executes(this::recharger));

        // Each alias gets its own literal node rather than a redirect, with the same requirement,
        // suggestions and handler.
        for (String alias : List.of("join", "rejoindre")) {
            root.then(class_2170.method_9247(alias)
                .requires(VillePerms::peutRejoindre)
                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                    .suggests(this::suggererVillesAvecEquipe)
                    .executes(this::rejoindre)));
        }

        for (String alias : List.of("leave", "quitter")) {
            root.then(class_2170.method_9247(alias)
                .requires(VillePerms::peutRejoindre)
                .executes(this::quitter));
        }

        // /ville redirects to the registered /city node, so its subcommands are parsed there; its
        // own executes only runs when /ville is typed with nothing after it.
        LiteralCommandNode<class_2168> node = dispatcher.register(root);
        dispatcher.register(class_2170.method_9247("ville")
            .executes(this::aide)
            .redirect(node));
    }

    /**
     * The player is fetched outside run, so a failure there propagates as CommandSyntaxException
     * to Brigadier instead of being turned into a message by run.
     */
    private int creer(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        return run(context, () -> {
            // fonder either returns the new city or throws; only on success is the announcement
            // built, with a join button that uses the stored name.
            Ville ville = service.fonder(player, StringArgumentType.getString(context, "nom"));
            service.annoncer(Msg.prefix()
                .method_10852(class_2561.method_43470(player.method_7334().getName()).method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(" a fondé la ville ").method_27692(class_124.field_1080))
                .method_10852(Msg.ville(ville.nom))
                .method_10852(class_2561.method_43470(" ! ").method_27692(class_124.field_1080))
                .method_10852(Msg.button("Rejoindre", "/city join " + ville.nom, "Devenir Colon de " + ville.nom, class_124.field_1060)));
            context.getSource().method_9226(() -> Msg.info("Tu es chef de " + ville.nom + ". Les habitants partagent l'accès à leurs claims (Open Parties and Claims)."), false);
            context.getSource().method_9226(() -> Msg.info("Repère JourneyMap : ").method_10852(Msg.repere(ville)), false);
        });
    }

    private int supprimer(CommandContext<class_2168> context) {
        String nom = StringArgumentType.getString(context, "nom");
        return run(context, () -> {
            // demanderSuppression runs first, so a refusal ends the command before the lookup
            // below; that lookup uses plain orElseThrow, so an absent city there falls into run's
            // generic RuntimeException branch and is logged.
            String code = service.demanderSuppression(context.getSource(), nom);
            Ville ville = service.ville(nom).orElseThrow();
            int habitants = service.habitants(ville).size();
            context.getSource().method_9226(() -> class_2561.method_43470("⚠ Supprimer ").method_27692(class_124.field_1061)
                .method_10852(Msg.ville(ville.nom))
                .method_10852(class_2561.method_43470(" ? Son équipe FTB sera dissoute et ses " + habitants + " habitant(s) redeviendront sans ville. Les claims restent à leurs propriétaires. ").method_27692(class_124.field_1061))
                .method_10852(Msg.button("Confirmer", "/city confirmer " + code, "Supprimer définitivement " + ville.nom, class_124.field_1079)), false);
            // The validity shown is read from the current config, where sanitized keeps it at 10
            // seconds or more.
            context.getSource().method_9226(() -> Msg.info("Ou tape /city confirmer " + code + " (valable " + VilleConfig.get().delaiConfirmationSecondes + " s)."), false);
        });
    }

    private int confirmer(CommandContext<class_2168> context) {
        return run(context, () -> {
            // The code alone identifies the pending deletion; the returned city still carries its
            // name for the announcement.
            Ville ville = service.confirmerSuppression(context.getSource(), StringArgumentType.getString(context, "code"));
            service.annoncer(Msg.prefix()
                .method_10852(class_2561.method_43470("La ville ").method_27692(class_124.field_1080))
                .method_10852(Msg.ville(ville.nom))
                .method_10852(class_2561.method_43470(" a été dissoute par " + context.getSource().method_9214() + ".").method_27692(class_124.field_1080)));
        });
    }

    private int liste(CommandContext<class_2168> context) {
        // Prints a header with the count, then one line per city: a star marks the capital, and
        // clicking the name runs /city info for it.
        return run(context, () -> {
            List<Ville> villes = service.villes();
            context.getSource().method_9226(() -> class_2561.method_43470("✦ Villes de Dynasty Craft (" + villes.size() + ")")
                .method_27695(class_124.field_1064, class_124.field_1067), false);
            if (villes.isEmpty()) {
                context.getSource().method_9226(() -> Msg.info("Aucune ville pour le moment."), false);
            }
            for (Ville ville : villes) {
                class_5250 line = class_2561.method_43470(service.estCapitale(ville) ? " ★ " : " • ").method_27692(class_124.field_1065)
                    .method_10852(Msg.ville(ville.nom).method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/city info " + ville.nom))));
                // A city is treated as populated only if it has a team id and FtbBridge still
                // finds that team; otherwise it is shown as awaiting its founder. For the member
                // count, n = 1 gives "1 habitant" and n = 2 gives "2 habitants".
                if (ville.aUneEquipe() && FtbBridge.teamById(ville.equipe).isPresent()) {
                    int n = service.habitants(ville).size();
                    line.method_10852(class_2561.method_43470(" — " + n + " habitant" + (n > 1 ? "s" : "") + ", chef " + service.nomJoueur(ville.chef)).method_27692(class_124.field_1080));
                } else {
                    line.method_10852(class_2561.method_43470(" — en attente de son Fondateur").method_27695(class_124.field_1063, class_124.field_1056));
                }
                // line is a fresh local on each pass, so each lambda sends the text built for its
                // own city.
                context.getSource().method_9226(() -> line, false);
            }
        });
    }

    private int nombre(CommandContext<class_2168> context, String nom) {
        return run(context, () -> {
            Ville ville = villeDemandee(context, nom);
            // The count is the size of the set returned by service.habitants, the same source info
            // and liste use.
            int n = service.habitants(ville).size();
            context.getSource().method_9226(() -> Msg.prefix()
                .method_10852(Msg.ville(ville.nom))
                .method_10852(class_2561.method_43470(" compte " + n + " habitant" + (n > 1 ? "s" : "") + ".").method_27692(class_124.field_1080)), false);
        });
    }

    private int info(CommandContext<class_2168> context, String nom) {
        // Details beyond the title are shown only when the city's team exists; staff who may
        // delete or reload also see the LuckPerms group names.
        return run(context, () -> {
            Ville ville = villeDemandee(context, nom);
            Set<UUID> habitants = service.habitants(ville);
            class_2168 src = context.getSource();
            src.method_9226(() -> class_2561.method_43470("✦ ").method_27692(class_124.field_1064)
                .method_10852(Msg.ville(ville.nom))
                .method_10852(class_2561.method_43470(service.estCapitale(ville) ? "  (capitale)" : "").method_27692(class_124.field_1065)), false);
            if (ville.aUneEquipe() && FtbBridge.teamById(ville.equipe).isPresent()) {
                src.method_9226(() -> Msg.info("Chef : " + service.nomJoueur(ville.chef) + "   ·   Fondée le " + service.dateFondation(ville)), false);
                List<String> noms = new ArrayList<>();
                for (UUID u : habitants) noms.add(service.nomJoueur(u));
                // Names are sorted ignoring case so the list order does not depend on the
                // iteration order of the habitants set.
                noms.sort(String.CASE_INSENSITIVE_ORDER);
                src.method_9226(() -> Msg.info("Habitants (" + noms.size() + ") : " + String.join(", ", noms)), false);
                int claims = service.territoire(ville);
                // A negative result from territoire suppresses the line; claims = 1 gives "1 chunk
                // claimé", claims = 3 gives "3 chunks claimés".
                if (claims >= 0) {
                    src.method_9226(() -> Msg.info("Territoire : " + claims + " chunk" + (claims > 1 ? "s" : "") + " claimé" + (claims > 1 ? "s" : "") + " par ses habitants"), false);
                }
                if (ville.aUnCentre) {
                    src.method_9226(() -> Msg.info("Repère JourneyMap : ").method_10852(Msg.repere(ville)), false);
                }
                if (VillePerms.peutSupprimer(src) || VillePerms.peutRecharger(src)) {
                    src.method_9226(() -> Msg.info("Groupe LuckPerms : " + ville.groupe + "  (chef : " + VilleConfig.get().groupeChef + ", officiers : " + VilleConfig.get().groupeOfficier + ")"), false);
                }
                // method_44023 is checked for null before use, so a source without a player never
                // gets the button; it is offered only to a player who is not already a member and
                // passes peutRejoindre.
                class_3222 player = src.method_44023();
                if (player != null && !habitants.contains(player.method_5667()) && VillePerms.peutRejoindre(src)) {
                    src.method_9226(() -> Msg.prefix().method_10852(Msg.button("Rejoindre", "/city join " + ville.nom, "Devenir Colon de " + ville.nom, class_124.field_1060)), false);
                }
            } else {
                src.method_9226(() -> Msg.info("En attente de son Fondateur : /city create " + ville.nom), false);
            }
        });
    }

    private int rejoindre(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        return run(context, () -> {
            // rejoindre returns the joined city or throws; the JourneyMap marker is sent only when
            // the city has a centre.
            Ville ville = service.rejoindre(player, StringArgumentType.getString(context, "nom"));
            context.getSource().method_9226(() -> Msg.ok("Bienvenue à ").method_10852(Msg.ville(ville.nom))
                .method_10852(class_2561.method_43470(" ! Tu es désormais Colon.").method_27692(class_124.field_1060)), false);
            if (ville.aUnCentre) {
                context.getSource().method_9226(() -> Msg.info("Repère JourneyMap : ").method_10852(Msg.repere(ville)), false);
            }
        });
    }

    private int quitter(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        return run(context, () -> {
            // quitter returns the city that was left so its name can be reported.
            Ville ville = service.quitter(player);
            context.getSource().method_9226(() -> Msg.info("Tu as quitté " + ville.nom + "."), false);
        });
    }

    private int recharger(CommandContext<class_2168> context) {
        // No run wrapper is used: load logs its own errors and keeps the previous configuration.
        VilleConfig.load();
        context.getSource().method_9226(() -> Msg.ok("Configuration de Dynasty Villes rechargée."), true);
        return 1;
    }

    /**
     * Lists the open subcommands, then adds the create and delete lines only for sources that pass
     * the same VillePerms checks that guard those branches in the tree.
     */
    private int aide(CommandContext<class_2168> context) {
        class_2168 src = context.getSource();
        src.method_9226(() -> class_2561.method_43470("✦ Villes de Dynasty Craft")
            .method_27695(class_124.field_1064, class_124.field_1067), false);
        List<String> lignes = new ArrayList<>(List.of(
            "/city list — toutes les villes",
            "/city info <ville> — chef, habitants, territoire",
            "/city nombre <ville> — nombre d'habitants",
            "/city join <ville> — rejoindre une ville (tu deviens Colon)",
            "/city leave — quitter ta ville"));
        if (VillePerms.peutCreer(src)) {
            lignes.add("/city create <nom> — fonder une ville (Fondateur)");
        }
        if (VillePerms.peutSupprimer(src)) {
            lignes.add("/city delete <ville> — supprimer une ville");
        }
        for (String l : lignes) {
            src.method_9226(() -> class_2561.method_43470("  " + l).method_27692(class_124.field_1080), false);
        }
        return 1;
    }

    /**
     * Resolves an explicit name through service.ville, otherwise the calling player's own city.
     * Each failure is a VilleException, so run shows it as a plain error; a source without a
     * player and without a name is refused because there is no one to look up.
     */
    private Ville villeDemandee(CommandContext<class_2168> context, String nom) {
        if (nom != null) {
            return service.ville(nom).orElseThrow(() -> new VilleService.VilleException("Aucune ville ne s'appelle « " + nom.trim() + " »."));
        }
        class_3222 player = context.getSource().method_44023();
        if (player == null) {
            throw new VilleService.VilleException("Précise le nom de la ville.");
        }
        return service.villeDe(player.method_5667()).orElseThrow(() -> new VilleService.VilleException("Tu n'habites aucune ville : précise le nom de la ville."));
    }

    /**
     * Returns 1 on success and 0 on failure. Expected failures show their own message; any other
     * RuntimeException is logged with its stack trace, and the source only sees a generic message.
     */
    private int run(CommandContext<class_2168> context, Runnable action) {
        try {
            action.run();
            return 1;
        } catch (VilleService.VilleException | IllegalStateException e) {
            context.getSource().method_9213(Msg.error(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("DynastyVilles").error("[Dynasty Villes] Erreur inattendue", e);
            context.getSource().method_9213(Msg.error("Erreur inattendue (détails dans la console du serveur)."));
            return 0;
        }
    }

    private CompletableFuture<Suggestions> suggererVilles(CommandContext<class_2168> context, SuggestionsBuilder builder) {
        return suggerer(builder, ville -> true);
    }

    /**
     * join suggests only cities that have a team, while create suggests only those without one.
     */
    private CompletableFuture<Suggestions> suggererVillesAvecEquipe(CommandContext<class_2168> context, SuggestionsBuilder builder) {
        return suggerer(builder, Ville::aUneEquipe);
    }

    private CompletableFuture<Suggestions> suggererVillesSansEquipe(CommandContext<class_2168> context, SuggestionsBuilder builder) {
        return suggerer(builder, ville -> !ville.aUneEquipe());
    }

    /**
     * Matches the typed prefix without regard to case, lowering with Locale.ROOT so the result
     * does not depend on the server locale; getRemaining includes spaces, so typing "moonsisters
     * c" still matches "MoonSisters Coven". Suggestions keep the stored capitalisation.
     */
    private CompletableFuture<Suggestions> suggerer(SuggestionsBuilder builder, Function<Ville, Boolean> filtre) {
        String tape = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Ville ville : service.villes()) {
            if (filtre.apply(ville) && ville.nom.toLowerCase(Locale.ROOT).startsWith(tape)) {
                builder.suggest(ville.nom);
            }
        }
        return builder.buildFuture();
    }
}
