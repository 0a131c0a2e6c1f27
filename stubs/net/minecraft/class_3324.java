// Remplaçant de Minecraft : PlayerManager, les joueurs connectés et le chat.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class class_3324 {
    public final Map<UUID, class_3222> joueurs = new LinkedHashMap<>();
    private final Consumer<String> sortie;

    public class_3324(Consumer<String> sortie) {
        this.sortie = sortie;
    }

    /** getPlayer : null hors ligne. */
    public class_3222 method_14602(UUID uuid) {
        return joueurs.get(uuid);
    }

    /** getPlayerList */
    public List<class_3222> method_14571() {
        return new ArrayList<>(joueurs.values());
    }

    /** broadcast : écrit une fois dans le chat. */
    public void method_43514(class_2561 message, boolean overlay) {
        sortie.accept("[chat] " + message.getString());
    }
}
