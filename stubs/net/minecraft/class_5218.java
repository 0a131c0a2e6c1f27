// Remplaçant de Minecraft : WorldSavePath, un chemin dans le dossier du monde.
package net.minecraft;

public final class class_5218 {
    /** ROOT : le dossier du monde lui-même. */
    public static final class_5218 field_24188 = new class_5218(".");

    public final String chemin;

    private class_5218(String chemin) {
        this.chemin = chemin;
    }
}
