// Stand-in for Paper's io.papermc.paper.registry.data.dialog.ActionButton: a dialog button with its action.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public record ActionButton(Component label, Component tooltip, int width, DialogAction action) {

    public static Builder builder(Component etichetta) { return new Builder(etichetta); }

    public static final class Builder {
        private final Component etichetta;
        private Component sotto;
        private int larghezza = 150;
        private DialogAction azione;

        private Builder(Component etichetta) { this.etichetta = etichetta; }

        public Builder tooltip(Component c) { sotto = c; return this; }
        public Builder width(int w) {
            if (w < 1 || w > 1024) throw new IllegalArgumentException("larghezza da 1 a 1024: " + w);
            larghezza = w; return this;
        }
        public Builder action(DialogAction a) { azione = a; return this; }
        public ActionButton build() { return new ActionButton(etichetta, sotto, larghezza, azione); }
    }
}
