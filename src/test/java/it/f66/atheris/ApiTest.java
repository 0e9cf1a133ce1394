package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Lavoro 23: l'API per gli altri plugin, chiamata come la chiamerebbe un altro plugin. */
class ApiTest extends BancoEss {

    @Test
    void richiestaChiudiEConferma() {
        avvia();
        entra("Player1", "essentials.sethome");
        fai("move Player1 1 0 0");
        Player p = giocatore("Player1");
        Atheris a = atheris();

        // una richiesta con yes-cmd, no-cmd e info
        String out = righe(() -> a.richiesta(p, "duello", Map.of("id", "d1", "short", "Bob challenges you.",
                "text", "A duel with Bob?", "yes-cmd", "sethome si", "no-cmd", "sethome no", "info", "A duel is a fight."), 60));
        contiene(out, "Player1: ❗ Bob challenges you. [1][Yes] [2][No] [3][Open]");
        contiene(link(out, "Player1", "Open"), "| A duel with Bob?", "[1] ✔ Yes", "[2] No", "[3] What does this mean?");
        contiene(fai("button Player1 3"), "| A duel is a fight.");
        fai("button Player1 1");
        contiene(fai("button Player1 1"), "Player1: Home si set.", "| Accepted.");

        // solo «ho capito»
        out = righe(() -> a.richiesta(p, "avviso", Map.of("short", "Restart soon.", "only-ok", "1"), 60));
        contiene(out, "Player1: ❗ Restart soon. [4][Got it] [5][Open]");
        manca(out, "[Yes]");
        contiene(link(out, "Player1", "Got it"), "Player1: ✔ Noted.");
        // una risposta vale una volta sola: l'[Open] rimasto in chat non apre più nulla
        contiene(link(out, "Player1", "Open"), "| This request has expired or was already answered.");

        // chiudere per tipo e id, poi per tipo
        for (String id : new String[] {"g1", "g2"})
            a.richiesta(p, "gara", Map.of("id", id, "short", "Race " + id), 60);
        a.chiudi(p, "gara", "g1");
        out = fai("say Player1 /atheris");
        contiene(out, "Race g2");
        manca(out, "Race g1");
        a.chiudi(p, "gara");
        manca(fai("close Player1", "say Player1 /atheris"), "Race");

        // scrivere a mano il comando di risposta (anche «Yes» per «si») chiude la richiesta
        a.richiesta(p, "duello", Map.of("id", "d2", "short", "Ann challenges you.", "yes-cmd", "sethome si"), 60);
        fai("close Player1", "say Player1 /sethome Yes", "wait 1");
        manca(fai("say Player1 /atheris"), "Ann challenges");

        // conferma: il sì esegue l'azione, il no chiude e basta
        AtomicInteger fatte = new AtomicInteger();
        fai("close Player1");
        contiene(righe(() -> a.conferma(p, "Sure?", "Delete all?", "Do it", "Keep", fatte::incrementAndGet)),
                "Player1: dialog \"Sure?\"", "| Delete all?", "[1] ✔ Do it", "[2] Keep");
        contiene(fai("button Player1 2"), "Player1: dialog closed");
        a.conferma(p, "Sure?", "Delete all?", "Do it", "Keep", fatte::incrementAndGet);
        contiene(fai("button Player1 1"), "Player1: dialog closed");
        assertEquals(1, fatte.get());
    }
}
