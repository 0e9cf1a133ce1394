// Stand-in for Cumulus's org.geysermc.cumulus.form.Form: a built form; its two methods are the stand-in server's hooks.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

public interface Form {
    /** Quello che il giocatore vede, riga per riga. */
    String righe();

    /**
     * La risposta dalla console ("close" lo chiude): stampa com'è andata, poi chiama il gestore
     * della risposta valida, oppure quello della chiusura.
     */
    void rispondi(String risposta, Consumer<String> stampa);
}
