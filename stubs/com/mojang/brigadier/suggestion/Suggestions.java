// Remplaçant de Brigadier : une liste de complétions.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    public final List<String> liste;

    Suggestions(List<String> liste) {
        this.liste = liste;
    }
}
