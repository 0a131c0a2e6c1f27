// Remplaçant de Minecraft : CommandRegistryAccess, seulement passé à CommandRegistrationCallback.
package net.minecraft;

public final class class_7157 {
}
