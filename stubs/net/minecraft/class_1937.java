// Remplaçant de Minecraft : World, réduit à sa dimension.
package net.minecraft;

public class class_1937 {
    private final class_5321<class_1937> cle;

    public class_1937(class_2960 dimension) {
        this.cle = new class_5321<>(dimension);
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() {
        return cle;
    }
}
