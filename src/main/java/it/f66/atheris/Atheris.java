/*
 * Main plugin class: on enable it adds missing config sections, builds the shared components,
 * registers listeners and the command, and starts three repeating tasks. The Essentials and Geyser
 * wrappers are optional and stay null if the plugin is absent or fails to load. The components
 * reach each other through the package-private fields here. The public richiesta, chiudi and
 * conferma methods form an API for other plugins; each moves to the main thread before touching
 * requests or screens. The join and quit handlers set up the star and pending friend requests
 * after a delay, and release per-player state.
 */
package it.f66.atheris;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Il menu del server, con le integrazioni facoltative di Essentials e Geyser.
 */
public final class Atheris extends JavaPlugin implements Listener {

    /** Con -Datheris.bedrock=tutti ogni giocatore è trattato come Bedrock. */
    private static final boolean TUTTI_BEDROCK =
            "tutti".equals(System.getProperty("atheris.bedrock"));

    /**
     * Package-private references shared by all components; ess and moduli can be null, so every
     * use checks for null first.
     */
    Cfg cfg;
    Dati dati;
    Vista vista;
    Cassa cassa;
    Menu menu;
    Stella stella;
    Richieste richieste;
    Effetti effetti;
    Altri altri;
    Amici amici;
    Rapidi rapidi;
    Ess ess;
    Moduli moduli;

    @Override
    public void onEnable() {
        // Copio la config e la versione italiana se mancano, e aggiungo le sezioni nuove
        saveDefaultConfig();
        // saveResource is called with replace set to false, and only when the file is missing, so
        // an existing Italian config is never overwritten.
        if (!new File(getDataFolder(), "config-it.yml").isFile())
            saveResource("config-it.yml", false);

        // Sections are appended before reloadConfig so the config that is loaded already contains
        // them.
        for (String l : List.of("config.yml", "config-it.yml"))
            aggiungiSezione(l, "quick");
        reloadConfig();
        // cfg must exist before Lang.carica, which receives cfg.lingua.
        cfg = new Cfg(getConfig());
        Lang.carica(this, cfg.lingua);

        dati = new Dati(this);
        altri = new Altri();
        vista = new Vista(this);
        cassa = new Cassa(this);
        menu = new Menu(this);
        menu.carica();
        stella = new Stella(this);
        richieste = new Richieste(this);
        effetti = new Effetti(this);
        amici = new Amici(this);
        rapidi = new Rapidi(this);

        var pm = getServer().getPluginManager();
        // Five listeners are registered here; ess is registered separately, and only if it was
        // built.
        for (Listener l : new Listener[]{this, vista, cassa, stella, richieste})
            pm.registerEvents(l, this);

        // Essentials è facoltativo
        Plugin essentials = pm.getPlugin("Essentials");
        // Catching LinkageError keeps the plugin running when Essentials classes cannot be linked;
        // ess then stays null.
        if (essentials != null && essentials.isEnabled()) {
            try {
                ess = new Ess(this, essentials);
                pm.registerEvents(ess, this);
            } catch (LinkageError | RuntimeException e) {
                ess = null;
                getLogger().warning(Lang.t(null, "log.essentials-error", "error", e));
            }
        }

        // Geyser è facoltativo
        Plugin geyser = pm.getPlugin("Geyser-Spigot");
        if (geyser != null && geyser.isEnabled()) {
            try {
                moduli = new Moduli(this);
            } catch (LinkageError | RuntimeException e) {
                moduli = null;
                getLogger().warning(Lang.t(null, "log.geyser-error", "error", e));
            }
        }

        // getCommand returns null for a command not declared in the plugin descriptor, hence the
        // check.
        for (String nome : new String[]{"atheris"}) {
            PluginCommand c = getCommand(nome);
            if (c != null) {
                c.setExecutor(this);
                c.setTabCompleter(this);
            }
        }

        // Every 10 ticks (half a second at 20 ticks per second), starting after one second,
        // pending requests and screen deadlines are advanced.
        getServer().getScheduler().runTaskTimer(this, () -> {
            richieste.giro();
            vista.scadenze();
        }, 20L, 10L);
        // dati.giro runs every 100 ticks, that is every five seconds.
        getServer().getScheduler().runTaskTimer(this, dati::giro, 100L, 100L);
        // Ricontrollo la stella ogni due secondi
        getServer().getScheduler().runTaskTimer(this, () -> {
            // Dead players are skipped.
            for (Player p : Bukkit.getOnlinePlayers()) if (!p.isDead()) stella.sistema(p);
        }, 40L, 40L);

        // Giocatori già online
        for (Player p : Bukkit.getOnlinePlayers()) entra(p);

        // Each optional integration is logged as "ok" when active and "-" otherwise.
        getLogger().info(Lang.t(null, "log.started",
                "essentials", ess != null ? "ok" : "-",
                "geyser", moduli != null ? "ok" : "-"));
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that stopped partway; dati.chiudi runs last, after
        // effects, stars and open screens are cleared.
        if (effetti != null) effetti.fermaTutti();
        if (stella != null)  for (Player p : Bukkit.getOnlinePlayers()) stella.togli(p);
        if (vista != null)   for (Player p : Bukkit.getOnlinePlayers()) vista.chiudi(p);
        if (dati != null)    dati.chiudi();
    }

    /** Aggiunge alla config la sezione se manca, copiandola dal modello nel jar. */
    private void aggiungiSezione(String file, String sezione) {
        File su = new File(getDataFolder(), file);
        // Only acts when the file already exists and lacks the top-level key.
        if (!su.isFile() || YamlConfiguration.loadConfiguration(su).contains(sezione)) return;
        try (var in = getResource(file)) {
            if (in == null) return;
            // CRLF is normalized so the "\n" + section + ":" search matches the key at the start
            // of a line.
            String modello = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n");
            int da = modello.indexOf("\n" + sezione + ":");
            if (da < 0) return;
            String esistente = Files.readString(su.toPath(), StandardCharsets.UTF_8);
            if (!esistente.endsWith("\n")) esistente += "\n";
            // Everything from the key to the end of the template is appended; because the
            // substring starts with "\n" and esistente ends with one, a blank line separates the
            // old text from the new.
            Files.writeString(su.toPath(), esistente + modello.substring(da), StandardCharsets.UTF_8);
            getLogger().info(file + ": aggiunta la sezione '" + sezione + "'");
        } catch (IOException e) {
            getLogger().warning(file + ": " + e);
        }
    }

    // ------------------------------------------------------------------
    //  Bedrock
    // ------------------------------------------------------------------

    boolean bedrock(Player p) {
        // The atheris.bedrock=tutti system property makes every player count as Bedrock, with or
        // without Geyser.
        if (TUTTI_BEDROCK) return true;
        return moduli != null && moduli.bedrock(p);
    }

    // ------------------------------------------------------------------
    //  API per gli altri plugin
    // ------------------------------------------------------------------

    /** Il giocatore esegue il comando, come se l'avesse scritto di suo. */
    void esegui(Player p, String comando) {
        // A leading slash is stripped and then added back, so "spawn" and "/spawn" both become
        // "/spawn".
        p.chat("/" + (comando.startsWith("/") ? comando.substring(1) : comando));
    }

    /** Apro il menu, se il giocatore ha fatto il login. */
    void apriMenu(Player p) {
        // Not logged in means nothing happens; altri.autenticato treats every player as logged in
        // when AuthMe is absent or fails.
        if (!altri.autenticato(p)) return;
        vista.radice(p);
    }

    /**
     * Apre una richiesta al giocatore, passando al thread principale se serve.
     *
     * @param tipo     tipo della richiesta
     * @param secondi  durata della richiesta in secondi
     */
    public void richiesta(Player p, String tipo, Map<String, String> parametri, int secondi) {
        if (p == null || tipo == null) return;
        // Off the main thread, the call schedules itself again on the main thread and returns;
        // isOnline is then checked there, since the player may have left in the meantime.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this, () -> richiesta(p, tipo, parametri, secondi));
            return;
        }
        if (!p.isOnline()) return;
        var mappa = parametri == null ? Map.<String, String>of() : parametri;
        // The request id is taken from "id", then from "player", then is empty; a null map counts
        // as empty.
        String id = mappa.getOrDefault("id", mappa.getOrDefault("player", ""));
        richieste.arriva(p, tipo, id, mappa, secondi, true);
    }

    /** Chiude le richieste del tipo dato. */
    public void chiudi(Player p, String tipo) {
        if (p == null) return;
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this, () -> chiudi(p, tipo));
            return;
        }
        // Passes a null id, unlike the three-argument overload.
        richieste.chiudi(p, tipo, null);
    }

    /** Chiude le richieste del tipo e dell'identificativo dati. */
    public void chiudi(Player p, String tipo, String id) {
        if (p == null) return;
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this, () -> chiudi(p, tipo, id));
            return;
        }
        richieste.chiudi(p, tipo, id);
    }

    /**
     * Chiede conferma con una scelta sì/no; con sì l'azione è eseguita, con no si chiude e basta.
     */
    public void conferma(Player p, String titolo, String corpo, String si, String no,
                         Runnable onSi) {
        if (p == null || onSi == null) return;
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this,
                    () -> conferma(p, titolo, corpo, si, no, onSi));
            return;
        }
        if (!p.isOnline()) return;
        // The yes button closes the screen before running onSi; the no button only closes it.
        var s = new Schermata(Schermata.Tipo.SCELTA, titolo, corpo);
        s.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime",
                si, null, x -> { vista.chiudi(x); onSi.run(); }).aspetto(Schermata.Aspetto.VERDE));
        s.voce(new Schermata.Voce(Material.RED_DYE, "textures/items/dye_powder_red",
                no, null, vista::chiudi).aspetto(Schermata.Aspetto.ROSSO));
        s.senzaIndietro = true;
        s.dialogo = true;
        // Any open screen is closed before the dialog opens.
        vista.chiudi(p);
        vista.apri(p, s);
    }

    // ------------------------------------------------------------------
    //  Eventi
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntra(PlayerJoinEvent e) {
        entra(e.getPlayer());
    }

    private void entra(Player p) {
        // The name-to-UUID link is saved at once so lookups by name work before the delayed step
        // runs.
        dati.nome(p.getUniqueId(), p.getName());
        // Dopo due secondi, se è ancora online
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The step runs 40 ticks (two seconds) later, and only if the player is still online.
            if (!p.isOnline()) return;
            stella.sistema(p);
            amici.entra(p);
        }, 40L);
    }

    /**
     * At MONITOR priority this runs after other handlers and releases per-player state in menu,
     * rapidi, cassa and effetti.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        menu.esce(e.getPlayer().getUniqueId());
        rapidi.esce(e.getPlayer().getUniqueId());
        cassa.esce(e.getPlayer());
        effetti.annullato(e.getPlayer());
    }

    /** Tolgo la stella prima degli altri plugin. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEscePrima(PlayerQuitEvent e) {
        stella.togli(e.getPlayer());
    }

    // ------------------------------------------------------------------
    //  Comandi
    // ------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String etichetta, String[] a) {
        // With no arguments a player gets the menu, and the console gets the usage text.
        if (a.length == 0) {
            if (sender instanceof Player p) apriMenu(p);
            else sender.sendMessage(Lang.c(sender, "cmd.usage"));
            return true;
        }
        // Unknown subcommands fall through to default and open the menu.
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                if (!sender.hasPermission("atheris.staff")) {
                    sender.sendMessage(Lang.c(sender, "cmd.no-permission")); return true;
                }
                reloadConfig();
                cfg = new Cfg(getConfig());
                Lang.carica(this, cfg.lingua);
                menu.carica();
                sender.sendMessage(Lang.c(sender, "cmd.reloaded"));
            }
            case "on", "off" -> {
                boolean acceso = a[0].toLowerCase(Locale.ROOT).equals("on");
                Player bersaglio;
                // Targeting another player needs atheris.staff, and only online players can be
                // targeted.
                if (a.length > 1) {
                    if (!sender.hasPermission("atheris.staff")) {
                        sender.sendMessage(Lang.c(sender, "cmd.no-permission")); return true;
                    }
                    bersaglio = Bukkit.getPlayerExact(a[1]);
                    if (bersaglio == null) {
                        sender.sendMessage(Lang.c(sender, "cmd.not-online", "player", a[1]));
                        return true;
                    }
                } else if (sender instanceof Player p) {
                    bersaglio = p;
                } else {
                    sender.sendMessage(Lang.c(sender, "cmd.usage")); return true;
                }
                // The star setting is saved, then the star is applied at once.
                dati.di(bersaglio.getUniqueId()).stella = acceso;
                dati.cambiato();
                stella.sistema(bersaglio);
                bersaglio.sendMessage(Lang.c(bersaglio,
                        acceso ? "star.now-on" : "star.now-off", "slot", cfg.casellaStella + 1));
                // The sender gets a separate message only when the target is someone else.
                if (bersaglio != sender) sender.sendMessage(Lang.c(sender,
                        acceso ? "cmd.star-on-other" : "cmd.star-off-other", "player", bersaglio.getName()));
            }
            case "warpicon" -> {
                if (!sender.hasPermission("atheris.staff")) {
                    sender.sendMessage(Lang.c(sender, "cmd.no-permission")); return true;
                }
                if (!(sender instanceof Player p) || a.length < 2) {
                    sender.sendMessage(Lang.c(sender, "cmd.warpicon-usage")); return true;
                }
                String conosciuto = null;
                // Matched against Essentials warps ignoring case, and the stored spelling is kept;
                // without Essentials the list is empty, so every name is unknown.
                for (String w : ess != null ? ess.tuttiWarp() : List.<String>of())
                    if (w.equalsIgnoreCase(a[1])) conosciuto = w;
                if (conosciuto == null) {
                    sender.sendMessage(Lang.c(sender, "cmd.warpicon-unknown", "warp", a[1]));
                    return true;
                }
                var tenuta = p.getInventory().getItemInMainHand();
                // A mano vuota si torna all'icona predefinita
                Material icona = tenuta.getType().isAir() ? null : tenuta.getType();
                try {
                    menu.mettiIcona(conosciuto, icona);
                } catch (IOException | InvalidConfigurationException e) {
                    getLogger().log(Level.WARNING, "warp-icons.yml", e);
                    sender.sendMessage(Lang.c(sender, "cmd.warpicon-error")); return true;
                }
                sender.sendMessage(icona == null
                        ? Lang.c(sender, "cmd.warpicon-reset", "warp", conosciuto)
                        : Lang.c(sender, "cmd.warpicon-set", "warp", conosciuto,
                                "item", icona.getKey().getKey()));
            }
            default -> {
                if (sender instanceof Player p) apriMenu(p);
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String etichetta, String[] a) {
        var out = new ArrayList<String>();
        if (a.length == 1) {
            var pool = sender.hasPermission("atheris.staff")
                    ? List.of("on", "off", "reload", "warpicon") : List.of("on", "off");
            for (String c : pool) if (c.startsWith(a[0].toLowerCase(Locale.ROOT))) out.add(c);
        } else if (a.length == 2 && sender.hasPermission("atheris.staff")
                && a[0].equalsIgnoreCase("warpicon") && ess != null) {
            for (String w : ess.tuttiWarp())
                if (w.toLowerCase(Locale.ROOT).startsWith(a[1].toLowerCase(Locale.ROOT))) out.add(w);
        } else if (a.length == 2 && sender.hasPermission("atheris.staff")
                && (a[0].equalsIgnoreCase("on") || a[0].equalsIgnoreCase("off"))) {
            for (Player p : Bukkit.getOnlinePlayers())
                if (p.getName().toLowerCase(Locale.ROOT).startsWith(a[1].toLowerCase(Locale.ROOT)))
                    out.add(p.getName());
        }
        return out;
    }
}
