package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Gli stili Java (ibrido, dialoghi, casse con le risposte in chat), la pila della Vista e le pagine della Cassa. */
class StiliTest extends Banco {

    /** La ricerca di un giocatore, sulla seconda pagina della scelta di un amico (28 altri online). */
    static final String[] RICERCA = {"say Player1 /atheris", "wait 5", "click Player1 10", "wait 5",
            "click Player1 10", "wait 5", "click Player1 50", "wait 5", "click Player1 10", "wait 5"};

    @Test
    void treStiliERisposteInChat() throws Exception {
        avvia();
        fai("join Player1");
        for (int i = 10; i < 38; i++) fai("join Gio" + i);
        // ibrido: i menu in cassa, 28 per pagina con le frecce, la domanda in un dialogo
        String t = fai("wait 60", "say Player1 /atheris", "wait 5", "button Player1 2", "wait 5",
                "click Player1 10", "wait 5", "click Player1 10", "wait 5");
        contiene(t, "4: BOOK \"About this page\"", "43: PLAYER_HEAD \"Gio37\"", "45: SPECTRAL_ARROW \"← Back\"",
                "49: BARRIER \"Close\"", "50: ARROW \"Next page\"");
        assertFalse(t.contains("48: ARROW"), t);
        t = fai("click Player1 50", "wait 5", "click Player1 10", "wait 5");
        contiene(t, "10: SPYGLASS \"Search\"", "48: ARROW \"Previous page\"", "dialog \"Search\"", "input 1 (c0): Player name");
        assertFalse(t.contains("50: ARROW"), t);
        // dialoghi, poi casse
        t = fai("say Player1 /atheris", "wait 5", "click Player1 11", "wait 5", "click Player1 11", "wait 5");
        contiene(t, "dialog \"Settings\"", "[2] ✔ Dialog style  (In use)");
        contiene(fai("button Player1 3", "wait 5"), "chest \"Settings\"", "12: LIME_DYE \"Chest style\" (In use)");
        // con le casse la risposta si scrive in chat: la parola per annullare torna alla lista
        contiene(fai(RICERCA), "Type Player name in chat, or cancel to stop.");
        contiene(fai("say Player1 CANCEL", "wait 5"), "Answer cancelled.", "10: SPYGLASS \"Search\"");
        t = fai("click Player1 10", "wait 5", "say Player1 Gio3", "wait 5");
        contiene(t, "chest \"8 players found\"");
        assertFalse(t.contains("<Player1>"), t);
        // dopo un minuto l'attesa scade: la riga va nella chat di tutti
        fai(RICERCA);
        scadeLAttesa(giocatore("Player1").getUniqueId());
        t = fai("say Player1 ciao", "wait 20");
        contiene(t, "Gio10: <Player1> ciao", "Player1: Time is up: answer cancelled.");
        assertFalse(atheris().vista.aperto(giocatore("Player1")));
    }

    /** Fa scadere ora la risposta attesa in chat, senza aspettare davvero il minuto. */
    @SuppressWarnings("unchecked")
    private void scadeLAttesa(UUID id) throws Exception {
        Field f = Vista.class.getDeclaredField("inChat");
        f.setAccessible(true);
        Map<UUID, Record> attese = (Map<UUID, Record>) f.get(atheris().vista);
        Record a = attese.get(id);
        Constructor<?> c = a.getClass().getDeclaredConstructors()[0];
        c.setAccessible(true);
        var comp = a.getClass().getRecordComponents();
        attese.put(id, (Record) c.newInstance(comp[0].getAccessor().invoke(a), comp[1].getAccessor().invoke(a),
                System.currentTimeMillis() - 1));
    }

    @Test
    void siChiudeEUnSoloClic() {
        avvia();
        fai("join Player1", "wait 60", "say Player1 /atheris", "wait 5");
        Player p = giocatore("Player1");
        Vista v = atheris().vista;
        // un'altra finestra sopra l'intro, un cambio di mondo o la morte chiudono il menu
        p.openInventory(Bukkit.createInventory(null, 27, Component.text("Baule")));
        assertFalse(v.aperto(p));
        fai("close Player1", "say Player1 /atheris", "wait 5", "button Player1 1", "wait 5");
        contiene(fai("world Player1 nether"), "window closed");
        assertFalse(v.aperto(p));
        v.apri(p, new Schermata(Schermata.Tipo.SCELTA, "C", null));
        fai("die Player1");
        assertFalse(v.aperto(p));
        // un solo clic per schermata, anche se la scelta non ridisegna
        v.apri(p, () -> lista("F", 2));
        String t = fai("click Player1 10", "wait 2", "click Player1 11", "wait 2");
        contiene(t, "scelta F0");
        assertFalse(t.contains("scelta F1"), t);
    }

    @Test
    void pilaGiriEPagine() {
        avvia();
        fai("join Player1", "wait 60");
        Player p = giocatore("Player1");
        Vista v = atheris().vista;
        // "indietro" salta la pagina che non è un elenco e torna alla lista più vicina
        String t = righe(() -> {
            v.apri(p, () -> lista("A", 1));
            v.apri(p, () -> lista("B", 1), false);
            v.apri(p, new Schermata(Schermata.Tipo.SCELTA, "C", null));
        });
        contiene(t, "chest \"B\"", "dialog \"C\"", "[1] ← Back");
        t = fai("button Player1 1", "wait 5");
        contiene(t, "pressed ← Back", "chest \"A\"");
        assertFalse(t.contains("\"B\""), t);
        // un clic su una cassa già ridisegnata non conta
        v.apri(p, () -> lista("D", 1));
        server.comando("click Player1 10");
        v.apri(p, () -> lista("E", 1));
        t = fai("wait 5", "click Player1 10", "wait 5");
        contiene(t, "scelta E0");
        assertFalse(t.contains("scelta D0"), t);
        // la chiusura di un giro vecchio non tocca la pila, quella del giro corrente sì
        v.chiusoDaFuori(p, v.giro(p) - 1);
        assertTrue(v.aperto(p));
        v.chiusoDaFuori(p, v.giro(p));
        assertFalse(v.aperto(p));

        // pagine da 28: con 28 voci una pagina sola, senza frecce
        t = righe(() -> v.apri(p, () -> lista("L", 28)));
        contiene(t, "10: PAPER \"v0\"", "43: PAPER \"v27\"");
        assertFalse(t.contains("48: ") || t.contains("50: "), t);
        // con 29 la seconda pagina ha solo la 29esima, e ridisegnata resta lì
        v.apri(p, () -> lista("L", 29));
        fai("click Player1 50", "wait 5");
        t = righe(() -> v.ridisegna(p));
        contiene(t, "10: PAPER \"v28\"");
        assertEquals(1, t.split("PAPER \"v").length - 1, t);
        // se si accorcia si torna all'ultima che c'è; un'altra lista parte dalla prima
        contiene(righe(() -> v.apri(p, () -> lista("L", 28))), "10: PAPER \"v0\"");
        contiene(righe(() -> v.apri(p, () -> lista("M", 29))), "10: PAPER \"v0\"");
    }

    /** Un elenco di n voci: ognuna, scelta, lo dice in chat. */
    static Schermata lista(String titolo, int n) {
        Schermata s = new Schermata(Schermata.Tipo.MENU, titolo, null);
        for (int i = 0; i < n; i++) {
            String voce = titolo + i;
            s.voce(new Schermata.Voce(Material.PAPER, null, "v" + i, null, cl -> cl.sendMessage("scelta " + voce)));
        }
        return s;
    }
}
