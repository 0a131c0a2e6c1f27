package com.norralor.villes;

import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.Locale;
import java.util.UUID;

/**
 * Une ville. Un nom, une équipe FTB, un centre.
 *
 * FTB Teams gère les adhésions et les rangs ; nous ne gardons que le reste : le nom, le chef,
 * le fondateur, la date, le centre et le groupe LuckPerms.
 */
public class Ville {
    /** Nom tel que le joueur l'a écrit ! */
    public String nom;
    /** UUID de l'équipe FTB Teams, qui fait le travail derrière la ville. */
    public UUID equipe;
    public UUID chef;
    public UUID fondateur;
    /** Figé à la création de la ville. */
    public long fondeeLe;

    /**
     * Dimension du centre, sous la forme "minecraft:the_nether".
     * Absente si la ville n'a pas de centre.
     */
    public String dimension;
    public int x;
    public int y;
    public int z;
    /**
     * Set only when a dimension is stored. While it is false, x, y, z and dimension carry no
     * meaning.
     */
    public boolean aUnCentre;

    /** Groupe LuckPerms de la ville, tout en minuscules. Peut être null. */
    public String groupe;

    public Ville(String nom) {
        this.nom = nom;
    }

    /**
     * Nom du groupe LuckPerms d'une ville : préfixe, puis minuscules, chiffres et tirets.
     * Le vrai nom va dans le displayname.
     */
    public static String groupePour(String prefixe, String nom) {
        // On retire les accents : un groupe en é ne roule pas partout.
        String s = Normalizer.normalize(nom, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // E.g. prefix "ville-" with "Château d'Or" gives "ville-chateau-d-or".
        s = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
        // A name with no letter or digit left, such as "!!!", becomes sans-nom, so the group is
        // never just the prefix.
        if (s.isEmpty()) s = "sans-nom";
        String g = prefixe + s;
        // Coupé à 36 caractères, sans tiret final.
        return g.length() > 36 ? g.substring(0, 36).replaceAll("-+$", "") : g;
    }

    public boolean aUneEquipe() {
        return equipe != null;
    }

    /** Clé de recherche : on accepte de retaper le nom dans une autre casse que prévu. */
    public String cle() {
        return cle(nom);
    }

    public static String cle(String nom) {
        // E.g. "  Port   Royal " gives "port royal". Accents are kept, unlike in groupePour, and a
        // null name gives the empty key.
        return nom == null ? "" : nom.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("nom", nom);
        if (equipe != null) o.addProperty("equipe", equipe.toString());
        if (chef != null) o.addProperty("chef", chef.toString());
        if (fondateur != null) o.addProperty("fondateur", fondateur.toString());
        o.addProperty("fondeeLe", fondeeLe);
        if (groupe != null) o.addProperty("groupe", groupe);
        // Coordinates are written only for a city with a centre. fromJson restores aUnCentre from
        // the dimension key.
        if (aUnCentre) {
            o.addProperty("dimension", dimension);
            o.addProperty("x", x);
            o.addProperty("y", y);
            o.addProperty("z", z);
        }
        return o;
    }

    public static Ville fromJson(JsonObject o) {
        // nom is the only key that must be present.
        Ville v = new Ville(o.get("nom").getAsString());
        if (o.has("equipe")) v.equipe = UUID.fromString(o.get("equipe").getAsString());
        if (o.has("chef")) v.chef = UUID.fromString(o.get("chef").getAsString());
        if (o.has("fondateur")) v.fondateur = UUID.fromString(o.get("fondateur").getAsString());
        if (o.has("fondeeLe")) v.fondeeLe = o.get("fondeeLe").getAsLong();
        if (o.has("groupe")) v.groupe = o.get("groupe").getAsString();
        if (o.has("dimension")) {
            v.dimension = o.get("dimension").getAsString();
            // When dimension is present, x, y and z must be present too.
            v.x = o.get("x").getAsInt();
            v.y = o.get("y").getAsInt();
            v.z = o.get("z").getAsInt();
            v.aUnCentre = true;
        }
        return v;
    }
}
