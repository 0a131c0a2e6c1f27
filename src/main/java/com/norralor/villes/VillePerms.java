/*
 * Wraps fabric-permissions checks behind one method per /city capability, each with its own
 * fallback when no permission provider decides. Viewing and joining default to allowed, creating
 * and deleting default to refused, and reloading falls back to operator level 2.
 */
package com.norralor.villes;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_2168;

/** Vérifications de permissions. */
public final class VillePerms {
    public static final String VOIR = "dynasty.ville.voir";
    public static final String REJOINDRE = "dynasty.ville.rejoindre";
    public static final String CREER = "dynasty.ville.creer";
    public static final String SUPPRIMER = "dynasty.ville.supprimer";
    public static final String RECHARGER = "dynasty.ville.recharger";

    private VillePerms() {
    }

    public static boolean peutVoir(class_2168 src) {
        return Permissions.check(src, VOIR, true);
    }

    public static boolean peutRejoindre(class_2168 src) {
        return Permissions.check(src, REJOINDRE, true);
    }

    public static boolean peutCreer(class_2168 src) {
        // Creation also requires a player source, since creer makes that player the founder of the
        // city.
        return src.method_44023() != null && Permissions.check(src, CREER, false);
    }

    public static boolean peutSupprimer(class_2168 src) {
        // Hors joueur (console, blocs de commande) : niveau d'opérateur 4 requis.
        if (src.method_44023() == null) {
            return src.method_9259(4);
        }
        return Permissions.check(src, SUPPRIMER, false);
    }

    public static boolean peutRecharger(class_2168 src) {
        return Permissions.check(src, RECHARGER, 2);
    }
}
