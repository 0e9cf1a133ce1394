/*
 * Shows screens to Bedrock players through Geyser as forms. A TESTO screen becomes a custom form
 * with one text input per field, and any other screen becomes a simple form with one button per
 * entry, plus an optional back button. Every response handler first moves to the server thread
 * through sulServer. It then acts only if the view's giro for the player still equals the giro
 * captured when the form was sent, so answers to a replaced form are dropped. Geyser errors are
 * swallowed, giving false, doing nothing, or logging a warning.
 */
package it.f66.atheris;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.api.util.InputMode;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.util.FormImage;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;

/** Ponte con Geyser: mostra le schermate come form Bedrock. */
final class Moduli {

    private final Atheris plugin;

    Moduli(Atheris plugin) {
        this.plugin = plugin;
        //fallisce subito se Geyser manca
        GeyserApi.api();
    }

    /**
     * Any runtime error or missing Geyser class counts as "not Bedrock" instead of propagating.
     */
    boolean bedrock(Player p) {
        try {
            return GeyserApi.api().isBedrockPlayer(p.getUniqueId());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * giro is the view's round token at send time; both handlers compare it before acting or pass
     * it on.
     */
    void mostra(Player p, Schermata s, int giro) {
        Vista v = plugin.vista;
        String titolo = Lang.sezione(s.titolo);
        String testo = Lang.sezione(s.testo != null ? s.testo : "");

        if (s.tipo == Schermata.Tipo.TESTO) {
            var b = CustomForm.builder().title(titolo);
            if (!testo.isBlank()) b.label(testo);
            for (String c : s.campi) b.input(Lang.sezione(c), "");
            b.validResultHandler(resp -> sulServer(p, player -> {
                if (v.giro(player) != giro) return; //chiusa e ridata nel frattempo
                List<String> val = new ArrayList<>();
                // Reads at most one value per field and stops early if the response runs out, so
                // three fields with two answers give a two-element list; null answers become empty
                // strings.
                for (int i = 0; i < s.campi.size(); i++) {
                    if (!resp.hasNext()) break;
                    Object c = resp.next();
                    val.add(c == null ? "" : String.valueOf(c).trim());
                }
                v.invia(player, s, val);
            }));
            b.closedOrInvalidResultHandler(() -> sulServer(p, player ->
                    v.chiusoDaFuori(player, giro)));
            manda(p, b);
            return;
        }

        //SEMPLICE: un pulsante per voce
        var b = SimpleForm.builder().title(titolo).content(testo);
        // azioni is filled in the same order as the buttons, so the clicked button id indexes it
        // directly: with three entries plus back, ids 0–2 press entries and id 3 goes back.
        List<Consumer<Player>> azioni = new ArrayList<>();
        for (Schermata.Voce vo : s.voci) {
            //voce spenta: testo grigio con la ragione in rosso sotto
            String lbl = vo.spenta != null
                    ? "§8" + Lang.nudo(vo.testo) + "\n§c" + Lang.nudo(corta(vo.spenta))
                    : (vo.aspetto == Schermata.Aspetto.RICHIESTA ? "§6§l! §r"
                    : vo.aspetto == Schermata.Aspetto.ROSSO ? "§4"
                    : vo.aspetto == Schermata.Aspetto.VERDE ? "§2" : "") + Lang.nudo(vo.testo)
                    + (vo.sotto != null && !vo.sotto.isBlank()
                    ? "\n§r" + Lang.nudo(corta(vo.sotto)) : "");
            // The icon is attached only when iconaB is a non-blank path.
            if (vo.iconaB != null && !vo.iconaB.isBlank()) {
                b.button(lbl, FormImage.Type.PATH, vo.iconaB);
            } else {
                b.button(lbl);
            }
            azioni.add(player -> v.premi(player, vo));
        }
        // The back button is added only on non-root screens that don't disable it.
        if (!s.radice && !s.senzaIndietro) {
            b.button("§0← " + Lang.t(p, "ui.back"), FormImage.Type.PATH, "textures/items/arrow");
            azioni.add(v::indietro);
        }
        b.validResultHandler(resp -> {
            int id = resp.clickedButtonId();
            // Out-of-range ids are discarded before any task is scheduled.
            if (id < 0 || id >= azioni.size()) return;
            sulServer(p, player -> {
                if (v.giro(player) == giro) azioni.get(id).accept(player);
            });
        });
        b.closedOrInvalidResultHandler(() -> sulServer(p, player ->
                v.chiusoDaFuori(player, giro)));
        manda(p, b);
    }

    //riga unica, al massimo 60 caratteri
    private static String corta(String t) {
        String r = t.replace('\n', ' ');
        // A 70-character text keeps its first 57 characters plus "...", giving exactly 60.
        return r.length() <= 60 ? r : r.substring(0, 57) + "...";
    }

    /** Chiude l'eventuale form aperto, lato Bedrock. */
    void chiudi(Player p) {
        try {
            GeyserConnection c = GeyserApi.api().connectionByUuid(p.getUniqueId());
            // A null connection means the player has no Geyser session, so there is nothing to
            // close.
            if (c != null) c.closeForm();
        } catch (RuntimeException | LinkageError ignorata) { }
    }

    /** Vero se il giocatore Bedrock usa il touch. */
    boolean touch(Player p) {
        try {
            GeyserConnection c = GeyserApi.api().connectionByUuid(p.getUniqueId());
            // A player without a Geyser connection counts as not using touch.
            return c != null && c.inputMode() == InputMode.TOUCH;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private void manda(Player p, FormBuilder<?, ?, ?> b) {
        try {
            //un form già aperto viene chiuso prima di mandare il nuovo
            GeyserConnection c = GeyserApi.api().connectionByUuid(p.getUniqueId());
            // Any form already open is closed before the new one is sent.
            if (c != null && c.hasFormOpen()) c.closeForm();
            GeyserApi.api().sendForm(p.getUniqueId(), b);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().warning("Geyser form: " + e);
        }
    }

    private void sulServer(Player p, Consumer<Player> c) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The task is skipped if the player went offline before it ran.
            if (p.isOnline()) c.accept(p);
        });
    }
}
