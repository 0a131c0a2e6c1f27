// Remplaçant de Brigadier : un type d'argument, qui dit jusqu'où il lit.
package com.mojang.brigadier.arguments;

/**
 * Brigadier reads an argument with parse(StringReader); this stub only finds where the argument
 * ends.
 */
public interface ArgumentType<T> {
    /** Fin de l'argument qui commence à debut dans la ligne. */
    int fin(String ligne, int debut);
}
