package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Lavoro 22: la lingua della console; poi le regole di Lang e i file lang/it.yml e lang/en.yml. */
class LangTest extends Banco {

    @Test
    void laConsoleLeggeLaLinguaDellaConfig() throws Exception {
        avvia();
        Path config = cartella.toPath().resolve("plugins/Atheris/config.yml");
        Files.writeString(config, Files.readString(config).replace("language: en", "language: it"));
        contiene(fai("atheris reload", "atheris"), "[console] Atheris ricaricato.", "Comandi di Atheris:");
    }

    @Test
    void ripieghiSegnapostiListeEFileDellUtente() throws Exception {
        avvia();
        Path lang = Files.createDirectories(cartella.toPath().resolve("plugins/Atheris/lang"));
        Files.writeString(lang.resolve("en.yml"), """
                cmd:
                  reloaded: "Riletto"
                prova:
                  solo-en: "solo inglese, {a}"
                  righe: ["uno", "due {a}"]
                """);
        Files.writeString(lang.resolve("it.yml"), "cmd:\n  not-online: \"{player} e {player}: {altro}\"\n");
        fai("join Player1", "join Player2 it", "atheris reload");
        Player en = giocatore("Player1"), it = giocatore("Player2");
        // Il file dell'utente vince su quello del jar, solo nella sua lingua e solo per le sue chiavi
        assertEquals("Riletto", Lang.t(en, "cmd.reloaded"));
        assertEquals("&cYou don't have permission to do that.", Lang.t(en, "cmd.no-permission"));
        assertEquals("&aAtheris ricaricato.", Lang.t(it, "cmd.reloaded"));
        // Un segnaposto ripetuto si sostituisce ovunque; la chiave spaiata in fondo si ignora
        assertEquals("Bob e Bob: {altro}", Lang.t(it, "cmd.not-online", "player", "Bob", "altro"));
        // Manca in italiano: si ripiega sull'inglese; manca ovunque: si stampa la chiave
        assertEquals("solo inglese, 1", Lang.t(it, "prova.solo-en", "a", 1));
        assertEquals("prova.nessuna", Lang.t(it, "prova.nessuna"));
        // Una lista diventa più righe
        assertEquals("uno\ndue x", Lang.t(it, "prova.righe", "a", "x"));
    }

    private static final Pattern SEGNAPOSTO = Pattern.compile("\\{[a-z0-9-]+}");

    /** Le chiavi di un file di lingua del jar, ognuna coi suoi segnaposto. */
    private Map<String, Set<String>> chiavi(String lingua) throws Exception {
        try (var in = getClass().getResourceAsStream("/lang/" + lingua + ".yml")) {
            var y = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, Set<String>> m = new TreeMap<>();
            for (String k : y.getKeys(true)) {
                if (y.isConfigurationSection(k)) continue;
                Set<String> s = new TreeSet<>();
                for (Matcher x = SEGNAPOSTO.matcher(String.valueOf(y.get(k))); x.find(); ) s.add(x.group());
                m.put(k, s);
            }
            return m;
        }
    }

    @Test
    void itEdEnHannoLeStesseChiaviEGliStessiSegnaposti() throws Exception {
        Map<String, Set<String>> it = chiavi("it"), en = chiavi("en");
        assertEquals(en.keySet(), it.keySet());
        assertEquals(en, it);
    }
}
