// Remplaçant de Minecraft : UserCache, les profils des joueurs déjà vus, gardés dans usercache.json.
package net.minecraft;

import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3312 {
    private final Path fichier;
    private final List<GameProfile> profils;

    public class_3312(Path fichier) {
        this.fichier = fichier;
        this.profils = MinecraftServer.lireJson(fichier, new TypeToken<ArrayList<GameProfile>>() { }, ArrayList::new);
    }

    /** getByUuid */
    public Optional<GameProfile> method_14512(UUID uuid) {
        return profils.stream().filter(p -> p.getId().equals(uuid)).findFirst();
    }

    public Optional<GameProfile> parNom(String nom) {
        return profils.stream().filter(p -> p.getName().equalsIgnoreCase(nom)).findFirst();
    }

    public void ajouter(GameProfile profil) {
        // A profile whose UUID is already cached is dropped even if its name changed, whereas
        // Minecraft's cache replaces the entry.
        if (method_14512(profil.getId()).isPresent()) return;
        profils.add(profil);
        MinecraftServer.ecrireJson(fichier, profils);
    }
}
