// Part of the Geyser stand-in (in place of a Bedrock client's connection; implements Geyser's GeyserConnection): the
// player's input mode and the form on screen, printed when it arrives and answered from the console.
package controfigura.geyser;

import org.bukkit.entity.Player;
import org.geysermc.api.util.InputMode;
import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.connection.GeyserConnection;

import controfigura.Server;

final class Connessione implements GeyserConnection {
    private final Player giocatore;
    private final InputMode modo;
    /** Il form sullo schermo, o null. */
    private Form aperto;

    Connessione(Player giocatore, InputMode modo) {
        this.giocatore = giocatore;
        this.modo = modo;
    }

    @Override public InputMode inputMode() { return modo; }

    @Override public synchronized boolean hasFormOpen() { return aperto != null; }

    /** Un form nuovo prende il posto di quello aperto, che si chiude. */
    void manda(Form f) {
        Form prima;
        synchronized (this) { prima = aperto; aperto = f; }
        if (prima != null) prima.rispondi("close", t -> Server.get().scrivi(giocatore, "form replaced by a new one"));
        Server.get().scrivi(giocatore, f.righe());
    }

    /** Chiuso dal server: il form riceve la chiusura, come quando lo chiude il giocatore. */
    @Override
    public void closeForm() {
        Form f;
        synchronized (this) { f = aperto; aperto = null; }
        if (f != null) f.rispondi("close", t -> Server.get().scrivi(giocatore, "form closed by the server"));
    }

    /** La risposta del giocatore al form aperto; falso se non ce n'è. */
    boolean rispondi(String risposta) {
        Form f;
        synchronized (this) { f = aperto; aperto = null; }
        if (f == null) return false;
        f.rispondi(risposta, t -> Server.get().scrivi(giocatore, t));
        return true;
    }
}
