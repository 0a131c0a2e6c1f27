// Remplaçant de Minecraft : ServerPlayerEntity, un joueur connecté, là où il se tient.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Consumer;

public class class_3222 {
    private final GameProfile profil;
    private final class_1937 monde;
    private final double x;
    private final double y;
    private final double z;
    private final class_2168 source;

    public class_3222(GameProfile profil, class_1937 monde, double x, double y, double z, Consumer<class_2561> sortie) {
        this.profil = profil;
        this.monde = monde;
        this.x = x;
        this.y = y;
        this.z = z;
        // The player's command source always has permission level 0 here, whereas Minecraft gives
        // it the player's operator level.
        this.source = new class_2168(this, profil.getName(), 0, sortie);
    }

    /** getUuid */
    public UUID method_5667() {
        return profil.getId();
    }

    /** getGameProfile */
    public GameProfile method_7334() {
        return profil;
    }

    /** getWorld */
    public class_1937 method_37908() {
        return monde;
    }

    /** getX */
    public double method_23317() {
        return x;
    }

    /** getY */
    public double method_23318() {
        return y;
    }

    /** getZ */
    public double method_23321() {
        return z;
    }

    /** getCommandSource */
    public class_2168 method_5671() {
        return source;
    }
}
