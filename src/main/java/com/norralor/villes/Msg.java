/*
 * Builds chat text for the mod. Each text is a class_2561.method_43470 literal styled with
 * class_124 constants. ok and info append a separately styled body to the prefix(). error puts "✦
 * " inside its single literal, so the prefix takes the error style. button and repere attach a
 * click event and hover text through method_27694.
 */
package com.norralor.villes;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_5250;

/** Mise en forme des messages. */
public final class Msg {
    private Msg() {
    }

    public static class_5250 prefix() {
        return class_2561.method_43470("✦ ").method_27692(class_124.field_1064);
    }

    public static class_5250 ok(String s) {
        return prefix().method_10852(class_2561.method_43470(s).method_27692(class_124.field_1060));
    }

    public static class_5250 info(String s) {
        return prefix().method_10852(class_2561.method_43470(s).method_27692(class_124.field_1080));
    }

    public static class_5250 error(String s) {
        // Unlike ok and info, no prefix() is appended here, so the "✦ " gets the same
        // class_124.field_1061 style as the message.
        return class_2561.method_43470("✦ " + s).method_27692(class_124.field_1061);
    }

    /** Nom de ville mis en valeur. */
    public static class_5250 ville(String nom) {
        return class_2561.method_43470(nom)
                .method_27695(class_124.field_1076, class_124.field_1067);
    }

    /**
     * The label is wrapped in brackets, so "Rejoindre" shows as "[Rejoindre]"; command is attached
     * with class_2559.field_11750 and hover becomes plain hover text.
     */
    public static class_5250 button(String label, String command, String hover, class_124 color) {
        return class_2561.method_43470("[" + label + "]")
                .method_27695(color, class_124.field_1067)
                .method_27694(s -> s.method_10958(
                        new class_2558(class_2558.class_2559.field_11750, command))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470(hover))));
    }

    /** Repère JourneyMap cliquable, qui se copie dans le presse-papier. */
    public static class_5250 repere(Ville v) {
        // A ville without a stored dimension falls back to "minecraft:overworld".
        String dim = v.dimension == null ? "minecraft:overworld" : v.dimension;
        // Only double quotes are removed from the name, not backslashes as in Console.quote.
        // Example: with a template containing "{x}" and v.x = 120, that placeholder becomes "120".
        String repere = VilleConfig.get().formatRepereJourneyMap
                .replace("{ville}", v.nom.replace("\"", ""))
                .replace("{x}", Integer.toString(v.x))
                .replace("{y}", Integer.toString(v.y))
                .replace("{z}", Integer.toString(v.z))
                .replace("{dim}", dim);
        // The same string is both shown and attached to the click event with
        // class_2559.field_21462.
        return class_2561.method_43470(repere)
                .method_27692(class_124.field_1075)
                .method_27694(s -> s.method_10958(
                        new class_2558(class_2558.class_2559.field_21462, repere))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("Repère JourneyMap — clique pour le copier"))));
    }
}
