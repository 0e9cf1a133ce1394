/*
 * Drives the /atheris command and the star item. Covers opening the menu by command, by clicking
 * the held star or by clicking it in the inventory. A Welcome intro shows once per session unless
 * dismissed for good. Also covers Bedrock players with and without touch, switching the star on
 * and off for oneself or for others, reload, warpicon and tab completion.
 */
package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Lavori 3-6: aprire il menu, /atheris on|off, reload, warpicon e il completamento. */
class ComandoTest extends Banco {

    /**
     * True when the given 0-based inventory index holds a nether star; an empty slot gives null
     * and counts as false.
     */
    private boolean stellaIn(String nome, int casella) {
        ItemStack o = giocatore(nome).getInventory().getItem(casella);
        return o != null && o.getType() == Material.NETHER_STAR;
    }

    @Test
    void menuSiApreDaComandoDaStellaEDaInventarioConIntroUnaVoltaPerSessione() {
        avvia();
        // Bed joins as a Bedrock player with touch, Roccia as one without; hold 8 puts Player1 on
        // the star's index for the default slot 9.
        fai("join Player1", "join Bed bedrock touch", "join Roccia bedrock", "wait 45", "hold Player1 8");
        contiene(fai("say Player1 /atheris"), "dialog \"Welcome\"", "[2] Don't show again");
        contiene(fai("button Player1 1"), "chest \"Menu\"");
        // Right-clicking with the star in hand opens the menu, and the intro already passed in
        // this session does not return.
        String destro = fai("close Player1", "use Player1 right");
        contiene(destro, "chest \"Menu\"");
        assertFalse(destro.contains("Welcome"), destro);
        assertFalse(fai("close Player1", "use Player1 left").contains("chest"));
        contiene(fai("click Player1 8", "wait 2"), "chest \"Menu\"");
        // Nuova sessione: di nuovo l'intro; con "mai più" non torna
        fai("close Player1", "quit Player1", "join Player1", "wait 45");
        contiene(fai("say Player1 /atheris"), "dialog \"Welcome\"");
        // Button 2, Don't show again, keeps the intro away in later sessions too.
        fai("button Player1 2", "close Player1", "quit Player1", "join Player1", "wait 45");
        assertFalse(fai("say Player1 /atheris").contains("Welcome"));
        // Bedrock col tocco: scegliere la casella della stella apre il menu
        contiene(fai("hold Bed 8", "wait 2"), "Bed: form \"Welcome\"");
        // Bedrock senza tocco: la casella no, ma qualunque clic sì
        assertFalse(fai("hold Roccia 8", "wait 2").contains("form"));
        contiene(fai("use Roccia left"), "Roccia: form \"Welcome\"");
        contiene(fai("atheris"), "Atheris commands:", "/atheris on|off [player]");
    }

    @Test
    void stellaAccesaESpentaPerSeEPerGliAltri() {
        avvia();
        fai("join Player1", "join Player2 it", "wait 45");
        // Messages name the 1-based config slot 9, while stellaIn checks index 8.
        contiene(fai("say Player1 /atheris off"), "Player1: The star (slot 9) is off.");
        assertFalse(stellaIn("Player1", 8));
        contiene(fai("say Player1 /atheris on Player2"), "Player1: You don't have permission");
        fai("op Player1");
        // Player2 joined with the it locale, so its message comes in Italian.
        contiene(fai("say Player1 /atheris off Player2"),
                "Player2: La stella (slot 9) è spenta", "Player1: Star turned off for Player2.");
        contiene(fai("say Player1 /atheris off Nessuno"), "Player1: Nessuno is not online.");
        contiene(fai("say Player1 /atheris on", "wait 45"), "Player1: The star is back in slot 9.");
        assertTrue(stellaIn("Player1", 8));
        // Turning the star back on for Player1 leaves Player2's star off.
        assertFalse(stellaIn("Player2", 8));
        contiene(fai("atheris off"), "Atheris commands:");
    }

    @Test
    void reloadRileggeConfigLingueEMenu() throws Exception {
        avvia();
        fai("join Player1", "wait 45");
        contiene(fai("say Player1 /atheris reload"), "Player1: You don't have permission");
        Path d = new File(cartella, "plugins/Atheris").toPath();
        Path config = d.resolve("config.yml"), menu = d.resolve("menu.yml");
        Files.writeString(config, Files.readString(config).replace("slot: 9", "slot: 2"));
        // Removes the friends entry from the main list, which the menu check at the end relies on.
        Files.writeString(menu, Files.readString(menu).replace("\n  - friends\n", "\n"));
        Files.createDirectories(d.resolve("lang"));
        // A lang/en.yml override replaces the reload message; the &a colour code does not show in
        // the printed line.
        Files.writeString(d.resolve("lang/en.yml"), "cmd:\n  reloaded: \"&aTutto riletto.\"\n");

        fai("op Player1");
        contiene(fai("say Player1 /atheris reload"), "Player1: Tutto riletto.");
        fai("wait 40");
        // With slot 2, the star moves to index 1 after the reload and the wait.
        assertTrue(stellaIn("Player1", 1));
        assertFalse(stellaIn("Player1", 8));
        String menuNuovo = fai("say Player1 /atheris", "button Player1 1");
        contiene(menuNuovo, "\"Settings\"");
        assertFalse(menuNuovo.contains("\"Friends\""), menuNuovo);
    }

    @Test
    void warpiconSalvaLIconaERispondeAlCompletamento() {
        avvia();
        fai("join Player1", "join Player2", "op Player1", "say Player1 /setwarp spawn", "give Player1 DIAMOND");
        File icone = new File(cartella, "plugins/Atheris/warp-icons.yml");
        // The warp name is matched regardless of case and saved under the lower-case key, with the
        // held diamond as icon.
        contiene(fai("say Player1 /atheris warpicon Spawn"), "Warp spawn now shows diamond.");
        assertEquals("DIAMOND", YamlConfiguration.loadConfiguration(icone).getString("icons.spawn.icon"));
        // A mano vuota torna l'icona predefinita
        contiene(fai("hold Player1 1", "say Player1 /atheris warpicon spawn"), "Warp spawn is back to its default icon.");
        assertFalse(YamlConfiguration.loadConfiguration(icone).contains("icons.spawn"));
        contiene(fai("say Player1 /atheris warpicon nowhere"), "There is no warp named nowhere.");
        contiene(fai("say Player2 /atheris warpicon spawn"), "Player2: You don't have permission");

        PluginCommand c = atheris().getCommand("atheris");
        var staff = giocatore("Player1");
        var altro = giocatore("Player2");
        assertEquals(List.of("on", "off", "reload", "warpicon"), c.tabComplete(staff, "atheris", new String[]{""}));
        assertEquals(List.of("on", "off"), c.tabComplete(altro, "atheris", new String[]{""}));
        // Completion filters by prefix regardless of case, and player names come back in their
        // real case, for staff only.
        assertEquals(List.of("warpicon"), c.tabComplete(staff, "atheris", new String[]{"W"}));
        assertEquals(List.of("spawn"), c.tabComplete(staff, "atheris", new String[]{"warpicon", "S"}));
        assertEquals(List.of("Player2"), c.tabComplete(staff, "atheris", new String[]{"off", "player2"}));
        assertEquals(List.of(), c.tabComplete(altro, "atheris", new String[]{"off", "player2"}));
    }
}
