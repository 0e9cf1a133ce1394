// Stand-in for the EssentialsX plugin itself ("Essentials"): settings from config.yml, kits from kits.yml, warps and
// players' data in its folder, and command teleports with their warmup; the commands are in Comandi.
package controfigura.essentials;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import com.earth2me.essentials.ITarget;
import com.earth2me.essentials.User;

import net.ess3.api.IEssentials;
import net.ess3.api.events.teleport.PreTeleportEvent;
import net.ess3.api.events.teleport.TeleportWarmupEvent;
import net.essentialsx.api.v2.events.TeleportWarmupCancelledEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class Essentials extends JavaPlugin implements IEssentials, Listener {
    /** Un'attesa in corso: da dove è partito il giocatore e il salto prenotato. */
    private record Attesa(Location da, BukkitTask salto) {}

    private final Map<UUID, User> utenti = new HashMap<>();
    private final Map<UUID, Attesa> attese = new HashMap<>();
    private final Comandi comandi = new Comandi(this);
    private YamlConfiguration kit, warp;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        if (!new File(getDataFolder(), "kits.yml").exists()) saveResource("kits.yml", false);
        kit = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "kits.yml"));
        warp = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "warps.yml"));
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        attese.values().forEach(a -> a.salto().cancel());
        attese.clear();
    }

    @Override
    public boolean onCommand(CommandSender s, Command c, String etichetta, String[] args) {
        return comandi.esegui(s, c.getName(), args);
    }

    // ---- IEssentials ----

    @Override public User getUser(Player p) { return utente(p.getUniqueId(), true); }
    @Override public User getUser(UUID id) { return utente(id, Bukkit.getPlayer(id) != null); }

    private User utente(UUID id, boolean crea) {
        User u = utenti.get(id);
        if (u != null) return u;
        File f = new File(getDataFolder(), "userdata/" + id + ".yml");
        if (!crea && !f.exists()) return null;
        u = new User(id, f);
        utenti.put(id, u);
        return u;
    }

    @Override public Warps getWarps() { return this::nomiWarp; }

    @Override
    public Settings getSettings() {
        return new Settings() {
            @Override public boolean getPerWarpPermission() { return getConfig().getBoolean("per-warp-permission"); }
            @Override public long getTpaAcceptCancellation() { return getConfig().getLong("tpa-accept-cancellation"); }
            @Override public double getTeleportCooldown() { return getConfig().getDouble("teleport-cooldown"); }
        };
    }

    @Override
    public Kits getKits() {
        return new Kits() {
            @Override public Set<String> getKitKeys() {
                ConfigurationSection s = kit.getConfigurationSection("kits");
                return s == null ? Set.of() : s.getKeys(false);
            }
            @Override public Map<String, Object> getKit(String nome) {
                ConfigurationSection s = kit.getConfigurationSection("kits." + nome);
                return s == null ? null : s.getValues(false);
            }
        };
    }

    @Override
    public ItemDb getItemDb() {
        // Only Bukkit material names are matched here, and air is refused; the EssentialsX item
        // database also resolves its own item aliases.
        return nome -> {
            Material m = Material.matchMaterial(nome);
            if (m == null || m.isAir()) throw new Exception("Unknown item name: " + nome);
            return new ItemStack(m);
        };
    }

    // ---- Warp ----

    private Collection<String> nomiWarp() {
        ConfigurationSection s = warp.getConfigurationSection("warps");
        return s == null ? new ArrayList<>() : new ArrayList<>(s.getKeys(false));
    }

    /** Il nome esatto del warp (senza badare alle maiuscole), o null. */
    String nomeWarp(String nome) {
        for (String w : nomiWarp()) if (w.equalsIgnoreCase(nome)) return w;
        return null;
    }

    Location luogoWarp(String nome) {
        ConfigurationSection s = warp.getConfigurationSection("warps." + nome);
        return s == null ? null : luogo(s);
    }

    void mettiWarp(String nome, Location dove) {
        String c = nomeWarp(nome);
        if (c != null) warp.set("warps." + c, null);
        warp.set("warps." + nome, mappa(dove));
        try {
            warp.save(new File(getDataFolder(), "warps.yml"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save warps.yml", e);
        }
    }

    /** Un luogo scritto in yml: mondo, x, y, z, yaw, pitch. */
    public static Map<String, Object> mappa(Location l) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("world", l.getWorld().getName());
        m.put("x", l.getX()); m.put("y", l.getY()); m.put("z", l.getZ());
        m.put("yaw", (double) l.getYaw()); m.put("pitch", (double) l.getPitch());
        return m;
    }

    /** Il luogo scritto con {@link #mappa}; null se il suo mondo non c'è. */
    public static Location luogo(ConfigurationSection s) {
        World w = Bukkit.getWorld(s.getString("world", ""));
        return w == null ? null : new Location(w, s.getDouble("x"), s.getDouble("y"), s.getDouble("z"),
                (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }

    // ---- Teletrasporti da comando ----

    /**
     * Sposta {@code chi} verso {@code verso} per conto di {@code autore} (che ne porta il cooldown): l'attesa
     * configurata (o quella data da TeleportWarmupEvent) sull'orologio del server, interrotta se chi parte
     * cammina, poi PreTeleportEvent e il salto.
     */
    void salta(User chi, User autore, ITarget verso) {
        Player p = chi.getBase(), pa = autore.getBase();
        if (p == null) return;
        double cd = getSettings().getTeleportCooldown();
        long resta = autore.getLastTeleportTimestamp() + (long) (cd * 1000) - System.currentTimeMillis();
        if (cd > 0 && resta > 0 && pa != null && !pa.hasPermission("essentials.teleport.cooldown.bypass")) {
            pa.sendMessage("Time before next teleport: " + secondi((resta + 999) / 1000) + ".");
            return;
        }
        ferma(p.getUniqueId());
        var e = new TeleportWarmupEvent(chi, autore, verso, TeleportCause.COMMAND, getConfig().getDouble("teleport-delay"));
        if (!e.callEvent()) return;
        long tick = Math.round(e.getDelay() * 20);
        if (tick <= 0) { arriva(chi, autore, verso); return; }
        p.sendMessage("Teleportation will commence in " + secondi((tick + 19) / 20) + ". Don't move.");
        UUID id = p.getUniqueId();
        BukkitTask t = Bukkit.getScheduler().runTaskLater(this, () -> {
            attese.remove(id);
            arriva(chi, autore, verso);
        }, tick);
        attese.put(id, new Attesa(p.getLocation(), t));
    }

    private void arriva(User chi, User autore, ITarget verso) {
        Player p = chi.getBase();
        if (p == null) return;
        Location dove = verso.getLocation();
        if (dove == null || dove.getWorld() == null) { p.sendMessage("The destination is not there any more."); return; }
        if (!new PreTeleportEvent(chi, TeleportCause.COMMAND, verso).callEvent()) return;
        p.sendMessage("Teleporting...");
        if (p.teleport(dove, TeleportCause.COMMAND)) autore.saltato(System.currentTimeMillis());
    }

    static String secondi(long n) { return n + (n == 1 ? " second" : " seconds"); }

    /** Toglie l'attesa in corso, senza avvisare; vero se c'era. */
    private boolean ferma(UUID id) {
        Attesa a = attese.remove(id);
        if (a != null) a.salto().cancel();
        return a != null;
    }

    /** Chi cambia blocco (o mondo) durante l'attesa la perde. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMuove(PlayerMoveEvent e) {
        Attesa a = attese.get(e.getPlayer().getUniqueId());
        Location da = a == null ? null : a.da(), l = e.getTo();
        if (da == null || (l.getWorld() == da.getWorld() && l.getBlockX() == da.getBlockX()
                && l.getBlockY() == da.getBlockY() && l.getBlockZ() == da.getBlockZ())) return;
        ferma(e.getPlayer().getUniqueId());
        e.getPlayer().sendMessage("Pending teleportation request cancelled.");
        new TeleportWarmupCancelledEvent(e.getPlayer(), TeleportWarmupCancelledEvent.CancelReason.MOVE, true).callEvent();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) { ferma(e.getPlayer().getUniqueId()); }
}
