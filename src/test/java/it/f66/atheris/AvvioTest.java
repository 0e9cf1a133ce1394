/*
 * Checks plugin start and stop. On start, missing data files are written, and an old config gets
 * its missing quick section while keeping its own values. On stop, the star item leaves
 * inventories and player data is saved. A menu.yml with an older menu-version is moved aside and
 * replaced. An unreadable one is reported and left on disk while the bundled menu is used in
 * memory.
 */
package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Lavoro 1 (avvio e arresto) e lavoro 25 (l'aggiornamento del menu incluso). */
class AvvioTest extends Banco {

    /**
     * Creates the plugin's data folder inside the temporary server folder so files can be placed
     * there before avvia.
     */
    private File dati() {
        File d = new File(cartella, "plugins/Atheris");
        d.mkdirs();
        return d;
    }

    @Test
    void avvioScriveIFileEArrestoToglieLaStellaESalva() throws Exception {
        File d = dati();
        // Una config di prima, senza la sezione quick:
        Files.writeString(new File(d, "config.yml").toPath(), "language: en\nstar:\n  slot: 3\n");
        avvia("--without", "Essentials");
        contiene(String.join("\n", server.uscita()), "config.yml: aggiunta la sezione 'quick'",
                "Atheris started (Essentials: -, Geyser: ok).");
        for (String f : List.of("config.yml", "config-it.yml", "menu.yml", "warp-icons.yml"))
            assertTrue(new File(d, f).isFile(), f);
        var config = YamlConfiguration.loadConfiguration(new File(d, "config.yml"));
        // The old value is kept, while the missing quick section gets its default max of 9.
        assertEquals(3, config.getInt("star.slot"));
        assertEquals(9, config.getInt("quick.max"));

        fai("join Player1", "wait 45");
        Player p = giocatore("Player1");
        // Slot 3 in the config is counted from 1, so the star sits at inventory index 2.
        assertEquals(Material.NETHER_STAR, p.getInventory().getItem(2).getType());
        server.ferma();
        assertFalse(Arrays.stream(p.getInventory().getContents())
                .anyMatch(o -> o != null && o.getType() == Material.NETHER_STAR));
        // I dati si salvano all'arresto, prima del primo giro di salvataggio
        assertTrue(new File(d, "giocatori/" + p.getUniqueId() + ".yml").isFile());
        // The name index holds one line per player: the UUID followed by the name.
        contiene(Files.readString(new File(d, "giocatori-nomi.txt").toPath()), p.getUniqueId() + " Player1");
    }

    @Test
    void menuVecchioMessoDaParteERottoSostituitoInMemoria() throws Exception {
        File d = dati(), menu = new File(d, "menu.yml");
        Files.writeString(menu.toPath(), "menu-version: 0\nmain: []\npages: {}\n");
        avvia();
        contiene(String.join("\n", server.uscita()), "menu.yml was replaced by the new version");
        assertEquals(1, YamlConfiguration.loadConfiguration(menu).getInt("menu-version"));
        // The replaced file is kept beside the new one, named after its old version as
        // menu.yml.v0-…; exactly one such copy is expected.
        File[] vecchi = d.listFiles((c, n) -> n.startsWith("menu.yml.v0-"));
        assertEquals(1, vecchi.length);
        contiene(Files.readString(vecchi[0].toPath()), "main: []");

        // Un menu.yml rotto: segnalato, il file resta, e il menu incluso vale in memoria
        Files.writeString(menu.toPath(), "menu-version: 1\nmain: [\n");
        fai("join Player1", "wait 45", "say Player1 /atheris", "button Player1 1");
        contiene(fai("atheris reload"), "menu.yml cannot be read");
        // The unreadable file is left exactly as it was written.
        assertEquals("menu-version: 1\nmain: [\n", Files.readString(menu.toPath()));
        contiene(fai("close Player1", "say Player1 /atheris"), "chest \"Menu\"", "\"Settings\"");
    }
}
