package it.f66.atheris;

import static it.f66.atheris.Rapidi.Esito.AVVISO;
import static it.f66.atheris.Rapidi.Esito.ASPETTA;
import static it.f66.atheris.Rapidi.Esito.CACCIA;
import static it.f66.atheris.Rapidi.Esito.IGNORA;
import static it.f66.atheris.Rapidi.Esito.VIA;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Lavoro 20: i collegamenti rapidi; e il freno di Rapidi.prova. */
class RapidiTest extends BancoEss {

    static final String CFG = "quick:\n  max: 6\n  anti-spam:\n    pause-seconds: %d\n"
            + "    click-filter-seconds: 0\n    kick-after: 2\n";

    /** Dalla pagina dei rapidi (che ne ha già n): Aggiungi, il tipo nella casella data, la prima voce. */
    String aggiungi(int n, int tipo) {
        fai("close Player1", "say Player1 /atheris");
        clic("Player1", 16);
        clic("Player1", 10 + n);
        clic("Player1", tipo);
        return clic("Player1", 10);
    }

    @Test
    void rapidi() {
        file("plugins/Atheris/config.yml", CFG.formatted(0));
        avvia();
        entra("Player2", "op");
        fai("say Player2 /setwarp spawn", "move Player2 5 0 0");
        entra("Player1", "essentials.warp", "essentials.home", "essentials.sethome", "essentials.kit",
                "essentials.kits.tools", "essentials.tpa", "essentials.tpahere", "essentials.tpaall");
        fai("say Player1 /sethome", "move Player1 0 0 5");
        // warp, home, kit, tpa, tpahere e una voce del menu; uno slot A e uno B; niente doppioni
        contiene(aggiungi(0, 10), "chest \"⚡ Spawn\"", "10: LIME_DYE \"Use now\"", "11: LIME_DYE \"Put on slot A");
        contiene(clic("Player1", 11), "11: LIME_DYE \"Take off slot A");
        contiene(aggiungi(1, 10), "That is already one of your quick actions.");
        contiene(aggiungi(1, 11), "chest \"⚡ Home Home\"");
        clic("Player1", 12);
        contiene(aggiungi(2, 12), "chest \"⚡ Kit Tools\"");
        contiene(aggiungi(3, 13), "chest \"⚡ Go to Player2\"");
        contiene(aggiungi(4, 14), "chest \"⚡ Call Player2\"");
        contiene(aggiungi(5, 15), "chest \"⚡ Call everyone\"");
        // la lista con gli slot; piena, «Add» rifiuta
        fai("close Player1", "say Player1 /atheris");
        String out = clic("Player1", 16);
        contiene(out, "10: LIME_DYE \"Spawn\" (On slot A (sneak + right click))",
                "11: LIME_DYE \"Home Home\" (On slot B (sneak + left click))", "12: CHEST \"Kit Tools\" (Tap to manage)",
                "13: ENDER_PEARL \"Go to Player2\"", "14: ENDER_EYE \"Call Player2\"", "15: BELL \"Call everyone\"");
        contiene(clic("Player1", 16), "You can save at most 6 quick actions.");

        // lanciare dalla lista e dalla stella (accovacciati: destro A, sinistro B)
        fai("close Player1", "say Player1 /atheris");
        clic("Player1", 16);
        clic("Player1", 12);
        contiene(clic("Player1", 10), "Player1: Received kit tools.", "Player1: action bar: ⚡ Kit Tools");
        dorme(160);
        out = fai("hold Player1 8", "use Player1 right sneak", "wait 80");
        contiene(out, "Player1: action bar: ⚡ Spawn", "Player1: teleported to world 0.5 64.0 0.5");
        dorme(160);
        contiene(fai("use Player1 left sneak", "wait 80"), "Player1: action bar: ⚡ Home Home",
                "Player1: teleported to world 0.5 64.0 0.5");

        // togliere, con conferma; lo slot rimasto vuoto apre la pagina dei rapidi
        fai("say Player1 /atheris");
        clic("Player1", 16);
        clic("Player1", 10);
        contiene(clic("Player1", 13), "| Remove Spawn from your quick actions?");
        contiene(fai("button Player1 1"), "| Spawn removed.");
        out = fai("close Player1", "use Player1 right sneak");
        contiene(out, "Nothing on slot A (sneak + right click) yet", "chest \"Quick actions\"");
        manca(out, "Spawn");

        // il freno: pausa di un minuto; avviso, doppio clic ignorato, poi fuori
        file("plugins/Atheris/config.yml", CFG.formatted(60));
        fai("close Player1", "atheris reload");
        dorme(160);
        out = fai("use Player1 left sneak");
        contiene(out, "Player1: Too fast! Keep 60 s between quick actions and wait ", "1 more and you will be kicked.",
                "Player1: action bar: Wait ");
        manca(out, "⚡ Home");
        manca(fai("use Player1 left sneak"), "Player1: Too fast", "Player1: kicked");
        dorme(160);
        contiene(fai("use Player1 left sneak", "wait 1"), "Player1 was kicked for using quick actions too fast.",
                "Player1: kicked: You used quick actions too fast.");
    }

    /** Rapidi.prova: doppio clic, pausa, filtro, avvisi contati e cacciata. */
    @Test
    void freno() {
        Rapidi.Freno f = new Rapidi.Freno();
        // pausa 10 s, filtro 2 s, cacciata al terzo tentativo
        assertEquals(VIA, Rapidi.prova(f, 100_000, 10_000, 2_000, 3));
        assertEquals(IGNORA, Rapidi.prova(f, 100_149, 10_000, 2_000, 3));
        assertEquals(ASPETTA, Rapidi.prova(f, 101_999, 10_000, 2_000, 3));
        assertEquals(AVVISO, Rapidi.prova(f, 102_000, 10_000, 2_000, 3));
        assertEquals(IGNORA, Rapidi.prova(f, 102_100, 10_000, 2_000, 3));
        assertEquals(ASPETTA, Rapidi.prova(f, 103_000, 10_000, 2_000, 3));
        assertEquals(AVVISO, Rapidi.prova(f, 104_000, 10_000, 2_000, 3));
        assertEquals(CACCIA, Rapidi.prova(f, 106_000, 10_000, 2_000, 3));
        // dopo la cacciata si riparte da zero tentativi
        assertEquals(AVVISO, Rapidi.prova(f, 108_000, 10_000, 2_000, 3));
        // pausa finita: si lancia e i tentativi si azzerano
        assertEquals(VIA, Rapidi.prova(f, 110_000, 10_000, 2_000, 3));
        assertEquals(0, f.tentativi);
        // senza pausa il doppio clic resta ignorato
        assertEquals(IGNORA, Rapidi.prova(f, 110_100, 0, 0, 3));
        assertEquals(VIA, Rapidi.prova(f, 110_150, 0, 0, 3));
    }
}
