// Remplaçant de Fabric API : un événement et ses écouteurs, que le serveur appelle.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private static final List<Event<?>> TOUS = new ArrayList<>();

    public final List<T> ecouteurs = new ArrayList<>();

    public Event() {
        TOUS.add(this);
    }

    public void register(T listener) {
        ecouteurs.add(listener);
    }

    /** Chaque démarrage repart sans écouteurs (plusieurs serveurs de suite dans une JVM, en test). */
    public static void viderTout() {
        TOUS.forEach(e -> e.ecouteurs.clear());
    }
}
