// Part of the stand-in server (Bukkit's plugin loader has no public counterpart here): finds the plugins in
// plugins/*.jar, in --plugin folders and among the built-in stand-ins, orders them by softdepend and builds them.
package controfigura;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

final class Caricatore {
    /**
     * Le controfigure incorporate, per nome: le loro classi sono nel jar delle controfigure e il
     * loro plugin.yml (con le altre risorse) in controfigura/&lt;cartella&gt;/. AuthMe e gli altri (MMS, Dio,
     * Backrooms, Assedio) si caricano solo se chiesti.
     */
    static final Map<String, String> INCORPORATI = new LinkedHashMap<>();
    static {
        INCORPORATI.put("Essentials", "essentials");
        INCORPORATI.put("Geyser-Spigot", "geyser");
        INCORPORATI.put("AuthMe", "authme");
        INCORPORATI.put("MMS", "altri/mms");
        INCORPORATI.put("Dio", "altri/dio");
        INCORPORATI.put("Backrooms", "altri/backrooms");
        INCORPORATI.put("Assedio", "altri/assedio");
    }
    static final Set<String> SU_RICHIESTA = Set.of("AuthMe", "MMS", "Dio", "Backrooms", "Assedio");

    private final Server server;
    private final Logger log;
    private final List<Figlio> figli = new ArrayList<>();

    Caricatore(Server server) {
        this.server = server;
        this.log = server.logger("Server");
    }

    /** Un caricatore per plugin, che cerca prima nel server, poi nel suo jar, poi negli altri plugin. */
    private final class Figlio extends URLClassLoader {
        Figlio(URL url) { super(new URL[]{url}, Server.class.getClassLoader()); }

        @Override
        protected Class<?> loadClass(String nome, boolean risolvi) throws ClassNotFoundException {
            try {
                return super.loadClass(nome, risolvi);
            } catch (ClassNotFoundException e) {
                for (Figlio f : figli) {
                    if (f == this) continue;
                    Class<?> c = f.proprio(nome);
                    if (c != null) return c;
                }
                throw e;
            }
        }

        Class<?> proprio(String nome) {
            synchronized (getClassLoadingLock(nome)) {
                Class<?> c = findLoadedClass(nome);
                if (c != null) return c;
                try { return findClass(nome); } catch (ClassNotFoundException e) { return null; }
            }
        }
    }

    List<JavaPlugin> carica(Set<String> senza, Set<String> con, List<File> extra) {
        Map<String, Descrizione> trovati = new LinkedHashMap<>();
        File[] jar = server.cartellaPlugin().listFiles((d, n) -> n.endsWith(".jar"));
        List<File> sorgenti = new ArrayList<>(jar == null ? List.of() : Arrays.asList(jar));
        sorgenti.sort(null);
        sorgenti.addAll(extra);
        for (File f : sorgenti) {
            try {
                Figlio figlio = new Figlio(f.toURI().toURL());
                URL yml = figlio.findResource("plugin.yml");
                if (yml == null) { log.severe("Could not load '" + f + "': no plugin.yml"); continue; }
                Descrizione d = Descrizione.leggi(leggi(yml), figlio, figlio::findResource);
                if (senza.contains(d.nome())) continue;
                figli.add(figlio);
                if (trovati.putIfAbsent(d.nome(), d) != null) log.severe("Ambiguous plugin name '" + d.nome() + "' in " + f);
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load '" + f + "'", e);
            }
        }
        ClassLoader mio = Server.class.getClassLoader();
        INCORPORATI.forEach((nome, cartella) -> {
            if (trovati.containsKey(nome) || senza.contains(nome) || (SU_RICHIESTA.contains(nome) && !con.contains(nome))) return;
            String base = "controfigura/" + cartella + "/";
            URL yml = mio.getResource(base + "plugin.yml");
            if (yml == null) { log.warning("The stand-in " + nome + " is not in this build"); return; }
            try {
                trovati.put(nome, Descrizione.leggi(leggi(yml), mio, n -> mio.getResource(base + n)));
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load the stand-in " + nome, e);
            }
        });
        for (String c : con)
            if (!trovati.containsKey(c)) log.warning("Unknown stand-in '" + c + "' (known: " + INCORPORATI.keySet() + ")");

        List<JavaPlugin> pronti = new ArrayList<>();
        for (Descrizione d : ordina(trovati)) {
            try {
                pronti.add(costruisci(d));
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Could not load plugin " + d.nome(), t);
            }
        }
        return pronti;
    }

    private static String leggi(URL u) throws IOException {
        var c = u.openConnection();
        c.setUseCaches(false);
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /** Chi dipende da un altro viene dopo di lui (se c'è); per il resto, l'ordine in cui sono stati trovati. */
    private static List<Descrizione> ordina(Map<String, Descrizione> trovati) {
        List<Descrizione> fuori = new ArrayList<>();
        List<Descrizione> restano = new ArrayList<>(trovati.values());
        while (!restano.isEmpty()) {
            Descrizione scelto = restano.get(0);
            for (Descrizione d : restano) {
                boolean pronto = true;
                for (String dopo : d.dopo())
                    if (trovati.containsKey(dopo) && !fuori.contains(trovati.get(dopo))) pronto = false;
                if (pronto) { scelto = d; break; }
            }
            restano.remove(scelto);
            fuori.add(scelto);
        }
        return fuori;
    }

    private JavaPlugin costruisci(Descrizione d) throws ReflectiveOperationException {
        JavaPlugin p;
        Descrizione.nascente(d);
        try {
            Class<?> c = Class.forName(d.main(), true, d.caricatore());
            p = (JavaPlugin) c.getDeclaredConstructor().newInstance();
        } finally {
            Descrizione.nascente(null);
        }
        server.getPluginManager().aggiungi(p);
        ConfigurationSection comandi = d.yml().getConfigurationSection("commands");
        // Only usage, permission and aliases are copied into each command here; Bukkit also reads
        // a command's description and permission message from plugin.yml.
        if (comandi != null) for (String nome : comandi.getKeys(false)) {
            PluginCommand pc = new PluginCommand(nome, p);
            ConfigurationSection c = comandi.getConfigurationSection(nome);
            if (c != null) {
                pc.setUsage(c.getString("usage"));
                pc.setPermission(c.getString("permission"));
                pc.setAliases(c.isList("aliases") ? c.getStringList("aliases")
                        : c.getString("aliases") == null ? List.of() : List.of(c.getString("aliases")));
            }
            server.getCommandMap().register(d.nome(), pc);
        }
        ConfigurationSection permessi = d.yml().getConfigurationSection("permissions");
        // Only each permission's default is recorded in this stub; Bukkit also registers the
        // permission's description and children.
        if (permessi != null) for (String nodo : permessi.getKeys(false))
            if (permessi.getConfigurationSection(nodo) != null)
                server.predefinito(nodo, permessi.getConfigurationSection(nodo).getString("default", "op"));
        p.getLogger().info("Loading " + p);
        // onLoad runs as soon as each plugin is built, so later plugins do not exist yet. Bukkit's
        // server builds all plugins first and only then calls onLoad on each.
        p.onLoad();
        return p;
    }
}
