// Stand-in for Paper's io.papermc.paper.registry.data.dialog.action.DialogActionCallback.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {
    void accept(DialogResponseView risposta, Audience chi);
}
