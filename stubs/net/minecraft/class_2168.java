// Remplaçant de Minecraft : ServerCommandSource, qui lance une commande et reçoit ses réponses.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final class_3222 joueur;
    private final String nom;
    private final int niveau;
    private final Consumer<class_2561> sortie;

    public class_2168(class_3222 joueur, String nom, int niveau, Consumer<class_2561> sortie) {
        this.joueur = joueur;
        this.nom = nom;
        this.niveau = niveau;
        this.sortie = sortie;
    }

    /** getPlayer : null pour la console. */
    public class_3222 method_44023() {
        return joueur;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        // Minecraft throws its own translated requires-player error; this message belongs to the
        // stub.
        if (joueur == null) throw new CommandSyntaxException(() -> "Un joueur est requis pour lancer cette commande ici.");
        return joueur;
    }

    /** hasPermissionLevel */
    public boolean method_9259(int level) {
        return niveau >= level;
    }

    /** getName */
    public String method_9214() {
        return nom;
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; Minecraft would also relay the message to online operators.
        sortie.accept(feedback.get());
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        sortie.accept(message);
    }
}
