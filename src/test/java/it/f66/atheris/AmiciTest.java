package it.f66.atheris;

import org.junit.jupiter.api.Test;

/** Lavoro 16: chiedere l'amicizia, rispondere, la pausa dopo un no, la scheda di un amico. */
class AmiciTest extends BancoEss {

    /** Dal menu: Amici (nella casella data), «Add a friend», il primo giocatore dell'elenco. */
    String chiedeAlPrimo(String chi, int amici) {
        fai("close " + chi, "say " + chi + " /atheris");
        clic(chi, amici);
        clic(chi, 10);
        return clic(chi, 10);
    }

    @Test
    void amicizie() {
        file("plugins/Atheris/config.yml", "requests:\n  anti-spam:\n    quiet-seconds: 0\n");
        avvia();
        entra("Player1", "essentials.tpa", "essentials.tpahere");
        entra("Player2", "essentials.tpa");
        // la richiesta arriva in chat e nel pannello; il no ferma chi ha chiesto per cinque minuti
        String out = chiedeAlPrimo("Player1", 11);
        contiene(out, "Player2: ❗ Player1 wants to be your friend. [1][Yes] [2][No] [3][Open]",
                "Player2: dialog \"Request\"", "Friend request sent to Player2.");
        contiene(fai("button Player2 2"), "You declined the request from Player1.");
        contiene(chiedeAlPrimo("Player1", 11), "Player1: dialog \"Can't do that\"", "Wait 5 min before asking again.");

        // chi aveva già ricevuto la domanda e chiede a sua volta: amici subito
        contiene(chiedeAlPrimo("Player2", 11), "Player1: ❗ Player2 wants to be your friend.");
        out = chiedeAlPrimo("Player1", 12);
        contiene(out, "You and Player2 are now friends.");
        manca(out, "Player2: ❗");

        // la scheda dell'amico: andare, chiamare, togliere (con conferma)
        fai("close Player1", "say Player1 /atheris");
        contiene(clic("Player1", 11), "10: PLAYER_HEAD \"❤ Player2\" (Online)");
        contiene(clic("Player1", 10), "\"Go to Player2\"", "\"Call Player2 here\"", "\"Remove friend\"");
        out = clic("Player1", 10);
        contiene(out, "Player2: ❗ Player1 wants to teleport to you.", "Request sent to Player2. Wait for their answer.");
        fai("button Player1 1", "close Player1", "say Player1 /atheris");
        clic("Player1", 11);
        clic("Player1", 10);
        contiene(clic("Player1", 12), "Remove Player2 from your friends?");
        contiene(fai("button Player1 1"), "Player2 is no longer your friend.");

        // una domanda senza risposta si ripresenta all'ingresso
        entra("Player3");
        contiene(chiedeAlPrimo("Player3", 10), "Player1: ❗ Player3 wants to be your friend.");
        fai("quit Player1", "join Player1");
        contiene(fai("wait 40"), "Player1: ❗ Player3 wants to be your friend.");
    }
}
