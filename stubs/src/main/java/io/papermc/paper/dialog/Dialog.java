// Stand-in for Paper's io.papermc.paper.dialog.Dialog: a dialog made of a base (title, body, inputs) and a type (buttons).
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import net.kyori.adventure.dialog.DialogLike;

public record Dialog(DialogBase base, DialogType type) implements DialogLike {

    /** Dialog.create(b -> b.empty().base(...).type(...)). */
    public static Dialog create(Consumer<Fabbrica> come) {
        Fabbrica f = new Fabbrica();
        come.accept(f);
        if (f.costruttore == null) throw new IllegalStateException("dialogo senza empty()");
        return new Dialog(f.costruttore.base, f.costruttore.tipo);
    }

    /**
     * Only empty() exists here; Paper's factory can also start with copyFrom from a registered
     * dialog.
     */
    public static final class Fabbrica {
        private Costruttore costruttore;
        public Costruttore empty() { return costruttore = new Costruttore(); }
    }

    public static final class Costruttore {
        private DialogBase base;
        private DialogType tipo;
        public Costruttore base(DialogBase b) { base = b; return this; }
        public Costruttore type(DialogType t) { tipo = t; return this; }
    }
}
