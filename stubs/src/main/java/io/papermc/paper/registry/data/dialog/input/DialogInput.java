// Stand-in for Paper's io.papermc.paper.registry.data.dialog.input.DialogInput: a text field of a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public sealed interface DialogInput {
    String key();

    record Text(String key, Component label, int width, int maxLength) implements DialogInput {}

    static TextBuilder text(String chiave, Component etichetta) { return new TextBuilder(chiave, etichetta); }

    final class TextBuilder {
        private final String chiave;
        private final Component etichetta;
        private int larghezza = 200, massimo = 32;

        private TextBuilder(String chiave, Component etichetta) { this.chiave = chiave; this.etichetta = etichetta; }

        /**
         * Any width and any maxLength are accepted in this stub, while Paper's text input builder
         * rejects values out of range.
         */
        public TextBuilder width(int w) { larghezza = w; return this; }
        public TextBuilder maxLength(int m) { massimo = m; return this; }
        public Text build() { return new Text(chiave, etichetta, larghezza, massimo); }
    }
}
