// Stand-in for EssentialsX's com.earth2me.essentials.User: a player's homes, ignored players, kit uses and last
// teleport (kept in plugins/Essentials/userdata/<uuid>.yml) and the teleport requests waiting for them.
package com.earth2me.essentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import controfigura.essentials.Essentials;

public class User {
    /** Una richiesta di teletrasporto ricevuta: da chi, se è un «vieni da me» (tpahere) e quando. */
    public static final class TpaRequest {
        public final UUID chi;
        public final String nome;
        public final long quando;
        private final boolean qui;

        public TpaRequest(UUID chi, String nome, boolean qui, long quando) {
            this.chi = chi; this.nome = nome; this.qui = qui; this.quando = quando;
        }

        public boolean isHere() { return qui; }
    }

    private final UUID id;
    private final File file;
    private final YamlConfiguration dati;
    /** Le richieste ricevute, dalla più vecchia alla più nuova; una sola per mittente. */
    public final Map<UUID, TpaRequest> richieste = new LinkedHashMap<>();

    public User(UUID id, File file) {
        this.id = id;
        this.file = file;
        this.dati = YamlConfiguration.loadConfiguration(file);
    }


    /** Il giocatore, se è online. */
    public Player getBase() { return Bukkit.getPlayer(id); }

    /** La casa con questo nome; null se non c'è o se il suo mondo non esiste. */
    public Location getHome(String nome) {
        ConfigurationSection s = dati.getConfigurationSection("homes." + nome.toLowerCase(Locale.ROOT));
        return s == null ? null : Essentials.luogo(s);
    }

    public List<String> getHomes() {
        ConfigurationSection s = dati.getConfigurationSection("homes");
        return s == null ? new ArrayList<>() : new ArrayList<>(s.getKeys(false));
    }

    public boolean isIgnoredPlayer(User altro) { return dati.getStringList("ignore").contains(altro.id.toString()); }

    public long getLastTeleportTimestamp() { return dati.getLong("last-teleport"); }

    // ---- Per la controfigura ----

    /** Mette (o toglie, con null) una casa. */
    public void casa(String nome, Location dove) {
        dati.set("homes." + nome.toLowerCase(Locale.ROOT), dove == null ? null : Essentials.mappa(dove));
        salva();
    }

    /** Ignora l'altro, o smette; vero se ora lo ignora. */
    public boolean ignora(User altro) {
        List<String> l = dati.getStringList("ignore");
        boolean ora = !l.remove(altro.id.toString());
        if (ora) l.add(altro.id.toString());
        dati.set("ignore", l);
        salva();
        return ora;
    }

    public void saltato(long quando) { dati.set("last-teleport", quando); salva(); }

    /** Quando ha preso il kit l'ultima volta (ms), 0 se mai. */
    public long kitPreso(String kit) { return dati.getLong("kits." + kit.toLowerCase(Locale.ROOT)); }

    public void kitPreso(String kit, long quando) { dati.set("kits." + kit.toLowerCase(Locale.ROOT), quando); salva(); }

    private void salva() {
        try {
            dati.save(file);
        } catch (IOException e) {
            java.util.logging.Logger.getLogger("Server").log(Level.SEVERE, "Could not save " + file, e);
        }
    }
}
