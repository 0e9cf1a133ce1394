package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** I preferiti, la scelta di un giocatore e le impostazioni, dal menu come li usa un giocatore. */
class GiocatoriTest extends Banco {

    /** Cambia una riga del config.yml e lo fa rileggere. */
    void config(String da, String a) throws IOException {
        Path f = cartella.toPath().resolve("plugins/Atheris/config.yml");
        Files.writeString(f, Files.readString(f).replace(da, a));
        fai("atheris reload");
    }

    /** Le parole di a, poi quelle di b. */
    static String[] poi(String[] a, String... b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void preferitiFinoAlLimite() throws IOException {
        avvia();
        config("max-favorites: 10", "max-favorites: 1");
        entra("Player1");
        fai("join Player2", "join Player3");
        String[] preferiti = {"say Player1 /atheris", "wait 5", "click Player1 10", "wait 5", "click Player1 11", "wait 5"};
        contiene(fai(poi(preferiti, "click Player1 10", "wait 5", "click Player1 10", "wait 5")),
                "10: PLAYER_HEAD \"Player2\"", "| Player2 is now a favorite.");
        // pieni: aggiungere resta spento col motivo
        contiene(fai(preferiti), "10: NETHER_STAR \"★ Player2\"",
                "11: GRAY_DYE \"📵 Add a favorite\" (You can have at most 1 favorites.)");
        contiene(fai("click Player1 10", "wait 5", "button Player1 1", "wait 5"),
                "| Remove Player2 from your favorites?", "| Player2 is no longer a favorite.");
        String t = fai(preferiti);
        contiene(t, "10: WRITABLE_BOOK \"Add a favorite\"");
        assertFalse(t.contains("★"), t);
    }

    @Test
    void sceltaDelGiocatore() throws IOException {
        avvia();
        entra("Player1");
        fai("join Zed", "join Yan", "join Ada", "join Bea", "join Vecchio");
        fai("quit Vecchio", "perm Player1 essentials.tpa");
        Dati.G g = atheris().dati.di(giocatore("Player1").getUniqueId());
        g.amici.add(giocatore("Zed").getUniqueId());
        g.preferiti.add(giocatore("Yan").getUniqueId());
        // chi andare a trovare: prima l'amico e il preferito, poi gli altri in ordine
        String[] scelta = {"say Player1 /atheris", "wait 5", "click Player1 10", "wait 5", "click Player1 10", "wait 5"};
        contiene(fai(scelta), "10: PLAYER_HEAD \"❤ Zed\" (Friend)", "11: NETHER_STAR \"★ Yan\" (Favorite)",
                "12: PLAYER_HEAD \"Ada\"", "13: PLAYER_HEAD \"Bea\"", "14: SPYGLASS \"Search\"");
        // troppi online: solo amici e preferiti, gli altri si cercano
        config("list-max: 28", "list-max: 1");
        fai("join Adamo");
        for (int i = 1; i <= 11; i++) fai("join Gio" + i);
        String t = fai(scelta);
        contiene(t, "16 players online", "12: SPYGLASS \"Search\" (Find one of the other 14)");
        assertFalse(t.contains("\"Ada\""), t);
        String[] cerca = poi(scelta, "click Player1 12", "wait 5");
        // il nome esatto vince su Adamo; un solo risultato si sceglie da sé
        contiene(fai(poi(cerca, "button Player1 1 ADA", "wait 5")), "Player1: Request sent to Ada.");
        contiene(fai(poi(cerca, "button Player1 1 ea", "wait 5")), "Player1: Request sent to Bea.");
        // più di dieci: i primi dieci in ordine
        t = fai(poi(cerca, "button Player1 1 gio", "wait 5"));
        contiene(t, "chest \"11 players found\"", "Only the first 10", "10: PLAYER_HEAD \"Gio1\"", "11: PLAYER_HEAD \"Gio10\"");
        assertEquals(10, t.split("PLAYER_HEAD \"Gio").length - 1, t);
        // nessuno: chi è uscito non si trova fra gli online...
        contiene(fai(poi(cerca, "button Player1 1 vecc", "wait 5")), "| No online player matches vecc.");
        // ...ma fra i nomi noti al server sì, per chiedere l'amicizia
        contiene(fai("say Player1 /atheris", "wait 5", "click Player1 11", "wait 5", "click Player1 11", "wait 5",
                "click Player1 11", "wait 5", "button Player1 1 vecc", "wait 5"), "| Vecchio is offline");
    }

    @Test
    void impostazioni() {
        avvia();
        entra("Player1");
        String[] impostazioni = {"say Player1 /atheris", "wait 5", "click Player1 11", "wait 5"};
        contiene(fai(poi(impostazioni, "click Player1 14", "wait 5")), "14: LIME_DYE \"Portal effect\" (In use)",
                "13: AMETHYST_SHARD \"Nautilus effect\"");
        assertEquals("portal", atheris().effetti.temaDi(giocatore("Player1")));
        // l'intro di nuovo, subito
        contiene(fai("click Player1 16", "wait 5", "button Player1 1", "wait 5"), "dialog \"Welcome\"", "chest \"Menu\"");
        // la stella: spegnerla chiede prima, accenderla no
        String t = fai(poi(impostazioni, "click Player1 19", "wait 5", "button Player1 1", "wait 5", "inv Player1"));
        contiene(t, "| Remove the star from your hotbar?", "| The star (slot 9) is off.");
        assertFalse(t.contains("NETHER_STAR \"✦ Menu\""), t);
        contiene(fai(poi(impostazioni, "click Player1 19", "wait 5", "inv Player1")), "| The star is back in slot 9.",
                "hotbar 8: NETHER_STAR \"✦ Menu\"");
    }
}
