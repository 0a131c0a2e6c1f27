// Remplaçant de Brigadier (le moteur de commandes de Minecraft) : un message lisible.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
