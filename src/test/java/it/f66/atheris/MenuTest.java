package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.junit.jupiter.api.Test;

/** Il menu principale e le pagine scritte nel menu.yml, con le condizioni che le nascondono. */
class MenuTest extends Banco {

    /** Un menu col culto del plugin "Dio": una voce per genere, e tre pagine che vanno nascoste. */
    static final String MENU = """
            menu-version: 99
            main: [culto, vuota, nascosta, senza]
            now:
              - {text: "Prega, {player}", command: dio prega, done: "Pregato per {cult}"}
            pages:
              culto:
                title: "Culto {cult}"
                icon: TOTEM_OF_UNDYING
                entries:
                  - {text: Benedici, command: "dio benedici {player}", input: cult-member, confirm: "Benedire {target}?", done: Benedetto}
                  - {text: "Guerra di {faction}", command: "dio guerra {faction}", input: faction, factions: war}
                  - {text: Nome, command: "dio nome {text1} {text2} {text}", input: text, fields: [Primo, Secondo], one-word: true}
                  - {text: Vietato, command: dio vietato}
                  - {text: Da lui, command: "dio vai {player}", input: player-tp}
                  - {text: Sotto, open: sotto}
                  - {text: "Sposo {spouse}", command: dio sposo, when: married}
                  - {text: Parola, command: "dio parola {text}", input: text, secret: true}
              sotto:
                title: Sotto
                entries: [{text: Giu, command: dio giu, teleport: true, done: Sceso}]
              vuota:
                title: Vuota
                entries: [{text: nulla, command: home}]
              nascosta:
                title: Nascosta
                when: "!in-cult"
                entries: [{text: x, command: dio x}]
              senza:
                title: Senza
                plugin: Assente
                entries: [{text: x, command: dio x}]
            """;

    /**
     * Avvia col menu dato e il plugin "Dio" (comando /dio), con un culto e le fazioni per Player1; i comandi /dio
     * che girano arrivano al giocatore come "Dio esegue: ...".
     */
    void avviaCulto(String menu) {
        file("plugins/Atheris/menu.yml", menu);
        avvia("--with", "Dio");
        fai("dio state Player1 cult Sole", "dio state Player1 cult-members [Luna, Stella]", "dio state Player1 faction Blu",
                "dio state Player1 factions-war [Rossi, Blu]");
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void comando(PlayerCommandPreprocessEvent e) {
                if (e.getMessage().startsWith("/dio ")) e.getPlayer().sendMessage("Dio esegue: " + e.getMessage().substring(1));
            }
        }, atheris());
    }

    /** Apre il menu e la pagina del culto, poi fa il resto. */
    String culto(String... parole) {
        List<String> tutte = new ArrayList<>(List.of("say Player1 /atheris", "wait 5", "click Player1 12", "wait 5"));
        tutte.addAll(List.of(parole));
        return fai(tutte.toArray(String[]::new));
    }

    @Test
    void menuPrincipaleEPagine() {
        avviaCulto(MENU);
        fai("dio state Player1 spouse Ada", "dio reason Player1 \"dio vietato\" Il dio dorme",
                "dio reason Player1 \"dio vai Player2\" Troppo lontano");
        fai("join Player1", "join Player2", "join Player3", "op Player2", "wait 60",
                "say Player2 /tpa Player1", "wait 30", "close Player1");
        // la richiesta in attesa prima, poi le voci "now", le pagine (non le vuote o nascoste), i rapidi
        String t = fai("say Player1 /atheris", "wait 5", "button Player1 2", "wait 5");
        contiene(t, "10: BELL \"❗ Player2 wants", "11: PAPER \"❗ Prega, Player1\"",
                "12: TOTEM_OF_UNDYING \"Culto Sole\"", "13: FIREWORK_ROCKET", "You have 2 things waiting.");
        assertFalse(t.contains("Vuota") || t.contains("Nascosta") || t.contains("Senza"), t);
        contiene(fai("click Player1 11", "wait 5"), "Dio esegue: dio prega", "| Pregato per Sole");

        t = culto();
        contiene(t, "11: PAPER \"Guerra di Blu\"", "13: GRAY_DYE \"📵 Vietato\" (Il dio dorme)", "16: PAPER \"Sposo Ada\"");
        // un membro del culto, la conferma col {target}, il messaggio fatto
        contiene(culto("click Player1 10", "wait 5", "click Player1 11", "wait 5", "button Player1 1", "wait 5"),
                "10: PLAYER_HEAD \"Luna\"", "| Benedire Stella?", "Dio esegue: dio benedici Stella", "| Benedetto");
        // una fazione in guerra, non la propria
        t = culto("click Player1 11", "wait 5", "click Player1 10", "wait 5");
        contiene(t, "10: WHITE_BANNER \"Rossi\"", "Dio esegue: dio guerra Rossi");
        assertFalse(t.contains("\"Blu\""), t);
        // due campi di una parola sola: prima rifiutati, poi nel comando
        t = culto("click Player1 12", "wait 5", "button Player1 1 Ann B|Bo", "wait 5", "button Player1 1", "wait 5",
                "button Player1 1 Ann|Bo", "wait 5");
        contiene(t, "input 1 (c0): Primo", "input 2 (c1): Secondo", "| Use a single word", "Dio esegue: dio nome Ann Bo Ann");
        // la voce spenta dice perché e non esegue nulla
        t = culto("click Player1 13", "wait 5");
        contiene(t, "Not possible: Il dio dorme");
        assertFalse(t.contains("esegue"), t);
        // la scelta di un giocatore per il teletrasporto spegne chi non si può raggiungere
        contiene(culto("click Player1 14", "wait 5", "click Player1 11", "wait 5"),
                "10: GRAY_DYE \"📵 Player2\" (Troppo lontano)", "Dio esegue: dio vai Player3");
        // un collegamento a una pagina; "teleport" chiude senza il messaggio fatto
        t = culto("click Player1 15", "wait 5", "click Player1 10", "wait 5");
        contiene(t, "chest \"Sotto\"", "Dio esegue: dio giu", "window closed");
        assertFalse(t.contains("Sceso"), t);
        // con lo stile a casse il testo segreto non si scrive in chat ma in un dialogo
        atheris().dati.di(giocatore("Player1").getUniqueId()).stile = Vista.CHEST;
        contiene(culto("click Player1 19", "wait 5", "button Player1 1 Sesamo", "wait 5"),
                "dialog \"Parola\"", "Dio esegue: dio parola Sesamo");
    }

    @Test
    void condizioniEPagineVuote() {
        avviaCulto("""
                menu-version: 99
                main: [a, b, c, d, f, g, h]
                pages:
                  a: {title: A, when: [in-cult, "!married"], entries: [{text: a, command: dio}]}
                  b: {title: B, plugin: Backrooms, entries: [{text: b, command: dio}]}
                  c: {title: C, entries: [{text: c, command: dio, permission: prova.c}]}
                  d: {title: D, entries: [{text: d, open: e}]}
                  e: {title: E, entries: [{text: e, command: home}]}
                  f: {title: F, enabled: false, entries: [{text: f, command: dio}]}
                  g: {title: G, entries: [{text: g, command: dio, when: has-mission}, {builtin: warps}]}
                  h:
                    title: H
                    plugin: Dio
                    entries:
                      - {text: h1, command: dio, when: "!in-cult"}
                      - {text: h2, command: dio, enabled: false}
                      - {text: h3, command: dio}
                """);
        fai("join Player1");
        Player p = giocatore("Player1");
        assertEquals(List.of("A", "H"), pagine(p));
        assertEquals(List.of("h3"), testi(atheris().menu.pagina(p, "h")));
        // sposato, con una missione, i permessi di C e del comando di E (il collegamento di D)
        fai("dio state Player1 spouse Ada", "dio state Player1 mission true", "perm Player1 prova.c", "perm Player1 essentials.home");
        assertEquals(List.of("C", "D", "G", "H"), pagine(p));
        assertEquals(List.of("d"), testi(atheris().menu.pagina(p, "d")));
    }

    /** Le pagine sul menu principale, senza la categoria dei rapidi in fondo. */
    private List<String> pagine(Player p) {
        List<String> t = testi(atheris().menu.principale(p));
        return t.subList(0, t.size() - 1);
    }

    static List<String> testi(Schermata s) {
        return s.voci.stream().map(v -> v.testo).toList();
    }
}
