// Stand-in for Paper's io.papermc.paper.registry.data.dialog.DialogBase: title, body, inputs and behaviour of a dialog.
package io.papermc.paper.registry.data.dialog;

import java.util.List;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import net.kyori.adventure.text.Component;

public record DialogBase(Component title, boolean canCloseWithEscape, boolean pause,
                         DialogAfterAction afterAction, List<DialogBody> body, List<DialogInput> inputs) {

    public enum DialogAfterAction { CLOSE, NONE, WAIT_FOR_RESPONSE }

    public static Builder builder(Component titolo) { return new Builder(titolo); }

    public static final class Builder {
        private final Component titolo;
        private boolean esc = true, pausa = true;
        private DialogAfterAction dopo = DialogAfterAction.CLOSE;
        private List<DialogBody> corpo = List.of();
        private List<DialogInput> campi = List.of();

        private Builder(Component titolo) { this.titolo = titolo; }

        public Builder canCloseWithEscape(boolean b) { esc = b; return this; }
        public Builder pause(boolean b) { pausa = b; return this; }
        public Builder afterAction(DialogAfterAction a) { dopo = a; return this; }
        public Builder body(List<? extends DialogBody> b) { corpo = List.copyOf(b); return this; }
        public Builder inputs(List<? extends DialogInput> i) { campi = List.copyOf(i); return this; }
        public DialogBase build() { return new DialogBase(titolo, esc, pausa, dopo, corpo, campi); }
    }
}
