// Remplaçant de Minecraft : ClickEvent.
package net.minecraft;

public record class_2558(class_2559 action, String valeur) {
    /** Action */
    public enum class_2559 {
        /** RUN_COMMAND */
        field_11750,
        /** COPY_TO_CLIPBOARD */
        field_21462
    }
}
