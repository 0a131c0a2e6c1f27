// Remplaçant de Minecraft : MutableText. Couleurs et événements sont gardés, pas dessinés.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String texte;
    private final List<class_2561> suite = new ArrayList<>();
    public final List<class_124> formats = new ArrayList<>();
    public class_2583 style = new class_2583(null, null);

    class_5250(String texte) {
        this.texte = texte;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        // Formats pile up in a list; Minecraft folds each into the style, a later colour replacing
        // an earlier.
        formats.add(formatting);
        return this;
    }

    /** formatted */
    public class_5250 method_27695(class_124... formattings) {
        formats.addAll(List.of(formattings));
        return this;
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        suite.add(text);
        return this;
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder s = new StringBuilder(texte);
        for (class_2561 t : suite) s.append(t.getString());
        return s.toString();
    }
}
