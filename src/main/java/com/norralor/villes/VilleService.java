/*
 * Manages towns, each tied to an FTB Teams party, and keeps players' LuckPerms groups in step with
 * that membership. The store holds the towns and is saved after each change; the party is looked
 * up by its id on each query rather than kept in the town. Founding, joining and leaving go
 * through the party first and then resync the player's groups. The server tick drives a per-player
 * countdown after login and a periodic full sweep, which also picks up party owner transfers and
 * disbanded parties. `start` must run before any other call, because most methods use the server
 * it stores.
 */
package com.norralor.villes;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Villes et leurs habitants.
 *
 * <p>Une ville est liée à une <b>équipe FTB Teams</b>. Qui est dans l'équipe
 * est habitant ; le chef de l'équipe est le chef de la ville.</p>
 */
public class VilleService {

    // ---------------------------------------------------------------------
    // Exceptions (messages destinés aux joueurs)
    // ---------------------------------------------------------------------

    public static class VilleException extends RuntimeException {
        /**
         * Carries a message that is shown to the player as is, so every message thrown here is
         * written for players, not for logs.
         */
        public VilleException(String message) {
            super(message);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("DynastyVilles");

    /**
     * The first character must be a letter or digit, and the rest may also be spaces, apostrophes
     * or hyphens; "-Nord" is rejected, "Saint-Ours" passes.
     */
    private static final Pattern NOM_VALIDE = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N} '\\-]*");
    private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Formats only the day, using the zone that `dateFondation` supplies.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * A pending deletion: the town key, who asked (null for a source with no player), and the
     * expiry time in epoch milliseconds.
     */
    private record Suppression(String cleVille, UUID demandeur, long expire) {}

    // ---------------------------------------------------------------------
    // État
    // ---------------------------------------------------------------------

    private final VilleStore store = new VilleStore();
    private final LuckPermsSync luckPerms = new LuckPermsSync(store);
    /**
     * Pending deletions keyed by their six-character code; they exist only in memory and are lost
     * on restart.
     */
    private final Map<String, Suppression> suppressions = new HashMap<>();
    /**
     * Per-player countdown of ticks until the first sync after login; an entry is removed when it
     * fires.
     */
    private final Map<UUID, Integer> synchrosEnAttente = new HashMap<>();
    private MinecraftServer server;
    /**
     * Counts `tick` calls since the last full sweep.
     */
    private int ticks = 0;

    public VilleStore store() { return store; }

    // ---------------------------------------------------------------------
    // Cycle de vie
    // ---------------------------------------------------------------------

    public void start(MinecraftServer server, Path worldDir) {
        // Must be set before the store is used, because the LuckPerms calls below and most later
        // methods read it.
        this.server = server;
        store.load(worldDir);

        // The flag is saved with the store, so the configured initial towns are created only once
        // per world. Blank names and names that already exist are skipped. Their names are
        // normalised but never run through `valideNom`.
        if (!store.initialisee) {
            for (String nom : VilleConfig.get().villesInitiales) {
                if (nom == null || nom.isBlank() || store.get(nom).isPresent()) continue;
                store.put(new Ville(nom.trim().replaceAll("\\s+", " ")));
                LOGGER.info("[Dynasty Villes] Ville initiale créée : {}", nom);
            }
            store.initialisee = true;
        }

        // Migration : une ville peut n'avoir pas encore son groupe LuckPerms.
        for (Ville v : store.all()) {
            // Backfills a group for towns saved without one. This happens before the save so the
            // new names are persisted.
            if (v.groupe == null || v.groupe.isBlank()) {
                v.groupe = groupeLibre(v.nom);
            }
        }
        store.save();

        // Shared groups are created first. A town group is created only for towns that currently
        // have a party; the others get theirs when founded.
        luckPerms.creerGroupesCommuns(server);
        for (Ville v : store.all()) {
            if (v.aUneEquipe()) luckPerms.creerGroupeVille(server, v);
        }
    }

    /** Groupe LuckPerms d'une ville, unique parmi les villes : un suffixe
     *  numéroté est ajouté si le nom de base est déjà pris. */
    private String groupeLibre(String nom) {
        // Worked example: if base B is already used by another town, the loop tries B-2, then B-3,
        // and returns the first one free. Only stored town groups are checked, not groups that
        // exist only in LuckPerms.
        String base = Ville.groupePour(VilleConfig.get().prefixeGroupeVille, nom);
        String g = base;
        int n = 2;
        while (groupePris(g)) g = base + "-" + (n++);
        return g;
    }

    private boolean groupePris(String g) {
        for (Ville v : store.all()) {
            if (g.equals(v.groupe)) return true;
        }
        return false;
    }

    public void stop() {
        // Saves before clearing the server, so nothing that changed in the store is lost.
        store.save();
        server = null;
    }

    public void tick() {
        // While FTB Teams is not ready, both countdowns are frozen rather than skipped, so pending
        // syncs still fire once it loads.
        if (server == null || !FtbBridge.isReady()) return;
        if (!synchrosEnAttente.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = synchrosEnAttente.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                // A value of 60 set by `onJoin` is decremented on 59 calls and fires on the 60th.
                // The iterator's own `remove` is used because the map is changed while it is being
                // walked.
                if (e.getValue() <= 1) {
                    it.remove();
                    class_3222 p = server.method_3760().method_14602(e.getKey());
                    if (p != null) syncJoueur(p);
                } else {
                    e.setValue(e.getValue() - 1);
                }
            }
        }
        // The sweep runs once per `synchroSecondes` times 20 calls, for example 600 calls for a
        // setting of 30. A setting of 0 or less makes it run on every call.
        if (++ticks >= VilleConfig.get().synchroSecondes * 20) {
            ticks = 0;
            syncTous();
        }
    }

    public void onJoin(class_3222 player) {
        // Sync is delayed rather than done at once. Logging in again before it fires restarts the
        // countdown at 60.
        synchrosEnAttente.put(player.method_5667(), 60);
    }

    // ---------------------------------------------------------------------
    // Requêtes
    // ---------------------------------------------------------------------

    public Optional<Ville> ville(String nom) { return store.get(nom); }

    public Optional<Ville> villeDe(UUID player) {
        // A town is found only through the player's current party, so a town without a party has
        // no residents.
        return FtbBridge.partyOf(player).flatMap(team -> store.parEquipe(FtbBridge.id(team)));
    }

    /** Habitants : les membres de l'équipe FTB, chef compris. */
    public Set<UUID> habitants(Ville v) {
        // Empty when the town has no party or its party no longer exists.
        return FtbBridge.teamById(v.equipe).map(FtbBridge::members).orElse(Collections.emptySet());
    }

    public int territoire(Ville v) {
        return OpacBridge.claims(server, habitants(v));
    }

    /** Villes dans l'ordre d'affichage : la capitale d'abord, le reste par nom. */
    public List<Ville> villes() {
        // Sorts a copy, so the store's own collection keeps its order.
        List<Ville> out = new ArrayList<>(store.all());
        String capitale = Ville.cle(VilleConfig.get().capitale);
        out.sort((a, b) -> {
            boolean ca = a.cle().equals(capitale);
            boolean cb = b.cle().equals(capitale);
            if (ca != cb) return ca ? -1 : 1;
            return a.nom.compareToIgnoreCase(b.nom);
        });
        return out;
    }

    public boolean estCapitale(Ville v) {
        return v.cle().equals(Ville.cle(VilleConfig.get().capitale));
    }

    /** Nom d'un joueur, connecté ou non (joueur en ligne, puis cache des profils). */
    public String nomJoueur(UUID id) {
        if (id == null) return "—";
        class_3222 p = server.method_3760().method_14602(id);
        if (p != null) return p.method_7334().getName();
        if (server.method_3793() != null) {
            // An uncached id falls back to the first eight characters of the UUID, for example
            // "123e4567".
            return server.method_3793().method_14512(id)
                    .map(gp -> gp.getName())
                    .orElse(id.toString().substring(0, 8));
        }
        return id.toString().substring(0, 8);
    }

    public String dateFondation(Ville v) {
        // A zero or negative value means the town was never founded and shows as a dash.
        if (v.fondeeLe <= 0) return "—";
        return DATE.format(Instant.ofEpochMilli(v.fondeeLe)
                .atZone(ZoneId.systemDefault()));
    }

    // ---------------------------------------------------------------------
    // Fonder / rejoindre / quitter
    // ---------------------------------------------------------------------

    public Ville fonder(class_3222 fondateur, String nomBrut) {
        // Checked first, so no FTB lookup is attempted while the mod is unavailable.
        exigeFtb();
        String nom = valideNom(nomBrut);
        UUID id = fondateur.method_5667();

        Optional<Ville> existante = store.get(nom);
        // A town that exists but whose party is gone can be founded again. It keeps its record and
        // its group.
        if (existante.isPresent() && FtbBridge.teamById(existante.get().equipe).isPresent()) {
            throw new VilleException("La ville " + existante.get().nom + " existe déjà.");
        }

        // Le fondateur est-il déjà dans une équipe ?
        Optional<Object> party = FtbBridge.partyOf(id);
        Object equipe;
        if (party.isPresent()) {
            Optional<Ville> dejaVille = store.parEquipe(FtbBridge.id(party.get()));
            if (dejaVille.isPresent()) {
                throw new VilleException("Tu habites déjà " + dejaVille.get().nom
                        + ". Quitte-la d'abord avec /city leave.");
            }
            // Only a party owner can turn an existing party into a town; plain members must leave
            // it first.
            if (!id.equals(FtbBridge.owner(party.get()))) {
                throw new VilleException("Tu es membre d'une équipe FTB Teams : quitte-la d'abord (/ftbteams party leave).");
            }
            // Une équipe dont il est chef et qui ne porte pas encore de ville : on la reprend.
            equipe = party.get();
        } else {
            equipe = FtbBridge.createParty(fondateur, nom, VilleConfig.get().descriptionEquipe);
        }

        // Reuses the stored record when refounding, so its name's original spelling and its group
        // are kept.
        Ville v = existante.orElseGet(() -> new Ville(nom));
        if (v.groupe == null || v.groupe.isBlank()) v.groupe = groupeLibre(v.nom);
        v.equipe = FtbBridge.id(equipe);
        v.chef = id;
        v.fondateur = id;
        v.fondeeLe = System.currentTimeMillis();
        // Floor rather than a plain cast, so a position of -0.5 becomes block -1, not 0.
        v.dimension = fondateur.method_37908().method_27983().method_29177().toString();
        v.x = (int) Math.floor(fondateur.method_23317());
        v.y = (int) Math.floor(fondateur.method_23318());
        v.z = (int) Math.floor(fondateur.method_23321());
        v.aUnCentre = true;

        // The town is stored and saved before the group is created and the founder is synced,
        // because the sync finds the town through the store.
        store.put(v);
        store.save();
        luckPerms.creerGroupeVille(server, v);
        syncJoueur(fondateur);
        LOGGER.info("[Dynasty Villes] {} a fondé {}", fondateur.method_7334().getName(), v.nom);
        return v;
    }

    public Ville rejoindre(class_3222 joueur, String nom) {
        exigeFtb();
        Ville v = store.get(nom).orElseThrow(() -> new VilleException("Aucune ville ne s'appelle « " + nom.trim() + " »."));
        // A town whose party no longer exists cannot be joined until it is founded again.
        Object equipe = FtbBridge.teamById(v.equipe)
                .orElseThrow(() -> new VilleException(v.nom + " n'a pas encore d'habitants : "
                        + "elle attend qu'un Fondateur la fonde (/city create " + v.nom + ")."));

        UUID id = joueur.method_5667();
        Optional<Object> party = FtbBridge.partyOf(id);
        if (party.isPresent()) {
            if (FtbBridge.id(party.get()).equals(v.equipe)) {
                throw new VilleException("Tu habites déjà " + v.nom + ".");
            }
            Optional<Ville> autre = store.parEquipe(FtbBridge.id(party.get()));
            // Always throws. A player already in any party, whether it holds a town or not, must
            // leave it before joining.
            throw new VilleException(autre.isPresent()
                    ? "Tu habites déjà " + autre.get().nom + ". Quitte-la d'abord avec /city leave."
                    : "Tu es dans une autre équipe FTB Teams : quitte-la d'abord (/ftbteams party leave).");
        }

        // The returned text is used only to explain a failure. Success is judged by reading the
        // player's party again afterwards.
        String refus = FtbBridge.addMember(server, equipe, joueur);
        // On vérifie en direct que le joueur est bien entré dans l'équipe.
        if (!FtbBridge.partyOf(id).map(t -> FtbBridge.id(t).equals(v.equipe)).orElse(false)) {
            throw new VilleException("FTB Teams a refusé l'entrée dans " + v.nom
                    + (refus != null ? " : " + refus : "") + ". Préviens le staff.");
        }
        syncJoueur(joueur);
        return v;
    }

    public Ville quitter(class_3222 joueur) {
        exigeFtb();
        UUID id = joueur.method_5667();
        Ville v = villeDe(id).orElseThrow(() -> new VilleException("Tu n'habites aucune ville."));
        Object equipe = FtbBridge.teamById(v.equipe)
                .orElseThrow(() -> new VilleException("Équipe FTB introuvable."));

        // The owner may leave only as the last member. That disbands the party and clears its id
        // and owner, but keeps the town so it can be founded again.
        if (id.equals(FtbBridge.owner(equipe))) {
            if (FtbBridge.members(equipe).size() > 1) {
                throw new VilleException("Tu es chef de " + v.nom
                        + " : transmets d'abord la ville à un habitant (/ftbteams party transfer_ownership <joueur>).");
            }
            // Le dernier habitant referme la ville : l'équipe est dissoute de force.
            FtbBridge.forceDisband(server, equipe);
            v.equipe = null;
            v.chef = null;
            store.save();
        } else {
            // For a plain member, a normal leave is tried first, and forced removal is used only
            // if the player is still in the party.
            FtbBridge.leaveAsPlayer(server, joueur);
            // Si le joueur est encore dans l'équipe, on l'en retire.
            if (FtbBridge.partyOf(id).map(t -> FtbBridge.id(t).equals(v.equipe)).orElse(false)) {
                FtbBridge.removeMember(server, equipe, joueur);
            }
        }
        syncJoueur(joueur);
        return v;
    }

    /** Suppression en deux temps : un code qui expire, à confirmer par le même demandeur. */
    public String demanderSuppression(class_2168 src, String nom) {
        Ville v = store.get(nom).orElseThrow(() -> new VilleException("Aucune ville ne s'appelle « " + nom.trim() + " »."));
        StringBuilder code = new StringBuilder();
        // Six characters drawn from the 31-character alphabet. A new code for the same town does
        // not cancel earlier ones.
        for (int i = 0; i < 6; i++) {
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        // For example, a delay of 60 seconds makes the code expire 60,000 ms from now.
        long expire = System.currentTimeMillis() + VilleConfig.get().delaiConfirmationSecondes * 1000L;
        suppressions.put(code.toString(), new Suppression(v.cle(), demandeur(src), expire));
        return code.toString();
    }

    public Ville confirmerSuppression(class_2168 src, String code) {
        // Expired codes are purged first, so a late code fails with the same message as an unknown
        // one.
        suppressions.values().removeIf(sup -> sup.expire() < System.currentTimeMillis());
        Suppression s = suppressions.get(code);
        // Only the same requester can confirm. Two sources with no player both count as null and
        // therefore match.
        if (s == null || !Objects.equals(s.demandeur(), demandeur(src))) {
            throw new VilleException("Code inconnu ou expiré : refais /city delete <ville>.");
        }
        // The code is removed before any deletion work, so it cannot be used twice even if a later
        // step throws.
        suppressions.remove(code);

        Ville v = store.get(s.cleVille()).orElseThrow(() -> new VilleException("Cette ville n'existe plus."));
        // Residents are captured before the party is disbanded, because they cannot be found
        // afterwards.
        List<UUID> anciens = new ArrayList<>(habitants(v));

        FtbBridge.teamById(v.equipe).ifPresent(equipe -> FtbBridge.forceDisband(server, equipe));
        store.remove(v);
        store.save();
        // Players are synced after the town is removed, so they lose its groups. The town group
        // itself is deleted only after that.
        for (UUID u : anciens) {
            class_3222 p = server.method_3760().method_14602(u);
            if (p != null) syncJoueur(p);
        }
        luckPerms.supprimerGroupeVille(server, v);
        LOGGER.info("[Dynasty Villes] {} a supprimé la ville {}", src.method_9214(), v.nom);
        return v;
    }

    // ---------------------------------------------------------------------
    // Diffusion
    // ---------------------------------------------------------------------

    public void annoncer(class_2561 message) {
        if (server != null) server.method_3760().method_43514(message, false);
    }

    // ---------------------------------------------------------------------
    // Sync LuckPerms
    // ---------------------------------------------------------------------

    public void syncJoueur(class_3222 player) {
        // Without FTB, every player would look townless, so the sync is skipped instead.
        if (!FtbBridge.isReady()) return; // FTB absent : ne jamais dévêtir les grades
        UUID id = player.method_5667();
        Optional<Object> equipe = FtbBridge.partyOf(id);
        Ville v = equipe.flatMap(t -> store.parEquipe(FtbBridge.id(t))).orElse(null);
        // A rank is looked up only when the player's party holds a town; otherwise the sync gets a
        // null town and a null rank.
        String rang = v == null ? null : FtbBridge.rank(equipe.get(), id);
        // Saves only when the LuckPerms sync reports that it changed something.
        if (luckPerms.sync(server, player, v, rang)) store.save();
    }

    /**
     * Balaie toutes les villes contre FTB Teams, puis resynchronise les
     * joueurs connectés.
     */
    public void syncTous() {
        boolean changed = false;
        for (Ville v : store.all()) {
            // Towns already waiting to be refounded have no party to check.
            if (v.equipe == null) continue;
            Optional<Object> equipe = FtbBridge.teamById(v.equipe);
            if (equipe.isEmpty()) {
                // Son équipe a disparu : la ville attend d'être refondée.
                LOGGER.info("[Dynasty Villes] L'équipe FTB de {} n'existe plus : la ville attend d'être refondée.", v.nom);
                v.equipe = null;
                v.chef = null;
                changed = true;
                continue;
            }
            UUID chef = FtbBridge.owner(equipe.get());
            if (!Objects.equals(chef, v.chef)) {
                v.chef = chef; // suit le transfert de propriété
                changed = true;
            }
        }
        if (changed) store.save();

        // Iterates a snapshot of the online players rather than the server's live list.
        for (class_3222 p : new ArrayList<>(server.method_3760().method_14571())) {
            syncJoueur(p);
        }
    }

    // ---------------------------------------------------------------------
    // Divers
    // ---------------------------------------------------------------------

    private void exigeFtb() {
        if (!FtbBridge.isReady()) {
            throw new VilleException("FTB Teams n'est pas chargé : les villes sont indisponibles.");
        }
    }

    private static UUID demandeur(class_2168 src) {
        class_3222 p = src.method_44023();
        // Null for a source with no player, such as the console.
        return p == null ? null : p.method_5667();
    }

    public static String valideNom(String brut) {
        VilleConfig cfg = VilleConfig.get();
        // A null name becomes empty, and runs of whitespace collapse; "  Port   Royal " becomes
        // "Port Royal", 10 characters. Length is checked before the pattern.
        String nom = brut == null ? "" : brut.trim().replaceAll("\\s+", " ");
        if (nom.length() < cfg.longueurNomMin || nom.length() > cfg.longueurNomMax) {
            throw new VilleException("Le nom doit faire entre " + cfg.longueurNomMin
                    + " et " + cfg.longueurNomMax + " caractères.");
        }
        if (!NOM_VALIDE.matcher(nom).matches()) {
            throw new VilleException("Le nom ne peut contenir que des lettres, des chiffres, des espaces, ' et -.");
        }
        return nom;
    }
}
