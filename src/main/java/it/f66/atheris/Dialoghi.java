/*
 * Builds a Paper dialog from a Schermata and sends every click back to the Vista. mostra turns the
 * screen's text into the dialog body, its fields into text inputs and its entries into buttons.
 * Each button is made by pulsante, which wraps the action in a single-use callback. That callback
 * runs the action on the server thread, and only while plugin.vista.giro still matches the giro
 * passed to mostra, so clicks on a stale dialog do nothing.
 */
package it.f66.atheris;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Tutto quello che tocca Paper per far vedere i dialoghi.
 *
 * <p>Mostro la stessa {@link Schermata} della Vista, e dai clic torno a chiamare la Vista.
 */
final class Dialoghi {

    /** Ogni clic puo' partire una volta sola, entro dodici ore. */
    private static final ClickCallback.Options UNA_VOLTA =
        ClickCallback.Options.builder().uses(1).lifetime(Duration.ofHours(12)).build();

    private Dialoghi() {}

    /** Chiude il dialogo aperto, se il server lo permette. */
    static void chiudi(Player player) {
        // Any RuntimeException or LinkageError from closeDialog is swallowed, so on a server
        // without dialog support this simply returns.
        try {
            player.closeDialog();
        } catch (RuntimeException | LinkageError ignorato) {
            // Server senza dialoghi: non c'e' niente da chiudere.
        }
    }

    /**
     * Each call builds a fresh dialog and captures giro in every button, so the buttons only act
     * while the view is still at that round.
     */
    static void mostra(Atheris plugin, Player player, Schermata s, int giro) {
        List<DialogBody> corpo = new ArrayList<>();
        // The body is added only for non-blank text, at a width of 300; with no text the dialog
        // shows just the title, inputs and buttons.
        if (s.testo != null && !s.testo.isBlank()) {
            corpo.add(DialogBody.plainMessage(Lang.colori(s.testo), 300));
        }
        List<DialogInput> campi = new ArrayList<>();
        for (int i = 0; i < s.campi.size(); i++) {
            // Inputs are keyed "c0", "c1" and so on; the done button reads them back by the same
            // keys, in the same order as s.campi.
            campi.add(DialogInput.text("c" + i, Lang.colori(s.campi.get(i)))
                .width(250).maxLength(64).build());
        }

        List<ActionButton> bottoni = new ArrayList<>();
        Vista vista = plugin.vista;
        final ActionButton uscita;
        if (s.tipo == Schermata.Tipo.TESTO) {
            bottoni.add(pulsante(plugin, giro, player,
                Component.text("\u2714 " + Lang.t(player, "ui.done"), NamedTextColor.GREEN), null, 200,
                (view, p) -> {
                    List<String> valori = new ArrayList<>();
                    for (int i = 0; i < s.campi.size(); i++) {
                        // A null view or a missing input gives an empty string, and the other
                        // values are trimmed, so vista.invia always gets one string per field.
                        String v = view == null ? null : view.getText("c" + i);
                        valori.add(v == null ? "" : v.trim());
                    }
                    vista.invia(p, s, valori);
                }));
            uscita = pulsante(plugin, giro, player,
                Component.text("\u2190 " + Lang.t(player, "ui.back")), null, 200,
                (view, p) -> vista.indietro(p));
        } else {
            for (Schermata.Voce v : s.voci) {
                // For a disabled entry, its spenta reason replaces the sotto tooltip and is shown
                // in red.
                bottoni.add(pulsante(plugin, giro, player, etichetta(v),
                    v.spenta != null ? Lang.colori("&c" + v.spenta)
                        : v.sotto == null ? null : Lang.colori(v.sotto),
                    s.tipo == Schermata.Tipo.MENU ? 150 : 250,
                    (view, p) -> vista.premi(p, v)));
            }
            // The back button is left out on the root screen and on screens flagged senzaIndietro;
            // the exit button below always closes.
            if (!s.radice && !s.senzaIndietro) {
                bottoni.add(pulsante(plugin, giro, player,
                    Component.text("\u2190 " + Lang.t(player, "ui.back")), null,
                    s.tipo == Schermata.Tipo.MENU ? 150 : 250,
                    (view, p) -> vista.indietro(p)));
            }
            uscita = pulsante(plugin, giro, player,
                Component.text(Lang.t(player, "ui.close")), null, 150,
                (view, p) -> vista.chiudi(p));
        }
        // MENU screens use two columns of 150-wide buttons; every other type uses one column of
        // 250-wide buttons.
        int colonne = s.tipo == Schermata.Tipo.MENU ? 2 : 1;

        // With afterAction NONE the dialog stays open after a click, so the Vista decides what is
        // shown next.
        DialogBase base = DialogBase.builder(Lang.colori(s.titolo))
            .canCloseWithEscape(true)
            .pause(false)
            .afterAction(DialogBase.DialogAfterAction.NONE)
            .body(corpo)
            .inputs(campi)
            .build();
        // A screen with no buttons becomes a notice dialog whose only button is the exit action.
        DialogType tipo = bottoni.isEmpty() ? DialogType.notice(uscita)
            : DialogType.multiAction(bottoni).columns(colonne).exitAction(uscita).build();

        player.showDialog(Dialog.create(b -> b.empty().base(base).type(tipo)));
    }

    /** L'etichetta di una voce, col colore del suo aspetto. */
    private static Component etichetta(Schermata.Voce v) {
        if (v.spenta != null) return Component.text("\uD83D\uDCF5 " + Lang.nudo(v.testo), NamedTextColor.GRAY);
        return switch (v.aspetto) {
            case ROSSO -> Component.text(Lang.nudo(v.testo), NamedTextColor.RED);
            case RICHIESTA -> Component.text("\u2757 " + Lang.nudo(v.testo), NamedTextColor.YELLOW);
            case VERDE -> Component.text("\u2714 " + Lang.nudo(v.testo), NamedTextColor.GREEN);
            default -> Lang.colori(v.testo);
        };
    }

    /** Il clic vale solo se la vista e' ancora allo stesso giro, e gira sul thread del server. */
    private static ActionButton pulsante(Atheris plugin, int giro, Player player, Component etichetta,
                                          Component sotto, int larghezza, Clic fare) {
        ActionButton.Builder b = ActionButton.builder(etichetta).width(larghezza)
            .action(DialogAction.customClick((view, audience) -> {
                // Clicks are ignored if they come from something other than a player, or from a
                // player who has gone offline.
                if (!(audience instanceof Player p) || !p.isOnline()) return;
                Consumer<Player> go = pl -> {
                    // Example: a dialog shown at round 3 is still open when the view moves to
                    // round 4; clicking it now does nothing.
                    if (plugin.vista.giro(pl) == giro) fare.fai(view, pl);
                };
                // The action runs directly when already on the server thread; otherwise it is
                // scheduled onto that thread.
                if (Bukkit.isPrimaryThread()) go.accept(p);
                else Bukkit.getScheduler().runTask(plugin, () -> go.accept(p));
            }, UNA_VOLTA));
        if (sotto != null) b.tooltip(sotto);
        return b.build();
    }

    interface Clic {
        void fai(DialogResponseView view, Player player);
    }
}
