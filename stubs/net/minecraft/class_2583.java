// Remplaçant de Minecraft : Style, réduit à ses événements de clic et de survol.
package net.minecraft;

public record class_2583(class_2558 clic, class_2568 survol) {
    /** withClickEvent */
    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(clickEvent, survol);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(clic, hoverEvent);
    }
}
