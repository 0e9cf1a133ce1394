package it.f66.atheris;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Testi localizzati. Carica {@code lang/<lingua>.yml} dal jar (base) e dalla
 * cartella dati del plugin (personalizzazioni: sovrascrivono). Testo con
 * segnaposto {@code {nome}}, colori &amp; e &amp;#rrggbb; le liste YAML diventano
 * più righe. {@link #t} dà il testo, {@link #c} il componente Adventure.
 */
final class Lang {

    static final List<String> LINGUE = List.of("it", "en");

    private static final LegacyComponentSerializer AMP =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    /** lingua -> (chiave -> valore). */
    private static final Map<String, Map<String, Object>> testi = new HashMap<>();
    private static String console = "en";

    private Lang() {}

    static void carica(Plugin plugin, String linguaConsole) {
        // An unsupported console language falls back to "en".
        console = LINGUE.contains(linguaConsole) ? linguaConsole : "en";
        testi.clear();
        for (String lang : LINGUE) {
            Map<String, Object> piatto = new HashMap<>();
            // base dal jar
            try (InputStream in = plugin.getResource("lang/" + lang + ".yml")) {
                if (in != null) {
                    piatta(YamlConfiguration.loadConfiguration(
                            new InputStreamReader(in, StandardCharsets.UTF_8)), piatto);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "lang/" + lang + ".yml (jar)", e);
            }
            // personalizzazioni dell'utente
            File f = new File(plugin.getDataFolder(), "lang/" + lang + ".yml");
            if (f.isFile()) {
                // The user file is read after the jar file, so its keys overwrite the jar's.
                try { piatta(YamlConfiguration.loadConfiguration(f), piatto); }
                catch (RuntimeException e) { plugin.getLogger().log(Level.WARNING, f.getPath(), e); }
            }
            testi.put(lang, piatto);
        }
    }

    /**
     * getKeys(true) gives full dotted paths such as "tp.spam-wait". Sections are skipped and only
     * leaves are stored.
     */
    private static void piatta(ConfigurationSection sez, Map<String, Object> piatto) {
        for (String k : sez.getKeys(true)) {
            Object v = sez.get(k);
            if (!(v instanceof ConfigurationSection)) piatto.put(k, v);
        }
    }

    /** Lingua del giocatore (client), ripiegando sull'inglese; la console usa quella in config. */
    static String di(CommandSender sender) {
        if (sender instanceof Player p) {
            Locale loc = p.locale();
            // Only an Italian client locale maps to "it". Every other locale, or none, gets "en".
            return loc != null && "it".equalsIgnoreCase(loc.getLanguage()) ? "it" : "en";
        }
        return console;
    }

    /** Testo localizzato con segnaposto a coppie chiave, valore. Le liste YAML escono come più righe. */
    static String t(CommandSender sender, String chiave, Object... kv) {
        Object grezza = valore(di(sender), chiave);
        String s = grezza instanceof List<?> l
                ? String.join("\n", l.stream().map(String::valueOf).toList())
                : grezza == null ? chiave : String.valueOf(grezza);
        return sostituisci(s, kv);
    }

    /** Come {@link #t} ma già come componente Adventure. */
    static Component c(CommandSender sender, String chiave, Object... kv) {
        return colori(t(sender, chiave, kv));
    }

    /** Codici &amp; e &amp;#rrggbb → componente. */
    static Component colori(String s) {
        return AMP.deserialize(s == null ? "" : s);
    }

    /** Toglie i codici &amp; (colori e formati) e i colori &amp;#rrggbb. */
    static String nudo(String s) {
        // The legacy pattern cannot match "&#" because "#" is not in its set. Hex colours are
        // removed only by the second pattern.
        return s == null ? "" : s.replaceAll("&[0-9a-fk-orA-FK-OR]", "").replaceAll("&#[0-9a-fA-F]{6}", "");
    }

    /** I &amp;codici → §; i colori &amp;#rrggbb si tolgono. */
    static String sezione(String s) {
        // $1 keeps the code character, so "&a" becomes "§a".
        return s == null ? "" : s.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1").replaceAll("&#[0-9a-fA-F]{6}", "");
    }

    /** Sceglie la voce per la lingua di chi guarda, da una ConfigurationSection o
     *  da una Map con le chiavi "it"/"en" (ripiego su "en", poi "it"). Una voce
     *  semplice vale per tutte le lingue. */
    static String scelta(CommandSender sender, Object voce) {
        if (voce == null) return null;
        if (voce instanceof ConfigurationSection sez) {
            String s = sez.getString(di(sender));
            // Falls back to "en", then "it".
            return s != null ? s : sez.getString("en", sez.getString("it"));
        }
        if (voce instanceof Map<?, ?> m) {
            Object s = m.get(di(sender));
            if (s == null) s = m.get("en");
            if (s == null) s = m.get("it");
            return s == null ? null : String.valueOf(s);
        }
        return String.valueOf(voce);
    }

    private static Object valore(String lingua, String chiave) {
        Map<String, Object> m = testi.get(lingua);
        Object v = m == null ? null : m.get(chiave);
        // A key missing in the player's language is looked up in "en".
        if (v == null && !"en".equals(lingua)) {
            Map<String, Object> en = testi.get("en");
            v = en == null ? null : en.get(chiave);
        }
        return v;
    }

    static String sostituisci(String s, Object... kv) {
        String r = s;
        // Arguments come in key/value pairs, and an odd trailing key is ignored. ("player", "Bob")
        // turns "{player}" into "Bob". Replacements run in order, so an inserted value containing
        // a later placeholder is replaced too.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            r = r.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
        }
        return r;
    }
}
