// Stand-in for Paper's io.papermc.paper.dialog.DialogResponseView: the values a player typed in a dialog.
package io.papermc.paper.dialog;

import java.util.Map;

public record DialogResponseView(Map<String, String> valori) {
    public String getText(String chiave) { return valori.get(chiave); }
}
