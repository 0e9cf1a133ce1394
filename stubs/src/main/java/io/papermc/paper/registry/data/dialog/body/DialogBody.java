// Stand-in for Paper's io.papermc.paper.registry.data.dialog.body.DialogBody: a piece of a dialog's text.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public sealed interface DialogBody {

    record PlainMessage(Component contents, int width) implements DialogBody {}

    static DialogBody plainMessage(Component testo, int larghezza) { return new PlainMessage(testo, larghezza); }
}
