// Remplaçant de Brigadier : un nœud de l'arbre des commandes, littéral (type null) ou argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    public final String nom;
    public final ArgumentType<?> type;
    public final Command<S> command;
    public final Predicate<S> requirement;
    public final CommandNode<S> redirect;
    public final SuggestionProvider<S> suggestions;
    public final Map<String, CommandNode<S>> enfants = new LinkedHashMap<>();

    public CommandNode(String nom, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       CommandNode<S> redirect, SuggestionProvider<S> suggestions) {
        this.nom = nom;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.redirect = redirect;
        this.suggestions = suggestions;
    }

    /** Enfants que la source peut voir, les littéraux d'abord ; un nœud caché n'existe pas pour elle. */
    public List<CommandNode<S>> enfantsPermis(S source) {
        return enfants.values().stream().filter(e -> e.requirement.test(source))
                .sorted(Comparator.comparing(e -> e.type != null)).toList();
    }

    /** Nœud dont les enfants suivent celui-ci : la cible d'une redirection, sinon lui-même. */
    public CommandNode<S> suite() {
        return redirect != null ? redirect : this;
    }

    /** Fin de ce que ce nœud lit à partir de debut, -1 s'il ne s'y reconnaît pas. */
    public int fin(String ligne, int debut) {
        if (type != null) {
            int fin = type.fin(ligne, debut);
            return fin > debut ? fin : -1;
        }
        int fin = debut + nom.length();
        return ligne.startsWith(nom, debut) && (fin == ligne.length() || ligne.charAt(fin) == ' ') ? fin : -1;
    }
}
