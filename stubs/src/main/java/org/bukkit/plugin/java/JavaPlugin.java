// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: a plugin's data folder, resources, config, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import controfigura.Descrizione;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private final Descrizione descrizione;
    private final File cartella;
    private final Logger logger;
    private volatile boolean acceso;
    private FileConfiguration config;

    /** Il server prepara la descrizione prima di costruire la classe principale. */
    protected JavaPlugin() {
        descrizione = Descrizione.nascente();
        cartella = new File(controfigura.Server.get().cartellaPlugin(), descrizione.nome());
        logger = controfigura.Server.get().logger(descrizione.nome());
    }

    @Override public final String getName() { return descrizione.nome(); }
    @Override public final boolean isEnabled() { return acceso; }
    @Override public final File getDataFolder() { return cartella; }
    @Override public final Logger getLogger() { return logger; }
    public final Server getServer() { return controfigura.Server.get(); }

    /** Per il server: accende o spegne il plugin. */
    public final void setEnabled(boolean si) {
        if (acceso == si) return;
        acceso = si;
        if (si) onEnable(); else onDisable();
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    @Override
    public final InputStream getResource(String nome) {
        URL u = descrizione.risorsa(nome);
        if (u == null) return null;
        try {
            URLConnection c = u.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String nome, boolean sostituisci) {
        // Bukkit's version first rejects a null or empty name with IllegalArgumentException; here
        // null fails on this replace and an empty name gets no check.
        nome = nome.replace('\\', '/');
        File fuori = new File(cartella, nome);
        try (InputStream in = getResource(nome)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + nome + "' cannot be found");
            if (fuori.exists() && !sostituisci) {
                logger.warning("Could not save " + fuori.getName() + " to " + fuori + " because " + fuori.getName() + " already exists.");
                return;
            }
            fuori.getParentFile().mkdirs();
            Files.copy(in, fuori.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + fuori.getName() + " to " + fuori, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(cartella, "config.yml").exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Rilegge config.yml dalla cartella, con quella del jar come valori predefiniti. */
    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(cartella, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            logger.log(Level.WARNING, "config.yml", e);
        }
        config = c;
    }

    /** Il comando dichiarato nel plugin.yml di questo plugin (per nome o alias). */
    public PluginCommand getCommand(String nome) {
        var map = controfigura.Server.get().getCommandMap();
        Command c = map.getCommand(getName().toLowerCase(Locale.ROOT) + ":" + nome.toLowerCase(Locale.ROOT));
        if (c == null) c = map.getCommand(nome);
        return c instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    @Override public boolean onCommand(CommandSender s, Command c, String etichetta, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender s, Command c, String etichetta, String[] args) { return null; }

    @Override public String toString() { return getName() + " v" + descrizione.versione(); }
}
