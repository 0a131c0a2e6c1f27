package com.norralor.villes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persistance des villes, dans {@code <monde>/dynasty_villes/villes.json}. */
public class VilleStore {

    private static final Logger LOGGER = LoggerFactory.getLogger("DynastyVilles/Store");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Keyed by Ville.cle and kept in insertion order, which is the order written to the file and
     * returned by all() and noms().
     */
    private final Map<String, Ville> villes = new LinkedHashMap<>();

    /** Joueurs promus colons. */
    final Set<UUID> promusColon = new HashSet<>();

    /** La ville affichée dans le nom, choisie par joueur. */
    final Map<UUID, String> villeAffichee = new HashMap<>();

    /** Groupes LuckPerms donnés, par joueur. */
    final Map<UUID, Set<String>> groupesDonnes = new HashMap<>();

    /** Vrai une fois les villes initiales créées : elles ne le sont qu'une fois,
     *  une ville supprimée ne revient donc pas au redémarrage. */
    boolean initialisee = false;

    private Path file;

    public void load(Path worldDir) {
        // All state is reset first, so loading another world starts clean. The path is set before
        // the existence check, so a later save creates the file.
        villes.clear();
        promusColon.clear();
        villeAffichee.clear();
        groupesDonnes.clear();
        initialisee = false;
        file = worldDir.resolve("dynasty_villes").resolve("villes.json");
        // Without a file, initialisee stays false and the initial cities get created.
        if (!Files.exists(file)) return;

        boolean illisible = false;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            // A missing flag reads as false.
            initialisee = root.has("initialisee") && root.get("initialisee").getAsBoolean();
            if (root.has("villes")) {
                for (JsonElement el : root.getAsJsonArray("villes")) {
                    // A bad city entry is skipped on its own. Any other error stops the rest of
                    // the read, keeping only what was read so far.
                    try {
                        Ville v = Ville.fromJson(el.getAsJsonObject());
                        villes.put(v.cle(), v);
                    } catch (Exception e) {
                        LOGGER.warn("Ville illisible ignorée : {}", el);
                        illisible = true;
                    }
                }
            }
            if (root.has("promusColon")) {
                for (JsonElement el : root.getAsJsonArray("promusColon")) {
                    promusColon.add(UUID.fromString(el.getAsString()));
                }
            }
            if (root.has("villeAffichee")) {
                for (var e : root.getAsJsonObject("villeAffichee").entrySet()) {
                    villeAffichee.put(UUID.fromString(e.getKey()), e.getValue().getAsString());
                }
            }
            if (root.has("groupesDonnes")) {
                for (var e : root.getAsJsonObject("groupesDonnes").entrySet()) {
                    // Group sets are sorted, and empty ones are dropped on load as on save.
                    Set<String> set = new TreeSet<>();
                    for (JsonElement g : e.getValue().getAsJsonArray()) set.add(g.getAsString());
                    if (!set.isEmpty()) groupesDonnes.put(UUID.fromString(e.getKey()), set);
                }
            }
            LOGGER.info("[Dynasty Villes] {} ville(s) chargée(s).", villes.size());
        } catch (Exception e) {
            LOGGER.error("[Dynasty Villes] Lecture de {} impossible", file, e);
            illisible = true;
        }
        // La prochaine sauvegarde écrase le fichier : on garde une copie de ce qui n'a pu être lu.
        if (illisible) {
            // The name carries a timestamp. Files.copy without REPLACE_EXISTING fails if that name
            // already exists, and the failure is only logged.
            Path copie = file.resolveSibling("villes.json.illisible-" + System.currentTimeMillis());
            try {
                Files.copy(file, copie);
                LOGGER.warn("[Dynasty Villes] Copie de {} gardée : {}", file, copie);
            } catch (Exception e) {
                LOGGER.error("[Dynasty Villes] Copie de {} impossible", file, e);
            }
        }
    }

    public void save() {
        // Before load there is no target path, so saving does nothing.
        if (file == null) return;
        try {
            JsonObject root = new JsonObject();
            root.addProperty("initialisee", initialisee);
            JsonArray arr = new JsonArray();
            for (Ville v : villes.values()) arr.add(v.toJson());
            root.add("villes", arr);
            JsonArray promus = new JsonArray();
            for (UUID u : promusColon) promus.add(u.toString());
            root.add("promusColon", promus);
            JsonObject affichee = new JsonObject();
            for (var e : villeAffichee.entrySet()) affichee.addProperty(e.getKey().toString(), e.getValue());
            root.add("villeAffichee", affichee);
            JsonObject groupes = new JsonObject();
            for (var e : groupesDonnes.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                JsonArray listeGroupes = new JsonArray();
                for (String g : e.getValue()) listeGroupes.add(g);
                groupes.add(e.getKey().toString(), listeGroupes);
            }
            root.add("groupesDonnes", groupes);

            Files.createDirectories(file.getParent());
            // Written to a temporary file and then moved atomically over the old one, so a crash
            // mid-write leaves the previous file intact. If the move cannot be atomic, the
            // exception is logged and the old file stays.
            Path tmp = file.resolveSibling("villes.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            LOGGER.error("[Dynasty Villes] Sauvegarde de {} impossible", file, e);
        }
    }

    public Optional<Ville> get(String nom) {
        return Optional.ofNullable(villes.get(Ville.cle(nom)));
    }

    /**
     * Linear scan. A null team never matches, and the first city with that team wins.
     */
    public Optional<Ville> parEquipe(UUID equipe) {
        if (equipe == null) return Optional.empty();
        for (Ville v : villes.values()) {
            if (equipe.equals(v.equipe)) return Optional.of(v);
        }
        return Optional.empty();
    }

    /**
     * A city with the same key replaces the stored one.
     */
    public void put(Ville v) { villes.put(v.cle(), v); }

    public void remove(Ville v) { villes.remove(v.cle()); }

    /**
     * Live view of the map, so later changes to the store show through it.
     */
    public Collection<Ville> all() { return villes.values(); }

    /** Noms des villes. */
    public List<String> noms() {
        List<String> out = new ArrayList<>();
        for (Ville v : villes.values()) out.add(v.nom);
        return out;
    }
}
