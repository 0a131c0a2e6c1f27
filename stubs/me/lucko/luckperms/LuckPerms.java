// Remplaçant de LuckPerms : la commande lp, réduite aux formes que joue le mod et à « permission set »
// dont l'administrateur se sert ; ses groupes et utilisateurs, gardés dans luckperms.json ; et les
// réponses aux vérifications de permissions des joueurs (fabric-permissions-api).
package me.lucko.luckperms;

import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

public final class LuckPerms {
    /** Un groupe ou un utilisateur. */
    private static final class Titulaire {
        String nomAffiche;
        String suffixe;
        int prioriteSuffixe;
        Set<String> parents = new TreeSet<>();
        Map<String, String> meta = new TreeMap<>();
        Map<String, Boolean> permissions = new TreeMap<>();
    }

    private static final class Etat {
        Map<String, Titulaire> groupes = new TreeMap<>();
        Map<String, Titulaire> utilisateurs = new TreeMap<>();
    }

    private static Etat etat = new Etat();

    private LuckPerms() {
    }

    public static void charger(MinecraftServer server, Path fichier) {
        etat = MinecraftServer.lireJson(fichier, TypeToken.get(Etat.class), Etat::new);
        Permissions.fournisseur = LuckPerms::verifier;
        // Only sources of permission level 4 may run lp here, and the rest of the line is one
        // greedy argument matched by regular expressions, so nothing past lp is offered as a
        // completion, unlike LuckPerms, whose subcommands complete.
        server.method_3734().dispatcher.register(class_2170.method_9247("lp").requires(s -> s.method_9259(4))
                .then(class_2170.method_9244("arguments", StringArgumentType.greedyString()).executes(c -> {
                    String reponse = executer(server, StringArgumentType.getString(c, "arguments").strip());
                    MinecraftServer.ecrireJson(fichier, etat);
                    c.getSource().method_9226(() -> class_2561.method_43470(reponse), false);
                    return 1;
                })));
    }

    private static String executer(MinecraftServer server, String ligne) throws CommandSyntaxException {
        Matcher m;
        if ((m = forme("creategroup (\\S+)", ligne)) != null) {
            // Group names are kept exactly as typed, so case matters here; LuckPerms stores group
            // names in lower case.
            if (etat.groupes.putIfAbsent(m.group(1), new Titulaire()) != null) {
                throw erreur("Le groupe " + m.group(1) + " existe déjà.");
            }
            return "Groupe " + m.group(1) + " créé.";
        }
        if ((m = forme("deletegroup (\\S+)", ligne)) != null) {
            String groupe = m.group(1);
            groupe(groupe);
            etat.groupes.remove(groupe);
            etat.utilisateurs.values().forEach(u -> u.parents.remove(groupe));
            return "Groupe " + groupe + " supprimé.";
        }
        if ((m = forme("group (\\S+) setdisplayname (.+)", ligne)) != null) {
            groupe(m.group(1)).nomAffiche = texte(m.group(2));
            return "Nom affiché de " + m.group(1) + " : " + texte(m.group(2));
        }
        if ((m = forme("group (\\S+) meta setsuffix (\\d+) (.+)", ligne)) != null) {
            Titulaire groupe = groupe(m.group(1));
            groupe.prioriteSuffixe = Integer.parseInt(m.group(2));
            groupe.suffixe = texte(m.group(3));
            return "Suffixe de " + m.group(1) + " : " + groupe.suffixe + " (priorité " + m.group(2) + ")";
        }
        if ((m = forme("(user|group) (\\S+) meta set (\\S+) (.+)", ligne)) != null) {
            titulaire(server, m.group(1), m.group(2)).meta.put(m.group(3), texte(m.group(4)));
            return "Meta " + m.group(3) + " de " + m.group(2) + " : " + texte(m.group(4));
        }
        if ((m = forme("user (\\S+) meta unset (\\S+)", ligne)) != null) {
            utilisateur(server, m.group(1)).meta.remove(m.group(2));
            return "Meta " + m.group(2) + " de " + m.group(1) + " retirée.";
        }
        if ((m = forme("(user|group) (\\S+) permission set (\\S+)(?: (true|false))?", ligne)) != null) {
            boolean valeur = m.group(4) == null || Boolean.parseBoolean(m.group(4));
            titulaire(server, m.group(1), m.group(2)).permissions.put(m.group(3), valeur);
            return m.group(3) + " vaut " + valeur + " pour " + m.group(2) + ".";
        }
        if ((m = forme("user (\\S+) parent (add|remove) (\\S+)", ligne)) != null) {
            Titulaire utilisateur = utilisateur(server, m.group(1));
            groupe(m.group(3));
            if (m.group(2).equals("add")) utilisateur.parents.add(m.group(3)); else utilisateur.parents.remove(m.group(3));
            return m.group(1) + (m.group(2).equals("add") ? " hérite de " : " n'hérite plus de ") + m.group(3) + ".";
        }
        throw erreur("Commande inconnue : lp " + ligne);
    }

    private static Matcher forme(String regex, String ligne) {
        Matcher m = Pattern.compile(regex).matcher(ligne);
        return m.matches() ? m : null;
    }

    /** Une valeur entre guillemets garde ses espaces, sans les guillemets. */
    private static String texte(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static CommandSyntaxException erreur(String message) {
        return new CommandSyntaxException(() -> message);
    }

    private static Titulaire titulaire(MinecraftServer server, String genre, String nom) throws CommandSyntaxException {
        return genre.equals("user") ? utilisateur(server, nom) : groupe(nom);
    }

    private static Titulaire groupe(String nom) throws CommandSyntaxException {
        Titulaire groupe = etat.groupes.get(nom);
        if (groupe == null) throw erreur("Le groupe " + nom + " n'existe pas.");
        return groupe;
    }

    /** Un utilisateur, par UUID ou par le nom d'un joueur connu du serveur. */
    private static Titulaire utilisateur(MinecraftServer server, String nom) throws CommandSyntaxException {
        UUID id;
        try {
            id = UUID.fromString(nom);
        } catch (IllegalArgumentException e) {
            id = server.method_3793().parNom(nom).orElseThrow(() -> erreur("Joueur inconnu : " + nom)).getId();
        }
        return etat.utilisateurs.computeIfAbsent(id.toString(), k -> new Titulaire());
    }

    /** Un nœud posé sur le joueur, sinon sur un groupe dont il hérite ; group.X s'il hérite de X. */
    private static Boolean verifier(UUID joueur, String permission) {
        // Only the user's own nodes and its direct groups are read, first group found in
        // alphabetical order winning; there is no implicit default group, no group-to-group
        // inheritance, no wildcard nodes, contexts or weights as in LuckPerms.
        Titulaire utilisateur = etat.utilisateurs.get(joueur.toString());
        if (utilisateur == null) return null;
        Boolean valeur = utilisateur.permissions.get(permission);
        for (String parent : utilisateur.parents) {
            if (valeur == null && etat.groupes.containsKey(parent)) valeur = etat.groupes.get(parent).permissions.get(permission);
        }
        if (valeur == null && permission.startsWith("group.") && utilisateur.parents.contains(permission.substring(6))) {
            valeur = true;
        }
        return valeur;
    }
}
