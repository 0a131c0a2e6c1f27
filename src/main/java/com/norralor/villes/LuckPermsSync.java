package com.norralor.villes;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Donne le groupe colon et le groupe de la ville à chaque membre, et tient la meta lp qui
 * affiche son nom.
 */
public final class LuckPermsSync {
    /**
     * Records what this mod itself has given each player: the colon group, the city groups and the
     * displayed meta. sync compares against this record, not against LuckPerms.
     */
    private final VilleStore store;

    public LuckPermsSync(VilleStore store) {
        this.store = store;
    }

    /**
     * À la création d'une ville : crée son groupe LuckPerms, y écrit le nom à afficher, la meta
     * de ville et, si configuré, le suffixe.
     */
    public void creerGroupeVille(MinecraftServer server, Ville v) {
        // A city without a group name gets no LuckPerms group. Nothing is created.
        if (v.groupe == null || v.groupe.isBlank()) return;
        VilleConfig cfg = VilleConfig.get();

        // The group is created first, because the display name, meta and suffix commands below
        // need it to exist.
        Console.run(server, "lp creategroup " + v.groupe);
        Console.run(server, "lp group " + v.groupe + " setdisplayname " + Console.quote(v.nom));
        Console.run(server, "lp group " + v.groupe + " meta set " + cfg.metaVille + " "
                + Console.quote(v.nom));
        if (!cfg.suffixeGroupeVille.isBlank()) {
            // {ville} in the configured suffix becomes the city name, e.g. "[{ville}]" gives
            // "[Brume]".
            Console.run(server, "lp group " + v.groupe + " meta setsuffix " + cfg.prioriteSuffixeVille
                    + " " + Console.quote(cfg.suffixeGroupeVille.replace("{ville}", v.nom)));
        }
    }

    /** Crée les deux groupes de rang commun à toutes les villes. */
    public void creerGroupesCommuns(MinecraftServer server) {
        VilleConfig cfg = VilleConfig.get();
        if (!cfg.groupeChef.isBlank()) {
            Console.run(server, "lp creategroup " + cfg.groupeChef);
        }
        if (!cfg.groupeOfficier.isBlank()) {
            Console.run(server, "lp creategroup " + cfg.groupeOfficier);
        }
        // On ne donne pas la meta sur ces groupes : la ville du joueur est déjà en meta sur lui.
    }

    /** À la dissolution : supprime le groupe de la ville. */
    public void supprimerGroupeVille(MinecraftServer server, Ville v) {
        if (v.groupe == null || v.groupe.isBlank()) return;
        Console.run(server, "lp deletegroup " + v.groupe);
    }

    /**
     * Aligne le groupe colon, les groupes de ville et la meta sur la ville et le rang FTB du joueur.
     * @return true si une commande a été jouée.
     */
    public boolean sync(MinecraftServer server, class_3222 player, Ville ville, String rangFtb) {
        VilleConfig cfg = VilleConfig.get();
        UUID id = player.method_5667();
        String user = id.toString();
        boolean changed = false;

        // Groupe colon
        if (ville != null) {
            // The group is granted only if the player lacks it and we have not granted it before.
            // A player who already had it is not recorded, so it is never removed from them later.
            if (!Permissions.check(player, "group." + cfg.groupeColon, false)
                    && !store.promusColon.contains(id)) {
                Console.run(server, "lp user " + user + " parent add " + cfg.groupeColon);
                store.promusColon.add(id);
                changed = true;
            }
        } else if (store.promusColon.remove(id)) {
            // On retire le groupe que nous avions donné, sauf à un joueur du groupe protégé.
            boolean protege = !cfg.groupeProtege.isBlank()
                    && Permissions.check(player, "group." + cfg.groupeProtege, false);
            if (!protege) {
                Console.run(server, "lp user " + user + " parent remove " + cfg.groupeColon);
            }
            // changed is true even when a protected player keeps the group, because our record was
            // dropped.
            changed = true;
        }

        // Groupes de la ville : on ne compare qu'avec ceux que NOUS avons donnés à ce joueur.
        Set<String> voulus = new TreeSet<>();
        if (ville != null) {
            if (ville.groupe != null && !ville.groupe.isBlank()) voulus.add(ville.groupe);
            // Only OWNER and OFFICER map to rank groups. Any other rank, the MEMBER fallback
            // included, gets only the city group.
            if ("OWNER".equals(rangFtb) && !cfg.groupeChef.isBlank()) voulus.add(cfg.groupeChef);
            if ("OFFICER".equals(rangFtb) && !cfg.groupeOfficier.isBlank()) voulus.add(cfg.groupeOfficier);
        }
        Set<String> donnes = store.groupesDonnes.getOrDefault(id, Set.of());
        // Set equality ignores the set type, so the TreeSet compares equal to the stored set.
        // Removals run before additions. The stored copy is dropped once empty, so a player
        // without a city leaves no entry.
        if (!voulus.equals(donnes)) {
            for (String g : donnes) {
                if (!voulus.contains(g)) Console.run(server, "lp user " + user + " parent remove " + g);
            }
            for (String g : voulus) {
                if (!donnes.contains(g)) Console.run(server, "lp user " + user + " parent add " + g);
            }
            if (voulus.isEmpty()) store.groupesDonnes.remove(id); else store.groupesDonnes.put(id, new TreeSet<>(voulus));
            changed = true;
        }

        // Meta : on ne la met que si elle a changé.
        if (ville != null) {
            // Compared with what we last set, not with LuckPerms, so a meta changed by hand is not
            // rewritten until the city name changes.
            if (!Objects.equals(store.villeAffichee.get(id), ville.nom)) {
                Console.run(server, "lp user " + user + " meta set " + cfg.metaVille + " "
                        + Console.quote(ville.nom));
                store.villeAffichee.put(id, ville.nom);
                changed = true;
            }
        } else if (store.villeAffichee.remove(id) != null) {
            Console.run(server, "lp user " + user + " meta unset " + cfg.metaVille);
            changed = true;
        }

        return changed;
    }

    /** Groupes que nous avons réellement posés sur ce joueur. */
    public Set<String> groupesDonnes(UUID id) {
        // Returns a copy, so callers cannot change the store through it.
        return new HashSet<>(store.groupesDonnes.getOrDefault(id, Set.of()));
    }
}
