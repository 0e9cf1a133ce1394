package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Bedrock: le stesse schermate come moduli di Geyser. */
class BedrockTest extends Banco {

    @Test
    void moduliBedrock() {
        avvia();
        // pulsanti con le immagini, "indietro" fino al menu
        String t = fai("join Bob bedrock", "join Player2", "op Player2", "wait 60", "say Bob /atheris", "wait 5",
                "form Bob 2", "wait 5", "form Bob 1", "wait 5", "form Bob 3", "wait 5");
        contiene(t, "form \"Menu\"", "[1] Friends / Your friends and favorites  (image PATH textures/items/emerald)",
                "form \"Friends\"", "[3] ← Back  (image PATH textures/items/arrow)");
        assertEquals(2, t.split("form \"Menu\"").length - 1, t);
        // il testo si scrive in un modulo con i campi
        t = fai("form Bob 1", "wait 5", "form Bob 1", "wait 5", "form Bob 2", "wait 5", "form Bob Play", "wait 5");
        contiene(t, "custom form \"Search\"", "input 1: Player name", "sent Play", "| Friend request sent to Player2.");
        // chiudere il modulo chiude il menu
        fai("form Bob close", "wait 5");
        assertFalse(atheris().vista.aperto(giocatore("Bob")));
        // una risposta arrivata dopo che il menu si è chiuso (cambio di mondo) non vale
        t = fai("say Bob /atheris", "wait 5", "form Bob 1", "world Bob nether", "wait 5");
        assertFalse(t.contains("form \"Friends\""), t);
        // il pannello aperto da solo e chiuso subito si ripropone una volta sola
        contiene(fai("say Player2 /tpa Bob", "wait 5", "form Bob close"), "form \"Request\"");
        t = "";
        for (int i = 0; i < 40 && !t.contains("form \"Request\""); i++) t = fai("wait 5");
        contiene(t, "form \"Request\"");
        t = fai("form Bob close", "wait 300");
        assertFalse(t.contains("form \"Request\""), t);
    }
}
