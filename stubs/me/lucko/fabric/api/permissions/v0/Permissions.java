// Remplaçant de fabric-permissions-api : demande au fournisseur de permissions (LuckPerms) ce qu'il
// sait d'un joueur ; sans réponse, la valeur par défaut, ou le niveau de permission de la source.
package me.lucko.fabric.api.permissions.v0;

import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class Permissions {
    /** Valeur d'un nœud pour un joueur, null si le fournisseur n'en dit rien. */
    public static BiFunction<UUID, String, Boolean> fournisseur = (joueur, permission) -> null;

    private Permissions() {
    }

    public static boolean check(class_2168 source, String permission, boolean defaultValue) {
        class_3222 joueur = source.method_44023();
        return joueur != null ? check(joueur, permission, defaultValue) : defaultValue;
    }

    public static boolean check(class_2168 source, String permission, int defaultRequiredLevel) {
        class_3222 joueur = source.method_44023();
        Boolean valeur = joueur == null ? null : fournisseur.apply(joueur.method_5667(), permission);
        return valeur != null ? valeur : source.method_9259(defaultRequiredLevel);
    }

    public static boolean check(class_3222 player, String permission, boolean defaultValue) {
        Boolean valeur = fournisseur.apply(player.method_5667(), permission);
        return valeur != null ? valeur : defaultValue;
    }
}
