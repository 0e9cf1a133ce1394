// Part of the stand-in server (no real counterpart): what a plugin.yml says, and where the plugin's classes and resources are.
package controfigura;

import java.net.URL;
import java.util.List;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** La descrizione di un plugin, letta dal suo plugin.yml. */
public record Descrizione(String nome, String main, String versione, List<String> dopo,
                          ConfigurationSection yml, ClassLoader caricatore, Function<String, URL> risorse) {

    /** La descrizione del plugin che si sta costruendo (il costruttore di JavaPlugin la legge). */
    private static volatile Descrizione nascente;

    public static Descrizione nascente() {
        if (nascente == null) throw new IllegalStateException("Un plugin si costruisce solo dal server");
        return nascente;
    }

    static void nascente(Descrizione d) { nascente = d; }

    public URL risorsa(String nome) { return risorse.apply(nome); }

    static Descrizione leggi(String testo, ClassLoader caricatore, Function<String, URL> risorse)
            throws InvalidConfigurationException {
        YamlConfiguration y = new YamlConfiguration();
        y.loadFromString(testo);
        String nome = y.getString("name"), main = y.getString("main");
        if (nome == null || main == null) throw new InvalidConfigurationException("plugin.yml senza name o main", null);
        List<String> dopo = new java.util.ArrayList<>(y.getStringList("depend"));
        dopo.addAll(y.getStringList("softdepend"));
        return new Descrizione(nome, main, y.getString("version", "?"), dopo, y, caricatore, risorse);
    }
}
