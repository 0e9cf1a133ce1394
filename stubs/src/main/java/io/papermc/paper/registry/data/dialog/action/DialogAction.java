// Stand-in for Paper's io.papermc.paper.registry.data.dialog.action.DialogAction: what a dialog button does.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public sealed interface DialogAction {

    /** Un richiamo al server, valido per gli usi e la durata dati. */
    record CustomClick(String id) implements DialogAction {}

    static DialogAction customClick(DialogActionCallback richiamo, ClickCallback.Options opzioni) {
        return new CustomClick(controfigura.Richiami.registra(richiamo, opzioni));
    }
}
