// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(d), d);
    }

    @Override
    public String saveToString() {
        Map<String, Object> m = piatta(this);
        return m.isEmpty() ? "" : yaml().dump(m);
    }

    private static Map<String, Object> piatta(ConfigurationSection s) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : s.getKeys(false)) m.put(k, semplice(s.get(k, null)));
        return m;
    }

    private static Object semplice(Object v) {
        if (v instanceof ConfigurationSection s) return piatta(s);
        if (v instanceof List<?> l) { List<Object> r = new ArrayList<>(); for (Object o : l) r.add(semplice(o)); return r; }
        if (v instanceof Map<?, ?> m) { Map<String, Object> r = new LinkedHashMap<>(); m.forEach((k, x) -> r.put(String.valueOf(k), semplice(x))); return r; }
        if (v instanceof Enum<?> e) return e.name();
        return v;
    }

    @Override
    public void loadFromString(String testo) throws InvalidConfigurationException {
        Object letto;
        try {
            // Comments in the text are dropped by this parse, so a later save writes none, while
            // Bukkit keeps comments and the header by default.
            letto = yaml().load(testo);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("YAML non valido: " + e.getMessage(), e);
        }
        if (letto != null && !(letto instanceof Map)) throw new InvalidConfigurationException("Il YAML non è una mappa", null);
        valori.clear();
        if (letto != null) ((Map<?, ?>) letto).forEach((k, v) -> set(String.valueOf(k), v));
    }

    public static YamlConfiguration loadConfiguration(File f) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(f);
        } catch (java.io.FileNotFoundException | java.nio.file.NoSuchFileException e) {
            // file mancante: configurazione vuota, come Bukkit
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + f, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader r) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(r);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }
}
