package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Lavoro 21: i dati dei giocatori, e le regole del salvataggio, della conversione e dei file rotti. */
class DatiTest extends Banco {

    private File dati(String nome) {
        return new File(cartella, "plugins/Atheris/" + nome);
    }

    private File di(String giocatore) {
        return dati("giocatori/" + Player.uuidDi(giocatore) + ".yml");
    }

    /**
     * Il salvataggio va su un thread a parte, e salta il giro se la scrittura di prima non ha
     * finito: faccio girare l'orologio finché il file arriva come deve.
     */
    private String aspetta(File f, Predicate<String> pronto) throws Exception {
        String t = null;
        for (int i = 0; i < 200; i++, server.tick(5), Thread.sleep(10))
            if (f.isFile() && pronto.test(t = Files.readString(f.toPath()))) return t;
        return fail(f.getName() + " non è arrivato: " + t);
    }

    private static void segna(File f) throws Exception {
        Files.writeString(f.toPath(), Files.readString(f.toPath()) + "# segno\n");
    }

    @Test
    void unFilePerGiocatoreEIndiceDeiNomiSopravvivonoAlRiavvio() throws Exception {
        avvia();
        fai("join Player1", "wait 45", "say Player1 /atheris off", "wait 60");
        // Il giro dei 100 tick scrive senza aspettare l'arresto
        aspetta(di("Player1"), t -> t.contains("star: false"));
        aspetta(dati("giocatori-nomi.txt"), t -> t.contains(Player.uuidDi("Player1") + " Player1"));

        avvia();
        assertFalse(fai("join Player1", "wait 45", "inv Player1").contains("NETHER_STAR"));
    }

    @Test
    void ogniGiroScriveSoloChiECambiato() throws Exception {
        // Bruno ha già il suo file, letto all'ingresso e mai cambiato
        File anna = di("Anna"), bruno = di("Bruno");
        bruno.getParentFile().mkdirs();
        Files.writeString(bruno.toPath(), "name: Bruno\n# segno\n");
        avvia();
        fai("join Anna", "join Bruno", "wait 100");
        aspetta(anna, t -> t.contains("name: Anna"));
        segna(anna);

        fai("say Anna /atheris off", "wait 100");
        aspetta(anna, t -> t.contains("star: false") && !t.contains("# segno"));
        assertEquals("name: Bruno\n# segno\n", Files.readString(bruno.toPath()));

        // Un giro con la stessa scelta di prima non scrive nulla
        segna(anna);
        fai("say Anna /atheris off", "wait 100");
        Thread.sleep(300);
        contiene(Files.readString(anna.toPath()), "# segno");
        assertEquals("name: Bruno\n# segno\n", Files.readString(bruno.toPath()));
    }

    @Test
    void vecchioGiocatoriYmlConvertitoEFileIlleggibileMessoDaParte() throws Exception {
        UUID anna = Player.uuidDi("Anna"), bruno = Player.uuidDi("Bruno"), carlo = Player.uuidDi("Carlo");
        dati("giocatori").mkdirs();
        Files.writeString(dati("giocatori.yml").toPath(), "players:\n"
                + "  " + anna + ": {name: Anna, star: false, friends: ['" + bruno + "']}\n"
                + "  " + bruno + ": {name: Bruno, style: chest}\n"
                + "  non-uno-uuid: {name: Nessuno}\n");
        // Chi ha già il suo file vince sul vecchio
        Files.writeString(di("Bruno").toPath(), "name: Bruno\nstyle: dialog\n");
        Files.writeString(di("Carlo").toPath(), "name: Carlo\nstar: [rotto\n");

        avvia();
        contiene(String.join("\n", server.uscita()), "giocatori.yml convertito: 1 giocatori");
        assertFalse(dati("giocatori.yml").exists());
        assertEquals(1, dati("").list((c, n) -> n.startsWith("giocatori.yml.convertito-")).length);
        var y = YamlConfiguration.loadConfiguration(di("Anna"));
        assertFalse(y.getBoolean("star", true));
        assertEquals(List.of(bruno.toString()), y.getStringList("friends"));
        assertEquals("name: Bruno\nstyle: dialog\n", Files.readString(di("Bruno").toPath()));
        contiene(Files.readString(dati("giocatori-nomi.txt").toPath()), anna + " Anna");

        String ingresso = fai("join Anna", "join Carlo", "wait 45", "inv Anna", "inv Carlo");
        contiene(ingresso, carlo + ".yml illeggibile, messo da parte in " + carlo + ".yml.rotto-",
                "Carlo:   hotbar 8: NETHER_STAR");
        assertFalse(ingresso.contains("Anna:   hotbar 8"), ingresso);
        String[] rotti = dati("giocatori").list((c, n) -> n.startsWith(carlo + ".yml.rotto-"));
        assertEquals(1, rotti.length);
        assertEquals("name: Carlo\nstar: [rotto\n", Files.readString(dati("giocatori/" + rotti[0]).toPath()));
        // Carlo riparte da capo, con un file nuovo
        fai("wait 60");
        assertEquals("name: Carlo\n", aspetta(di("Carlo"), t -> true));
    }
}
