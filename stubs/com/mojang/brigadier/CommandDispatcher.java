// Remplaçant de Brigadier : l'arbre des commandes, qui analyse et exécute une ligne
// et propose les complétions d'une ligne partielle.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final CommandNode<S> racine = new CommandNode<>("", null, null, s -> true, null, null);

    /**
     * Replaces any top-level node of the same name outright, whereas Brigadier merges the new
     * node's command and children into the existing one.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> noeud = command.build();
        racine.enfants.put(noeud.nom, noeud);
        return noeud;
    }

    /** Exécute une ligne (sans '/') ; une ligne qui n'aboutit à aucune commande permise est refusée. */
    public int execute(String ligne, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        Command<S> commande = analyser(racine, ligne, 0, context);
        if (commande == null) {
            throw new CommandSyntaxException(() -> "Commande inconnue ou incomplète : " + ligne);
        }
        return commande.run(context);
    }

    private Command<S> analyser(CommandNode<S> noeud, String ligne, int debut, CommandContext<S> context) {
        // Children are tried in order, literals first, and a literal that matches but leads to no
        // command falls through to its argument siblings; Brigadier considers only the matching
        // literal when one matches.
        for (CommandNode<S> enfant : noeud.enfantsPermis(context.getSource())) {
            int fin = enfant.fin(ligne, debut);
            if (fin < 0) continue;
            if (enfant.type != null) context.ajouter(enfant.nom, ligne.substring(debut, fin));
            if (fin == ligne.length()) {
                if (enfant.command != null) return enfant.command;
            } else {
                Command<S> commande = analyser(enfant.suite(), ligne, fin + 1, context);
                if (commande != null) return commande;
            }
        }
        return null;
    }

    /** Complétions de la fin d'une ligne partielle, pour cette source. */
    public List<String> completions(String ligne, S source) {
        List<String> out = new ArrayList<>();
        proposer(racine, ligne, 0, new CommandContext<>(source), out);
        return out;
    }

    private void proposer(CommandNode<S> noeud, String ligne, int debut, CommandContext<S> context, List<String> out) {
        for (CommandNode<S> enfant : noeud.enfantsPermis(context.getSource())) {
            int fin = enfant.fin(ligne, debut);
            if (fin >= 0 && fin < ligne.length()) {
                if (enfant.type != null) context.ajouter(enfant.nom, ligne.substring(debut, fin));
                proposer(enfant.suite(), ligne, fin + 1, context, out);
                continue;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(ligne, debut);
            if (enfant.type == null && enfant.nom.startsWith(builder.getRemaining())) {
                out.add(enfant.nom);
            } else if (enfant.suggestions != null) {
                try {
                    out.addAll(enfant.suggestions.getSuggestions(context, builder).join().liste);
                } catch (CommandSyntaxException e) {
                    // Pas de complétion pour cet argument.
                }
            }
        }
    }
}
