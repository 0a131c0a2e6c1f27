/*
 * Holds the mod's settings as public fields with defaults, read from and written back to
 * config/dynasty_villes/config.json with Gson. load replaces the static current instance only
 * after a successful parse and sanitize, then rewrites the file so that missing keys appear with
 * their values. get returns whichever instance is current at the time, so a reference kept across
 * a reload points to the old settings.
 */
package com.norralor.villes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration de Dynasty Villes — {@code config/dynasty_villes/config.json}.
 */
public class VilleConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("DynastyVilles/Config");
    /**
     * Pretty printing keeps the file readable by hand, and disabling HTML escaping leaves
     * characters such as = or & as typed instead of writing them as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public List<String> villesInitiales = new ArrayList<>(List.of("MoonSisters Coven"));

    public String capitale = "MoonSisters Coven";

    public String groupeColon = "colon";

    public String groupeProtege = "habitant";

    public String metaVille = "ville";

    public String prefixeGroupeVille = "ville-";
    public String suffixeGroupeVille = "";
    public int prioriteSuffixeVille = 5;
    public String groupeChef = "chef-de-ville";
    public String groupeOfficier = "officier-de-ville";

    public String descriptionEquipe = "Ville de Dynasty Craft";

    public int longueurNomMin = 3;
    public int longueurNomMax = 32;

    /** Fenêtre de confirmation de /city delete. */
    public int delaiConfirmationSecondes = 60;

    public int synchroSecondes = 10;

    /** Format du repère JourneyMap du centre de la ville. */
    public String formatRepereJourneyMap = "[name:\"{ville}\", x:{x}, y:{y}, z:{z}, dim:{dim}]";

    /**
     * Starts with the defaults so get() works before the first load; load swaps in a whole new
     * instance.
     */
    private static VilleConfig current = new VilleConfig();

    public static VilleConfig get() {
        return current;
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("dynasty_villes").resolve("config.json");
    }

    /** Charge la configuration puis réécrit le fichier complété ; en cas d'erreur l'ancienne reste active. */
    public static void load() {
        Path file = path();
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // Gson creates the object through the no-arg constructor, so keys absent from
                    // the file keep their field defaults; an empty file yields null and leaves
                    // current as it was.
                    VilleConfig fromDisk = GSON.fromJson(reader, VilleConfig.class);
                    if (fromDisk != null) {
                        current = fromDisk.sanitized();
                    }
                }
            } else {
                current = new VilleConfig();
            }
            // The file is rewritten even after a successful read, adding new keys and the
            // sanitized values; if this write fails, the catch logs it, but current has already
            // been replaced.
            save(file, current);
            LOGGER.info("[Dynasty Villes] Configuration chargée.");
        } catch (Exception e) {
            LOGGER.error("[Dynasty Villes] config.json illisible : l'ancienne configuration reste active.", e);
        }
    }

    /**
     * Null text fields become their default or an empty string, group names outside [a-z0-9_-] are
     * reset, and numbers are clamped. For example, min 2 and max 80 become 3 and 50, while min 40
     * and max 20 become 40 and 40; the delete window is at least 10 s and the sync period at least
     * 2 s.
     */
    private VilleConfig sanitized() {
        if (villesInitiales == null) villesInitiales = new ArrayList<>();
        if (capitale == null) capitale = "";
        if (groupeColon == null || groupeColon.isBlank()) groupeColon = "colon";
        if (groupeProtege == null) groupeProtege = "";
        if (metaVille == null || metaVille.isBlank()) metaVille = "ville";
        if (descriptionEquipe == null) descriptionEquipe = "";
        if (prefixeGroupeVille == null || !prefixeGroupeVille.matches("[a-z0-9_-]*")) prefixeGroupeVille = "ville-";
        if (suffixeGroupeVille == null) suffixeGroupeVille = "";
        if (groupeChef == null || !groupeChef.matches("[a-z0-9_-]*")) groupeChef = "chef-de-ville";
        if (groupeOfficier == null || !groupeOfficier.matches("[a-z0-9_-]*")) groupeOfficier = "officier-de-ville";
        if (formatRepereJourneyMap == null || formatRepereJourneyMap.isBlank()) {
            formatRepereJourneyMap = new VilleConfig().formatRepereJourneyMap;
        }
        longueurNomMin = Math.max(3, longueurNomMin);
        longueurNomMax = Math.max(longueurNomMin, Math.min(50, longueurNomMax));
        delaiConfirmationSecondes = Math.max(10, delaiConfirmationSecondes);
        synchroSecondes = Math.max(2, synchroSecondes);
        return this;
    }

    private static void save(Path file, VilleConfig config) throws Exception {
        // Creates the dynasty_villes folder if needed, then rewrites the whole file in UTF-8.
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }
}
