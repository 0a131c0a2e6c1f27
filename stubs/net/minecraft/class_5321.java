// Remplaçant de Minecraft : RegistryKey.
package net.minecraft;

public class class_5321<T> {
    /**
     * Unlike Minecraft, no registry is kept.
     */
    private final class_2960 valeur;

    public class_5321(class_2960 valeur) {
        this.valeur = valeur;
    }

    /** getValue */
    public class_2960 method_29177() {
        return valeur;
    }
}
