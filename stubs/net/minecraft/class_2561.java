// Remplaçant de Minecraft : Text, un message de chat (rendu ici par son texte seul).
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
