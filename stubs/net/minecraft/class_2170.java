// Remplaçant de Minecraft : CommandManager, qui tient le dispatcher Brigadier du serveur.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.slf4j.LoggerFactory;

public class class_2170 {
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** executeWithPrefix : retire le '/' de tête ; un échec part en erreur vers la source, sans jamais lever. */
    public int method_44252(class_2168 source, String command) {
        String ligne = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(ligne, source);
        } catch (CommandSyntaxException e) {
            // Only the message is sent; Minecraft also shows the input up to the failing position.
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("Minecraft").error("Commande en échec : {}", ligne, e);
            source.method_9213(class_2561.method_43470("Erreur inattendue pendant la commande."));
        }
        return 0;
    }

    /** RegistrationEnvironment */
    public enum class_5364 {
        /**
         * Minecraft also defines ALL and INTEGRATED; only DEDICATED exists here.
         */
        DEDICATED
    }
}
