// Remplaçant de Minecraft : HoverEvent.
package net.minecraft;

/**
 * Only the SHOW_TEXT action exists, unlike Minecraft.
 */
public class class_2568 {
    public final class_5247<?> action;
    public final Object valeur;

    public <T> class_2568(class_5247<T> action, T valeur) {
        this.action = action;
        this.valeur = valeur;
    }

    /** Action */
    public static final class class_5247<T> {
        /** SHOW_TEXT */
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
