/*
 * Reaches FTB Teams only through reflection, so the mod loads without it on the classpath. init
 * resolves one static API accessor and a dozen methods on the API interface, TeamManager and Team
 * into shared static handles, and sets a ready flag only if every lookup succeeds. Read helpers
 * either log and return an empty Optional, or throw IllegalStateException through call. Write
 * helpers first look for a matching method on the team's runtime class and fall back to ftbteams
 * console commands through Console.run when none is found or the call fails.
 */
package com.norralor.villes;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pont vers FTB Teams, chargé par réflexion.
 */
public final class FtbBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("DynastyVilles/FTBTeams");

    /**
     * Static handles filled by init; one left null after a failed init makes invoke throw, which
     * each caller's catch then handles.
     */
    private static Method api, isManagerLoaded, getManager,
            getTeamForPlayerID, getTeamByID, createPartyTeam,
            teamGetId, teamIsParty, teamGetMembers,
            teamGetOwner, teamGetShortName, teamIsValid, teamGetRank;

    /**
     * Stays false unless init reached its end, so a partial set of handles never counts as
     * connected.
     */
    private static boolean ready = false;

    private FtbBridge() {
    }

    /** À appeler une fois, au démarrage du serveur. */
    public static void init() {
        // Catching Throwable also covers ClassNotFoundException, NoSuchMethodException and linkage
        // errors, so a missing or mismatched FTB Teams only logs an error.
        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
            // The '$' binary name loads the interface nested inside FTBTeamsAPI.
            Class<?> apiInterface = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI$API");
            Class<?> manager = Class.forName("dev.ftb.mods.ftbteams.api.TeamManager");
            Class<?> team = Class.forName("dev.ftb.mods.ftbteams.api.Team");

            // Looked up by exact no-argument signature; later invoked with a null target, so it
            // must be static.
            api = apiClass.getMethod("api");
            isManagerLoaded = method(apiInterface, "isManagerLoaded", 0);
            getManager = method(apiInterface, "getManager", 0);
            getTeamForPlayerID = method(manager, "getTeamForPlayerID", 1);
            getTeamByID = method(manager, "getTeamByID", 1);
            // The count is 4 because createParty passes owner, name, description and null.
            createPartyTeam = method(manager, "createPartyTeam", 4);
            teamGetId = method(team, "getId", 0);
            teamIsParty = method(team, "isPartyTeam", 0);
            teamGetMembers = method(team, "getMembers", 0);
            teamGetOwner = method(team, "getOwner", 0);
            teamGetShortName = method(team, "getShortName", 0);
            teamIsValid = method(team, "isValid", 0);
            teamGetRank = method(team, "getRankForPlayer", 1);

            ready = true;
            LOGGER.info("[Dynasty Villes] Connecté à FTB Teams.");
        } catch (Throwable t) {
            ready = false;
            LOGGER.error("[Dynasty Villes] FTB Teams introuvable ou incompatible : les villes ne pourront pas fonctionner.", t);
        }
    }

    /**
     * Returns the first public method, inherited ones included, whose name and parameter count
     * match; parameter types are not checked, and getMethods gives no guaranteed order among
     * overloads of equal arity.
     */
    private static Method method(Class<?> c, String name, int params) throws NoSuchMethodException {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == params) {
                return m;
            }
        }
        throw new NoSuchMethodException(c.getName() + "#" + name + "(" + params + " paramètres)");
    }

    /**
     * Unlike OpacBridge.isReady, this also asks FTB Teams at call time whether its manager is
     * loaded; any reflection failure, including a null result unboxed at the cast, gives false.
     */
    public static boolean isReady() {
        if (!ready) return false;
        try {
            Object a = api.invoke(null);
            return a != null && (boolean) isManagerLoaded.invoke(a);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Looked up again on every call; exceptions propagate to the callers' own catch blocks.
     */
    private static Object manager() throws Exception {
        return getManager.invoke(api.invoke(null));
    }

    // ---- lecture ----

    public static Optional<Object> teamOf(UUID player) {
        // Unchecked cast: the result is assumed to be an Optional; no validity filter is applied
        // here, unlike teamById.
        try {
            return (Optional<Object>) getTeamForPlayerID.invoke(manager(), player);
        } catch (Throwable t) {
            LOGGER.warn("FTB Teams : lecture de l'équipe de {} impossible", player, t);
            return Optional.empty();
        }
    }

    public static Optional<Object> teamById(UUID id) {
        if (id == null) return Optional.empty();
        try {
            // filter runs inside the try, so an exception from isValid is also logged and turned
            // into empty.
            Optional<Object> t = (Optional<Object>) getTeamByID.invoke(manager(), id);
            // Une équipe disparue peut encore répondre : elle est « invalide » plutôt qu'absente.
            return t.filter(FtbBridge::isValid);
        } catch (Throwable t) {
            LOGGER.warn("FTB Teams : lecture de l'équipe {} impossible", id, t);
            return Optional.empty();
        }
    }

    /** L'équipe du joueur, si c'est un party. */
    public static Optional<Object> partyOf(UUID player) {
        return teamOf(player).filter(FtbBridge::isParty);
    }

    public static UUID id(Object team) {
        return (UUID) call(teamGetId, team);
    }

    public static boolean isParty(Object team) {
        Object r = call(teamIsParty, team);
        // Only an actual Boolean true counts; null or any other type gives false.
        return r instanceof Boolean b && b;
    }

    public static boolean isValid(Object team) {
        Object r = call(teamIsValid, team);
        // Only an explicit Boolean false rejects the team; null or a non-Boolean result counts as
        // valid.
        return !(r instanceof Boolean b) || b;
    }

    public static Set<UUID> members(Object team) {
        Object r = call(teamGetMembers, team);
        // The set is cast unchecked, not copied; a non-Set result gives an empty set.
        return r instanceof Set<?> s ? (Set<UUID>) s : Collections.emptySet();
    }

    public static UUID owner(Object team) {
        return (UUID) call(teamGetOwner, team);
    }

    /**
     * An enum rank gives its name, for example "OWNER" or "OFFICER", which LuckPermsSync.sync
     * compares against; null gives the string "null", and any failure gives "MEMBER".
     */
    public static String rank(Object team, UUID player) {
        try {
            Object r = teamGetRank.invoke(team, player);
            return r instanceof Enum<?> e ? e.name() : String.valueOf(r);
        } catch (Throwable t) {
            return "MEMBER";
        }
    }

    public static String shortName(Object team) {
        return (String) call(teamGetShortName, team);
    }

    /**
     * Turns any reflection or target failure into an unchecked IllegalStateException, so id,
     * owner, shortName, isParty, isValid and members all throw rather than return a default.
     */
    private static Object call(Method m, Object team) {
        try {
            return m.invoke(team);
        } catch (Throwable t) {
            throw new IllegalStateException("FTB Teams : appel " + m.getName() + " impossible", t);
        }
    }

    // ---- écriture ----

    /** Crée un party via FTB Teams, au nom du joueur donné. */
    public static Object createParty(class_3222 owner, String name, String description) {
        try {
            return createPartyTeam.invoke(manager(), owner, name, description, null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof CommandSyntaxException cse) {
                throw new IllegalStateException("FTB Teams a refusé : " + cse.getRawMessage().getString(), cse);
            }
            throw new IllegalStateException("FTB Teams a refusé la création de l'équipe.", cause);
        } catch (Exception e) {
            throw new IllegalStateException("FTB Teams indisponible.", e);
        }
    }

    /** Ajoute un membre. Passe par l'API si elle expose un join public, sinon par la console. */
    public static String addMember(MinecraftServer server, Object team, class_3222 player) {
        // The loop does not break, so if several join(1) overloads accept the player, the last one
        // listed wins.
        Method join = null;
        for (Method m : team.getClass().getMethods()) {
            if (m.getName().equals("join") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(player)) {
                join = m;
            }
        }
        if (join != null) {
            try {
                join.invoke(team, player);
                // A null return means success; a non-null string is the reason for refusal.
                return null;
            } catch (InvocationTargetException e) {
                return raison(e.getCause());
            } catch (Throwable t) {
                // Appel impossible : on retombe sur la console plutôt que d'échouer.
                LOGGER.warn("FTB Teams : join() impossible, essai avec /ftbteams force-add", t);
            }
        }
        // Reached when no join matches or invoking it fails for a reason other than the target
        // throwing; it returns null because Console.run only logs failures, and shortName can
        // still throw.
        Console.run(server, "ftbteams force-add " + shortName(team) + " " + player.method_7334().getName());
        return null;
    }

    /** Retire un membre (team.kick). */
    public static void removeMember(MinecraftServer server, Object team, class_3222 player) {
        // The same object Console.run passes as command source; kick is matched on its first
        // parameter accepting it.
        Object console = server.method_3739();
        for (Method m : team.getClass().getMethods()) {
            if (m.getName().equals("kick") && m.getParameterCount() == 2
                    && m.getParameterTypes()[0].isInstance(console)
                    && Collection.class.isAssignableFrom(m.getParameterTypes()[1])) {
                try {
                    // The collection holds the player's method_7334 value, the same one whose
                    // getName() feeds the console fallback.
                    m.invoke(team, console, List.of(player.method_7334()));
                    return;
                } catch (Throwable t) {
                    // A failed candidate does not end the scan: other matching kick methods are
                    // tried before the console fallback.
                    LOGGER.warn("FTB Teams : kick() impossible, essai avec /ftbteams force-remove", t);
                }
            }
        }
        Console.run(server, "ftbteams force-remove " + shortName(team)
                + " " + player.method_7334().getName());
    }

    /**
     * Example: a CommandSyntaxException gives its raw message text; an IllegalArgumentException
     * gives "IllegalArgumentException"; null gives "erreur inconnue".
     */
    private static String raison(Throwable cause) {
        if (cause instanceof CommandSyntaxException cse) {
            return cse.getRawMessage().getString();
        }
        return cause == null ? "erreur inconnue" : cause.getClass().getSimpleName();
    }

    /**
     * Fait quitter son équipe au joueur en jouant /ftbteams party leave depuis sa propre source.
     */
    public static void leaveAsPlayer(MinecraftServer server, class_3222 player) {
        try {
            // Unlike Console.run, this is not logged beforehand and runs with the player's own
            // method_5671 source instead of the server's.
            server.method_3734().method_44252(player.method_5671(), "ftbteams party leave");
        } catch (Exception e) {
            LOGGER.warn("FTB Teams : /ftbteams party leave a échoué pour {}",
                    player.method_7334().getName(), e);
        }
    }

    /** Dissout l'équipe (team.forceDisband). */
    public static void forceDisband(MinecraftServer server, Object team) {
        // Same pattern as removeMember: the first matching forceDisband that succeeds returns, and
        // every failure is logged before the console fallback.
        Object console = server.method_3739();
        for (Method m : team.getClass().getMethods()) {
            if (m.getName().equals("forceDisband") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(console)) {
                try {
                    m.invoke(team, console);
                    return;
                } catch (Throwable t) {
                    LOGGER.warn("FTB Teams : forceDisband() impossible, essai avec /ftbteams force-disband", t);
                }
            }
        }
        Console.run(server, "ftbteams force-disband " + shortName(team));
    }
}
