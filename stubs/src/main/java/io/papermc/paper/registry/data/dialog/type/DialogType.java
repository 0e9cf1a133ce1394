// Stand-in for Paper's io.papermc.paper.registry.data.dialog.type.DialogType: a notice (one button) or a multi-action list.
package io.papermc.paper.registry.data.dialog.type;

import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

public sealed interface DialogType {

    record Notice(ActionButton action) implements DialogType {}

    record MultiAction(List<ActionButton> actions, int columns, ActionButton exitAction) implements DialogType {}

    static DialogType notice(ActionButton b) { return new Notice(b); }

    static MultiActionBuilder multiAction(List<ActionButton> bottoni) { return new MultiActionBuilder(bottoni); }

    final class MultiActionBuilder {
        private final List<ActionButton> bottoni;
        private int colonne = 2;
        private ActionButton uscita;

        private MultiActionBuilder(List<ActionButton> bottoni) {
            if (bottoni.isEmpty()) throw new IllegalArgumentException("almeno un bottone");
            this.bottoni = List.copyOf(bottoni);
        }

        /**
         * Any column count is accepted in this stub, while Paper's multi-action builder rejects a
         * count below one.
         */
        public MultiActionBuilder columns(int c) { colonne = c; return this; }
        public MultiActionBuilder exitAction(ActionButton b) { uscita = b; return this; }
        public MultiAction build() { return new MultiAction(bottoni, colonne, uscita); }
    }
}
