// Remplaçant de Brigadier : arguments texte, un mot ou tout le reste de la ligne.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public int fin(String ligne, int debut) {
        // Any text up to a space counts as a word here; Brigadier's word() accepts only letters,
        // digits and _-.+ characters.
        int espace = ligne.indexOf(' ', debut);
        return greedy || espace < 0 ? ligne.length() : espace;
    }
}
