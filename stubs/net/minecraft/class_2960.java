// Remplaçant de Minecraft : Identifier, tel que "minecraft:overworld".
package net.minecraft;

public class class_2960 {
    private final String id;

    public class_2960(String id) {
        // Unvalidated, unlike Minecraft's Identifier.
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
