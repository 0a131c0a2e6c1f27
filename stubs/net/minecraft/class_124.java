// Remplaçant de Minecraft : Formatting.
package net.minecraft;

public enum class_124 {
    /** ITALIC */ field_1056,
    /** GREEN */ field_1060,
    /** RED */ field_1061,
    /** DARK_GRAY */ field_1063,
    /** DARK_PURPLE */ field_1064,
    /** GOLD */ field_1065,
    /** BOLD */ field_1067,
    /** AQUA */ field_1075,
    /** LIGHT_PURPLE */ field_1076,
    /** DARK_RED */ field_1079,
    /** GRAY */ field_1080
}
