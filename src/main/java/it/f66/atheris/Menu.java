/*
 * Builds the plugin's menu screens (Schermata objects) from menu.yml and warp-icons.yml, and wires
 * every entry's click to commands, confirmations, text prompts or player, member and faction
 * pickers. carica must run first: it loads the YAML into yml and the icon map, and until then the
 * builders see an empty configuration. principale builds the root screen from the "now" and "main"
 * lists. Page entries pass condizioni and are then turned into items by voce, or by incorporata
 * for builtins, while haVoci hides links to pages with nothing usable. A click flows through usa,
 * an optional picker, testo, conferma and finally esegui. Shared state is yml, warpIcone, the
 * sezioni cache and the per-session introVista set.
 */
package it.f66.atheris;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Costruisce le schermate dal menu.yml. */
final class Menu {

    private final Atheris plugin;
    /**
     * Starts as an empty configuration, so any screen built before carica finds no pages and no
     * entries rather than failing.
     */
    private YamlConfiguration yml = new YamlConfiguration();
    /**
     * UUIDs of players who dismissed the intro during this session; esce and the "intro again"
     * setting remove them, so introDaMostrare can show it again.
     */
    private final Set<UUID> introVista = new HashSet<>();

    Menu(Atheris plugin) { this.plugin = plugin; }

    /**
     * Maps a lowercased warp name to a two-slot array: the Java material name first, then the
     * Bedrock texture path; either slot may be null. caricaIcone replaces the whole map instead of
     * editing it.
     */
    private Map<String, String[]> warpIcone = Map.of();

    /**
     * Loads menu.yml, copying the bundled one if none exists. On a parse or read error the bundled
     * copy is used in memory only, and the broken file on disk is left alone. That early return
     * skips the version check, so a broken file is never renamed.
     */
    void carica() {
        // The section cache is keyed by the identity of map objects from the previous tree, so its
        // entries could never be hit again after a reload and must be dropped first.
        sezioni.clear();      caricaIcone();
        File f = new File(plugin.getDataFolder(), "menu.yml");
        if (!f.isFile()) plugin.saveResource("menu.yml", false);
        yml = new YamlConfiguration();
        try {
            yml.load(f);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().log(Level.SEVERE, Lang.t(null, "log.menu-broken"), e);
            try (InputStream in = plugin.getResource("menu.yml")) {
                yml = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ex) { yml = new YamlConfiguration(); }
            return;
        }
        // Se il menu incluso nel plugin ha una versione più nuova, quello vecchio si mette da parte e si salva il nuovo.
        int attesa;
        // A missing bundled resource or a read error counts as version 0, which is never greater
        // than the file's value, so the file on disk is kept.
        try (InputStream in = plugin.getResource("menu.yml")) {
            attesa = in == null ? 0
                    : YamlConfiguration.loadConfiguration(
                            new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getInt("menu-version");
        } catch (IOException e) { attesa = 0; }
        // Example: bundled menu-version 3, file version 2, so the file is renamed to
        // menu.yml.v2-<millis>, the bundled copy is saved and loaded. A file with no menu-version
        // reads as 0, so any bundled version of 1 or more replaces it.
        if (attesa > yml.getInt("menu-version")) {
            File vecchio = new File(plugin.getDataFolder(),
                    "menu.yml.v" + yml.getInt("menu-version") + "-" + System.currentTimeMillis());
            // If the rename fails, the old file stays loaded, nothing is overwritten and no
            // warning is logged.
            if (f.renameTo(vecchio)) {
                plugin.saveResource("menu.yml", false);
                yml = YamlConfiguration.loadConfiguration(f);
                plugin.getLogger().warning(Lang.t(null, "log.menu-updated", "old", vecchio.getName()));
            }
        }
    }

    /** Icone delle warp da warp-icons.yml, per Java e per Bedrock. */
    private void caricaIcone() {
        File f = new File(plugin.getDataFolder(), "warp-icons.yml");
        if (!f.isFile()) plugin.saveResource("warp-icons.yml", false);
        Map<String, String[]> mappa = new HashMap<>();
        ConfigurationSection s = YamlConfiguration.loadConfiguration(f).getConfigurationSection("icons");
        if (s != null) for (String k : s.getKeys(false)) {
            ConfigurationSection riga = s.getConfigurationSection(k);
            if (riga != null)
                mappa.put(k.toLowerCase(Locale.ROOT),
                        new String[]{riga.getString("icon"), riga.getString("bedrock-icon")});
        }
        warpIcone = mappa;
    }

    /**
     * Sets or clears the Java icon of one warp in warp-icons.yml and then reloads the in-memory
     * map. Load and save errors propagate, and in that case warpIcone is left as it was.
     */
    void mettiIcona(String nome, Material m) throws IOException, InvalidConfigurationException {
        File f = new File(plugin.getDataFolder(), "warp-icons.yml");
        YamlConfiguration y = new YamlConfiguration();
        if (f.isFile()) y.load(f);
        String chiave = nome;
        ConfigurationSection s = y.getConfigurationSection("icons");
        if (s != null) for (String k : s.getKeys(false))
            if (k.equalsIgnoreCase(nome)) chiave = k;
        y.set("icons." + chiave + ".icon", m == null ? null : m.name());
        ConfigurationSection riga = y.getConfigurationSection("icons." + chiave);
        // Example: an entry that held only icon gets null, becomes an empty section and is removed
        // entirely. An entry that also holds bedrock-icon stays, with just that key.
        if (riga != null && riga.getKeys(false).isEmpty()) y.set("icons." + chiave, null);
        // Keeps an icons section in the saved file even after its last entry has been removed.
        if (y.getConfigurationSection("icons") == null) y.createSection("icons");
        y.save(f);
        caricaIcone();
    }


    record Icona(Material java, String bedrock) {}
    /**
     * Each half falls back on its own: an unknown warp gives FILLED_MAP and the filled-map
     * texture, and an unreadable material name becomes PAPER through materiale. The name must not
     * be null.
     */
    Icona iconaWarp(String nome) {
        String[] i = warpIcone.get(nome.toLowerCase(Locale.ROOT));
        Material java = i != null && i[0] != null ? materiale(i[0]) : Material.FILLED_MAP;
        return new Icona(java, i != null && i[1] != null ? i[1] : "textures/items/map_filled");
    }
    /**
     * Wraps the warp in voceTp with the command "warp <name>" and the name with its first letter
     * capitalised, so the item is greyed out and rechecked at click time like other teleports.
     */
    Schermata.Voce voceWarp(Player p, String nome) {
        Icona ic = iconaWarp(nome);
        return voceTp(p, ic.java(), ic.bedrock(), bello(nome), null, "warp " + nome);
    }


    /** Quando il giocatore esce, la volta seguente si vede di nuovo l'intro. */
    void esce(UUID id) { introVista.remove(id); }

    /** Lo stato del giocatore usato per le condizioni e i segnaposti del menu. */
    final class Ctx {
        final Player p;
        final Map<String, Object> stato;
        final List<String> homi;
        Ctx(Player p) {
            this.p = p;
            // Every condition, placeholder and list below reads this map, using keys such as cult,
            // faction, spouse, faction-leader, mission and the member and faction lists.
            this.stato = plugin.altri.stato(p);
            // Without plugin.ess the home list is empty, so has-home is false and no-home is true.
            this.homi = plugin.ess != null ? plugin.ess.case_(p) : List.of();
        }
        /**
         * Only a real Boolean.TRUE counts; a string "true" or a number in the state reads as
         * false.
         */
        boolean vero(String k) { return Boolean.TRUE.equals(stato.get(k)); }
        /**
         * A missing or non-collection value gives an empty list; each element is turned into a
         * string with String.valueOf.
         */
        List<String> lista(String k) {
            Object o = stato.get(k);
            List<String> out = new ArrayList<>();
            if (o instanceof Collection<?> c) for (Object x : c) out.add(String.valueOf(x));
            return out;
        }
        /**
         * Missing keys read as the empty string, which the in-/no- conditions below treat as "not
         * set".
         */
        String testoDi(String k) { Object o = stato.get(k); return o == null ? "" : String.valueOf(o); }
        /**
         * Only one leading "!" is stripped, so "!!x" looks up the key "!x". Names outside the
         * switch fall through to vero, so any boolean key in the state can be used as a condition.
         */
        boolean condizione(String s) {
            boolean non = s.startsWith("!");
            String k = non ? s.substring(1) : s;
            boolean ok = switch (k) {
                case "has-home"        -> !homi.isEmpty();
                case "no-home"         -> homi.isEmpty();
                case "in-cult"         -> !testoDi("cult").isEmpty();
                case "no-cult"         -> testoDi("cult").isEmpty();
                case "in-faction"      -> !testoDi("faction").isEmpty();
                case "no-faction"      -> testoDi("faction").isEmpty();
                // True for someone in a faction whose faction-leader flag is not TRUE.
                case "faction-member"  -> !testoDi("faction").isEmpty() && !vero("faction-leader");
                case "married"         -> !testoDi("spouse").isEmpty();
                case "not-married"     -> testoDi("spouse").isEmpty();
                case "has-mission"     -> vero("mission");
                case "bedrock"         -> plugin.bedrock(p);
                case "java"            -> !plugin.bedrock(p);
                case "essentials"      -> plugin.ess != null;
                default                -> vero(k);
            };
            // Example: "!in-cult" gives non = true and k = "in-cult"; with an empty cult, ok is
            // false, and true != false returns true.
            return non != ok;
        }
        /**
         * Null passes through unchanged, and placeholders not listed here stay in the text as
         * written.
         */
        String testo(String s) {
            if (s == null) return null;
            return s.replace("{cult}", testoDi("cult"))
                    .replace("{faction}", testoDi("faction"))
                    .replace("{spouse}", testoDi("spouse"))
                    .replace("{player}", p.getName());
        }
    }

    /**
     * Entries are added in this order: pending requests, the quick items placed on top for Bedrock
     * players when quick items are enabled, the "now" entries styled as requests, one link per
     * page in "main", and finally the quick-item category.
     */
    Schermata principale(Player p) {
        Ctx ctx = new Ctx(p);
        Schermata s = new Schermata(Schermata.Tipo.MENU, Lang.t(p, "ui.title"), null);
        s.radice = true;
        s.spiegazione = Lang.t(p, "ui.main-help");
        for (Richieste.R r : plugin.richieste.di(p))
            s.voce(voceRichiesta(p, r));
        if (plugin.cfg.rapidi && plugin.bedrock(p))
            plugin.rapidi.inCima(p, s);
        for (Object o : yml.getList("now", List.of())) {
            Schermata.Voce v = voce(ctx, sezione(o));
            // voce returns null for entries that are disabled, fail their conditions or are not
            // allowed, and those are simply left out.
            if (v != null) s.voce(v.aspetto(Schermata.Aspetto.RICHIESTA));
        }
        // Counted before the page links, so attive covers only what was added above: requests,
        // quick items and "now" entries.
        int attive = s.voci.size();
        for (String pagina : yml.getStringList("main")) {
            ConfigurationSection ps = yml.getConfigurationSection("pages." + pagina);
            if (ps == null || !ps.getBoolean("enabled", true) || !condizioni(ctx, ps)) continue;
            // Depth 0 starts the search for a usable entry inside that page; a page that would
            // open empty gets no link.
            if (!haVoci(ctx, pagina, 0)) continue;
            s.voce(new Schermata.Voce(materiale(ps.getString("icon")), ps.getString("bedrock-icon"),
                    ctx.testo(Lang.scelta(p, ps.get("title"))),
                    ctx.testo(Lang.scelta(p, ps.get("desc"))),
                    cl -> plugin.vista.apri(cl, () -> pagina(cl, pagina))));
        }
        if (plugin.cfg.rapidi) s.voce(plugin.rapidi.categoria(p));
        // Example: attive 1 picks the singular text, 3 gives ui.main-pending with count 3, and 0
        // gives ui.main-question.
        s.testo = attive == 1 ? Lang.t(p, "ui.main-pending-one")
                : attive > 0 ? Lang.t(p, "ui.main-pending", "count", attive) : Lang.t(p, "ui.main-question");
        return s;
    }

    /** Una richiesta in sospeso: annullamento, nuovo tentativo o apertura della richiesta. */
    private Schermata.Voce voceRichiesta(Player p, Richieste.R r) {
        String testo = plugin.richieste.testo(p, r, "short");
        if ("cancel".equals(r.tipo)) {
            // Remaining seconds are rounded up and never below 1: 1500 ms gives (1500 + 999) /
            // 1000 = 2, and -2000 ms gives -1001 / 1000 = -1, raised to 1.
            long s = Math.max(1, (r.scade - System.currentTimeMillis() + 999) / 1000);
            return new Schermata.Voce(Material.BARRIER, "textures/blocks/barrier",
                    "\u270B " + Lang.t(p, "tp.cancel-to", "player", r.da),
                    Lang.t(p, "tp.seconds-left", "seconds", s),
                    cl -> plugin.richieste.rispondi(cl, r, true, false))
                    .aspetto(Schermata.Aspetto.ROSSO);
        }
        if ("retry".equals(r.tipo)) {
            return new Schermata.Voce(Material.ENDER_PEARL, "textures/items/ender_pearl",
                    Lang.t(p, "tp.retry"), Lang.t(p, "tp.moved"),
                    cl -> plugin.richieste.rispondi(cl, r, true, false))
                    .aspetto(Schermata.Aspetto.RICHIESTA);
        }
        return new Schermata.Voce(Material.BELL, "textures/items/bell", testo,
                Lang.t(p, "requests.tap"),
                cl -> plugin.vista.apri(cl, () -> plugin.richieste.c_e(cl, r) ? plugin.richieste.pagina(cl, r) : null))
                .aspetto(Schermata.Aspetto.RICHIESTA);
    }

    /**
     * An unknown page name gives a screen titled with the raw name and no entries.
     */
    Schermata pagina(Player p, String nome) {
        Ctx ctx = new Ctx(p);
        ConfigurationSection ps = yml.getConfigurationSection("pages." + nome);
        Schermata s = new Schermata(Schermata.Tipo.MENU,
                ps == null ? nome : ctx.testo(Lang.scelta(p, ps.get("title"))),
                ps == null ? null : ctx.testo(Lang.scelta(p, ps.get("text"))));
        if (ps == null) return s;
        s.spiegazione = ctx.testo(Lang.scelta(p, ps.get("help")));
        for (Object o : ps.getList("entries", List.of())) {
            ConfigurationSection vs = sezione(o);
            if (vs == null || !vs.getBoolean("enabled", true)) continue;
            if (!condizioni(ctx, vs)) continue;

            String b = vs.getString("builtin");
            // Builtins are handled before voce, so they need neither text nor command.
            if (b != null) { incorporata(ctx, b, s); continue; }
            Schermata.Voce v = voce(ctx, vs);
            if (v != null) s.voce(v);
        }
        return s;
    }

    /** Una pagina serve a qualcosa? No se è vuota o non contiene nessuna voce agibile. */
    private boolean haVoci(Ctx ctx, String nome, int profon) {
        ConfigurationSection ps = yml.getConfigurationSection("pages." + nome);
        if (ps == null || profon > 4 || !ps.getBoolean("enabled", true)) return false;
        if (!condizioni(ctx, ps)) return false;
        Player p = ctx.p;
        for (Object o : ps.getList("entries", List.of())) {
            ConfigurationSection vs = sezione(o);
            if (vs == null || !vs.getBoolean("enabled", true)) continue;
            if (!condizioni(ctx, vs)) continue;
            String b = vs.getString("builtin");
            if (b != null) {
                boolean ok = switch (b) {
                    // Builtins mirror what incorporata would show: homes needs plugin.ess and
                    // either home or sethome, and warps needs at least one warp the player can
                    // see.
                    case "homes"          -> plugin.ess != null && (comandoPermesso(p, "home") || comandoPermesso(p, "sethome"));
                    case "warps"          -> plugin.ess != null && comandoPermesso(p, "warp") && !plugin.ess.warp(p).isEmpty();
                    case "kits"           -> plugin.ess != null && comandoPermesso(p, "kit");
                    case "cancel-request" -> plugin.richieste.annullamentoRapido(p) != null
                            || plugin.richieste.inviata(p) != null && comandoPermesso(p, "tpacancel");
                    // friends, favorites, settings and unknown builtin names always count as
                    // usable.
                    default               -> true;
                };
                if (ok) return true;
                continue;
            }

            String apre = vs.getString("open");
            // A link counts only if its target page itself has something usable, checked one level
            // deeper.
            if (apre != null) { if (haVoci(ctx, apre, profon + 1)) return true; continue; }
            String cmd = vs.getString("command");
            if (cmd == null) continue;
            String perm = vs.getString("permission");
            // An explicit permission key replaces the command-map check; the same rule is applied
            // in voce.
            if (perm != null ? p.hasPermission(perm) : comandoPermesso(p, cmd)) return true;
        }
        return false;
    }


    /**
     * Keyed by object identity rather than equals, so each map in the YAML tree keeps one section
     * even when two entries hold identical values; carica clears it on reload.
     */
    private final Map<Object, ConfigurationSection> sezioni =
            new IdentityHashMap<>();
    /**
     * Maps found inside YAML lists are wrapped in a YamlConfiguration so they can be read with the
     * usual getters. Any value other than a section or a map gives null, which every caller skips.
     */
    private ConfigurationSection sezione(Object o) {
        if (o instanceof ConfigurationSection s) return s;
        if (o instanceof Map<?, ?> m)
            return sezioni.computeIfAbsent(m, k -> {
                YamlConfiguration tmp = new YamlConfiguration();
                for (Map.Entry<?, ?> e : m.entrySet()) tmp.set(String.valueOf(e.getKey()), e.getValue());
                return tmp;
            });
        return null;
    }

    /** when:/plugin:: la voce vale solo se tutte le condizioni si incastrano. */
    private boolean condizioni(Ctx ctx, ConfigurationSection vs) {
        String pl = vs.getString("plugin");
        if (pl != null) {
            Plugin x = Bukkit.getPluginManager().getPlugin(pl);
            if (x == null || !x.isEnabled()) return false;
        }
        List<String> when = vs.isList("when") ? vs.getStringList("when")
                : vs.isString("when") ? List.of(vs.getString("when")) : List.of();
        for (String k : when) if (!ctx.condizione(k.trim())) return false;
        return true;
    }

    /**
     * Names resolve through Material.matchMaterial; null, unknown names and materials with no item
     * form all become PAPER.
     */
    static Material materiale(String nome) {
        if (nome == null) return Material.PAPER;
        Material m = Material.matchMaterial(nome);
        return m == null || !m.isItem() ? Material.PAPER : m;
    }

    /**
     * Returns null to mean "hide this entry". Links to other pages need only the open key, while
     * command entries also need text and must pass the permission check.
     */
    Schermata.Voce voce(Ctx ctx, ConfigurationSection vs) {
        if (vs == null || !vs.getBoolean("enabled", true)) return null;
        if (!condizioni(ctx, vs)) return null;
        Player p = ctx.p;
        String testo = ctx.testo(Lang.scelta(p, vs.get("text")));
        String desc  = ctx.testo(Lang.scelta(p, vs.get("desc")));
        Material icon = materiale(vs.getString("icon"));
        String bedrock = vs.getString("bedrock-icon");

        String apre = vs.getString("open");
        if (apre != null) {
            // A link whose target page has nothing usable is hidden instead of opening an empty
            // screen.
            if (!haVoci(ctx, apre, 0)) return null;
            return new Schermata.Voce(icon, bedrock, testo, desc, cl -> plugin.vista.apri(cl, () -> pagina(cl, apre)));
        }
        String cmd = vs.getString("command");
        if (cmd == null || testo == null) return null;


        String perm = vs.getString("permission");
        if (perm != null ? !p.hasPermission(perm) : !comandoPermesso(p, cmd)) return null;
        Schermata.Voce v = new Schermata.Voce(icon, bedrock, testo, desc,
                cl -> usa(cl, vs));
        if (vs.getBoolean("red")) v.aspetto(Schermata.Aspetto.ROSSO);
        // Placeholders are stripped before asking perche: "msg {player} {text}" becomes "msg"
        // after trimming. Only lowercase letters and digits are matched inside the braces.
        String grigio = plugin.altri.perche(p, cmd.replaceAll("\\{[a-z0-9]+}", "").trim());
        if (grigio != null) v.spenta(grigio);
        return v;
    }

    /** Le voci semplici: solo comandi senza {segnaposti}, senza input/confirm/red/secret e senza doppioni. */
    List<ConfigurationSection> vociSemplici() {
        List<ConfigurationSection> out = new ArrayList<>();
        List<Object> tutte = new ArrayList<>(yml.getList("now", List.of()));
        ConfigurationSection pagine = yml.getConfigurationSection("pages");
        if (pagine != null) for (String k : pagine.getKeys(false)) {
            if (!pagine.getBoolean(k + ".enabled", true)) continue;
            tutte.addAll(pagine.getList(k + ".entries", List.of()));
        }
        Set<String> visti = new HashSet<>();
        for (Object o : tutte) {
            ConfigurationSection vs = sezione(o);
            if (vs == null || !vs.getBoolean("enabled", true)) continue;
            String cmd = vs.getString("command");
            if (cmd == null || cmd.contains("{") || vs.contains("input") || vs.contains("confirm")
                    || vs.getBoolean("red") || vs.getBoolean("secret")) continue;
            if (visti.add(cmd.toLowerCase(Locale.ROOT))) out.add(vs);
        }
        return out;
    }
    /**
     * Rebuilds the whole list on every call and matches the command ignoring case; gives null when
     * no simple entry has it.
     */
    ConfigurationSection voceSemplice(String cmd) {
        for (ConfigurationSection vs : vociSemplici())
            if (vs.getString("command", "").equalsIgnoreCase(cmd)) return vs;
        return null;
    }


    /**
     * Only the first word matters, lowercased: "tpa Bob" looks up "tpa". An empty or unregistered
     * command gives false.
     */
    static boolean comandoPermesso(Player p, String cmd) {
        String nome = cmd.trim().split(" ")[0].toLowerCase(Locale.ROOT);
        Command c = Bukkit.getCommandMap().getCommand(nome);
        if (c == null) return false;
        // For commands owned by a plugin whose name starts with that prefix, the node is
        // "essentials." plus the command's registered name, so an alias is checked under its main
        // name, and "r" is checked as "msg".
        if (c instanceof PluginCommand pc && pc.getPlugin().getName().startsWith("Essentials")) {
            String base = c.getName().toLowerCase(Locale.ROOT);
            return p.hasPermission("essentials." + ("r".equals(base) ? "msg" : base));
        }
        // testPermissionSilent checks the permission without sending the player a message.
        return c.testPermissionSilent(p);
    }

    /** Una voce con input: raccoglie la scelta, conferma se serve, poi esegue il comando. */
    private void usa(Player p, ConfigurationSection vs) {
        String modo = vs.getString("input", "");
        String cmd  = vs.getString("command");
        switch (modo) {
            case "player", "player-tp" -> plugin.vista.apri(p, () ->
                    sceltaGiocatore(p, Lang.scelta(p, vs.get("choose")),
                            modo.equals("player-tp") ? cmd : null, false,
                            esclusi(p, vs.getString("exclude")),
                            n -> {
                                String c = cmd.replace("{player}", n);
                                // With a fields list, the chosen name becomes the target of a text
                                // prompt; otherwise the command, with {player} filled in, goes to
                                // confirmation.
                                if (vs.isList("fields")) testo(p, vs, c, n);
                                else conferma(p, vs, c, n);
                            }));
            case "member", "cult-member" -> plugin.vista.apri(p, () -> {
                // The names come from the state list faction-members or cult-members, read when
                // the picker opens.
                List<String> lista = new Ctx(p).lista(modo.equals("member") ? "faction-members" : "cult-members");
                return sceltaNomi(p, Lang.scelta(p, vs.get("choose")), lista,
                        n -> conferma(p, vs, cmd.replace("{player}", n), n));
            });
            case "text" -> testo(p, vs, cmd, "");
            case "faction" -> plugin.vista.apri(p, () ->
                    sceltaFazione(p, Lang.scelta(p, vs.get("choose")),
                            vs.getString("factions", "all"),
                            n -> conferma(p, vs, cmd.replace("{faction}", n), n)));
            default -> conferma(p, vs, cmd, "");
        }
    }

    /**
     * Only names that match an online player exactly become UUIDs; offline names are ignored,
     * which fits the picker above since it lists online players only.
     */
    private Set<UUID> esclusi(Player p, String chiave) {
        if (chiave == null) return Set.of();
        Set<UUID> out = new HashSet<>();
        for (String n : new Ctx(p).lista(chiave)) {
            Player x = Bukkit.getPlayerExact(n);
            if (x != null) out.add(x.getUniqueId());
        }
        return out;
    }

    /** Raccoglie uno o più testi e compone il comando, sostituendo {text1}…{textN} e {text}. */
    private void testo(Player p, ConfigurationSection vs, String tpl, String bersaglio) {
        String desc = Lang.scelta(p, vs.get("desc"));
        Schermata s = new Schermata(Schermata.Tipo.TESTO,
                Lang.nudo(Lang.scelta(p, vs.get("text"))), desc);
        // one-word and secret from the entry are copied onto the screen's unaParola and dialogo
        // flags.
        s.unaParola = vs.getBoolean("one-word");
        s.dialogo = vs.getBoolean("secret");
        List<?> campi = vs.getList("fields");
        if (campi == null || campi.isEmpty())
            s.campi.add(Lang.t(p, "ui.field"));
        else for (Object c : campi)
            s.campi.add(Lang.scelta(p, c instanceof Map<?, ?> m ? sezione(m) : c));

        s.invio = (cl, risp) -> {
            String cmd = tpl;
            // Example: template "pay {text1} {text2}" with answers ["Bob", "10"] becomes "pay Bob
            // 10"; {text} is then replaced with the first answer.
            for (int i = 0; i < risp.size(); i++)
                cmd = cmd.replace("{text" + (i + 1) + "}", risp.get(i));
            cmd = cmd.replace("{text}", risp.get(0));
            // The confirmation target is the name picked earlier if there was one, otherwise the
            // first typed answer.
            conferma(cl, vs, cmd, bersaglio.isEmpty() ? risp.get(0) : bersaglio);
        };
        plugin.vista.apri(p, s);
    }

    /**
     * Without a confirm key the command runs at once. Otherwise the confirm text gets the Ctx
     * placeholders first and then {target} = di; Yes runs esegui and No goes back one screen.
     */
    private void conferma(Player p, ConfigurationSection vs, String cmd, String di) {
        String want = Lang.scelta(p, vs.get("confirm"));
        if (want == null) { esegui(p, vs, cmd); return; }
        Schermata s = new Schermata(Schermata.Tipo.SCELTA, Lang.t(p, "ui.sure"), new Ctx(p).testo(want).replace("{target}", di));
        s.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime", Lang.t(p, "ui.yes-label"), null,
                cl -> esegui(cl, vs, cmd)).aspetto(Schermata.Aspetto.VERDE));
        s.voce(new Schermata.Voce(Material.RED_DYE, "textures/items/dye_powder_red", Lang.t(p, "ui.no-leave"), null,
                plugin.vista::indietro).aspetto(Schermata.Aspetto.ROSSO));
        s.senzaIndietro = true;   
        plugin.vista.apri(p, s);
    }

    /**
     * perche is asked again at run time because the state may have changed since the item was
     * drawn. Teleport entries, and entries with neither done nor quick-cancel, close the screen
     * before running the command.
     */
    void esegui(Player p, ConfigurationSection vs, String cmd) {
        String grigio = plugin.altri.perche(p, cmd);
        if (grigio != null) { plugin.vista.nonPuoi(p, grigio); return; }
        if (vs.getBoolean("teleport")) {
            plugin.vista.chiudi(p);
            plugin.esegui(p, cmd);
            return;
        }
        String fatto = Lang.scelta(p, vs.get("done"));
        // When quick-cancel is set, the method returns at the next branch before fatto is used, so
        // fatto is only read when it is not null.
        if (fatto == null && !vs.getBoolean("quick-cancel")) {
            plugin.vista.chiudi(p);
            plugin.esegui(p, cmd);
            return;
        }
        plugin.esegui(p, cmd);
        if (vs.getBoolean("quick-cancel")) { riscontroRichiesta(p); return; }
        plugin.vista.fatto(p, new Ctx(p).testo(fatto).replace("{text}", ""));
    }

    /** Dopo una richiesta di teletrasporto: schermata col conto alla rovescia e il bottone per annullarla. */
    void riscontroRichiesta(Player p) {
        Richieste.R r = plugin.richieste.annullabile(p);
        if (r == null) {
            String grigio = plugin.ess == null ? null : plugin.ess.bloccata(p);
            Richieste.Inviata partita = plugin.richieste.inviata(p);
            if (grigio != null) plugin.vista.nonPuoi(p, grigio);
            else plugin.vista.fatto(p, partita != null
                    ? Lang.t(p, "tp.sent-wait", "player", partita.verso()) : Lang.t(p, "tp.not-sent"));
            return;
        }
        // Same rounding as in voceRichiesta: remaining milliseconds rounded up to whole seconds,
        // at least 1.
        long s = Math.max(1, (r.scade - System.currentTimeMillis() + 999) / 1000);
        Schermata sc = new Schermata(Schermata.Tipo.AVVISO, Lang.t(p, "ui.title"),
                Lang.t(p, "tp.sent-wait", "player", r.da));
        sc.voce(new Schermata.Voce(Material.BARRIER, "textures/blocks/barrier",
                "\u270B " + Lang.t(p, "tp.cancel-button") + " (" + s + ")",
                Lang.t(p, "tp.cancel-hint"),
                cl -> plugin.richieste.rispondi(cl, r, true, false))
                .aspetto(Schermata.Aspetto.ROSSO));
        sc.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime",
                Lang.t(p, "ui.ok"), null, plugin.vista::chiudi)
                .aspetto(Schermata.Aspetto.VERDE));
        sc.senzaIndietro = true;   
        plugin.vista.apri(p, sc);
    }

    /** Le voci costruite in codice: case, warp, kit, amici, preferiti, impostazioni e annullamento. */
    private void incorporata(Ctx ctx, String b, Schermata s) {
        Player p = ctx.p;
        switch (b) {
            case "homes" -> aggiungiHomi(ctx, s);

            case "warps" -> {
                if (plugin.ess == null || !comandoPermesso(p, "warp")) break;
                for (String w : plugin.ess.warp(p))
                    s.voce(voceWarp(p, w));


                // The list/chest toggle is shown only to players who are not on Bedrock and whose
                // style is not DIALOG.
                if (!plugin.bedrock(p) && !Vista.DIALOG.equals(plugin.vista.stile(p))) {
                    boolean elenco = plugin.dati.di(p.getUniqueId()).warpElenco;
                    // The stored warpElenco flag sets the screen's dialogo flag, and the toggle
                    // below flips it, marks the data as changed and redraws.
                    s.dialogo = elenco;
                    s.voce(new Schermata.Voce(elenco ? Material.CHEST : Material.OAK_SIGN, null,
                            Lang.t(p, elenco ? "warps.as-chest" : "warps.as-list"),
                            Lang.t(p, elenco ? "warps.as-chest-desc" : "warps.as-list-desc"),
                            cl -> {
                                Dati.G dg = plugin.dati.di(cl.getUniqueId());
                                dg.warpElenco = !dg.warpElenco;
                                plugin.dati.cambiato();
                                plugin.vista.ridisegna(cl);
                            }));
                }
            }

            case "kits" -> {
                if (plugin.ess == null || !comandoPermesso(p, "kit")) break;
                for (Ess.InfoKit k : plugin.ess.kit(p)) {
                    // prontoTraMs 0 means ready, a negative value shows kit.used, and a positive
                    // value shows minutes rounded up: 61 000 ms gives (61 000 + 59 999) / 60 000 =
                    // 2.
                    String stato = k.prontoTraMs() == 0 ? Lang.t(p, "kit.ready")
                            : k.prontoTraMs() < 0 ? Lang.t(p, "kit.used")
                            : Lang.t(p, "kit.wait", "minutes", (k.prontoTraMs() + 59_999) / 60_000);
                    s.voce(new Schermata.Voce(Material.CHEST, "textures/blocks/chest_front",
                            Lang.t(p, "kit.name", "kit", bello(k.nome())), stato,
                            cl -> plugin.vista.apri(cl, () -> kit(cl, k.nome()))));
                }
            }

            case "friends" -> amici(ctx, s);

            case "favorites" -> preferiti(ctx, s);

            case "settings" -> impostazioni(ctx, s);

            case "cancel-request" -> {
                Richieste.R r = plugin.richieste.annullamentoRapido(p);
                Richieste.Inviata out = plugin.richieste.inviata(p);
                // An incoming request that can be cancelled quickly takes precedence; the player's
                // own outgoing request is shown only when the tpacancel permission allows it.
                if (r != null) s.voce(voceRichiesta(p, r));
                else if (out != null && comandoPermesso(p, "tpacancel"))
                    s.voce(new Schermata.Voce(Material.BARRIER, "textures/blocks/barrier",
                            Lang.t(p, "tp.cancel-mine", "player", out.verso()),
                            Lang.t(p, "tp.cancel-mine-desc"),
                            cl -> {

                                // The outgoing request is looked up again at click time, because
                                // it may have ended since the screen was drawn.
                                Richieste.Inviata ora = plugin.richieste.inviata(cl);
                                if (ora == null) {
                                    plugin.vista.nonPuoi(cl, Lang.t(cl, "requests.gone-why"));
                                    return;
                                }


                                plugin.richieste.annulla(cl, ora.verso(), ora.qui());
                            })
                            .aspetto(Schermata.Aspetto.ROSSO));
            }
            default -> {}
        }
    }

    /**
     * Uppercases only the first character: "spawn" gives "Spawn", an empty string is returned as
     * it is, and null throws.
     */
    static String bello(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Una voce che esegue un comando di teletrasporto, spenta se il comando non si può usare. */
    Schermata.Voce voceTp(Player p, Material icona, String bedrock, String testo,
                          String desc, String cmd) {
        Schermata.Voce v = new Schermata.Voce(icona, bedrock, testo, desc,
                cl -> {
                    String grigio = plugin.altri.perche(cl, cmd);
                    if (grigio != null) { plugin.vista.nonPuoi(cl, grigio); return; }
                    plugin.vista.chiudi(cl);
                    plugin.esegui(cl, cmd);
                });
        String grigio = plugin.altri.perche(p, cmd);
        if (grigio != null) v.spenta(grigio);
        return v;
    }

    /**
     * With one home or none, go, set or move, and delete appear inline. With two or more, each
     * home opens its own screen through unaCasa, plus one item for a new home. Nothing is added
     * without plugin.ess.
     */
    private void aggiungiHomi(Ctx ctx, Schermata s) {
        Player p = ctx.p;
        if (plugin.ess == null) return;
        List<String> homi = ctx.homi;


        if (homi.size() <= 1) {
            if (homi.size() == 1 && comandoPermesso(p, "home"))
                s.voce(voceTp(p, Material.RED_BED, "textures/items/bed_red",
                        Lang.t(p, "home.go"), Lang.t(p, "home.go-desc"), "home " + homi.get(0)));
            if (comandoPermesso(p, "sethome")) {
                boolean c = !homi.isEmpty();
                // With no home yet, the set command uses the name "home" and asks no confirmation;
                // moving an existing home is always confirmed.
                String su = c ? homi.get(0) : "home";
                Schermata.Voce v = new Schermata.Voce(Material.COMPASS, "textures/items/compass_item",
                        Lang.t(p, c ? "home.move" : "home.set"),
                        Lang.t(p, "home.set-desc"),
                        cl -> chiedi(cl, c ? Lang.t(cl, "home.move-confirm") : null,
                                "sethome " + su, Lang.t(cl, "home.set-done")));
                String grigio = plugin.altri.perche(p, "sethome");
                if (grigio != null) v.spenta(grigio);
                s.voce(v);
            }

            if (homi.size() == 1 && comandoPermesso(p, "delhome"))
                s.voce(new Schermata.Voce(Material.LAVA_BUCKET, "textures/items/bucket_lava",
                        Lang.t(p, "home.delete"), null,
                        cl -> chiedi(cl, Lang.t(cl, "home.delete-confirm"),
                                "delhome " + homi.get(0), Lang.t(cl, "home.delete-done")))
                                .aspetto(Schermata.Aspetto.ROSSO));
            return;
        }


        for (String h : homi) {
            s.voce(new Schermata.Voce(Material.RED_BED, "textures/items/bed_red", bello(h), null,
                    cl -> plugin.vista.apri(cl, () -> unaCasa(cl, h))));
        }
        if (comandoPermesso(p, "sethome")) {
            Schermata.Voce nuova = new Schermata.Voce(Material.COMPASS, "textures/items/compass_item",
                    Lang.t(p, "home.new"), Lang.t(p, "home.new-desc"),
                    cl -> {
                        Schermata d = new Schermata(Schermata.Tipo.TESTO,
                                Lang.t(cl, "home.new"), Lang.t(cl, "home.new-ask"));
                        d.campi.add(Lang.t(cl, "home.name"));
                        d.unaParola = true;   
                        d.invio = (c, r) -> {
                            String casa = r.get(0);
                            // The home list is fetched again when the name is submitted, and a
                            // confirmation is asked only if a home with that name exists, ignoring
                            // case.
                            chiedi(c, plugin.ess.case_(c).stream()
                                            .anyMatch(h -> h.equalsIgnoreCase(casa))
                                            ? Lang.t(c, "home.exists-confirm", "home", casa) : null,
                                    "sethome " + casa, Lang.t(c, "home.set-done"));
                        };
                        plugin.vista.apri(cl, d);
                    });
            String grigio = plugin.altri.perche(p, "sethome");
            if (grigio != null) nuova.spenta(grigio);
            s.voce(nuova);
        }
    }

    /** Una casa sola, con i suoi bottoni. */
    private Schermata unaCasa(Player p, String h) {
        Schermata s = new Schermata(Schermata.Tipo.MENU, bello(h), null);
        s.voce(voceTp(p, Material.RED_BED, "textures/items/bed_red",
                Lang.t(p, "home.go"), null, "home " + h));
        if (comandoPermesso(p, "sethome"))
            s.voce(new Schermata.Voce(Material.COMPASS, "textures/items/compass_item",
                    Lang.t(p, "home.move"), Lang.t(p, "home.set-desc"),
                    cl -> chiedi(cl, Lang.t(cl, "home.move-confirm"),
                            "sethome " + h, Lang.t(cl, "home.set-done"))));
        if (comandoPermesso(p, "delhome"))
            s.voce(new Schermata.Voce(Material.LAVA_BUCKET, "textures/items/bucket_lava",
                    Lang.t(p, "home.delete"), null,
                    cl -> chiedi(cl, Lang.t(cl, "home.delete-confirm"),
                            "delhome " + h, Lang.t(cl, "home.delete-done")))
                            .aspetto(Schermata.Aspetto.ROSSO));
        return s;
    }

    /** Conferma + esegui + un messaggio che dice cosa è successo. */
    void chiedi(Player p, String domanda, String cmd, String fatto) {
        Runnable esegui = () -> {
            String grigio = plugin.altri.perche(p, cmd);
            if (grigio != null) { plugin.vista.nonPuoi(p, grigio); return; }
            if (fatto == null) { plugin.vista.chiudi(p); plugin.esegui(p, cmd); return; }


            String[] parti = cmd.split(" ");
            if (parti[0].equals("sethome") && plugin.ess != null) {
                // sethome with no name targets "home". Success means the location after the
                // command is not null and differs from the one before; otherwise the player is
                // pointed to the chat.
                String casa = parti.length > 1 ? parti[1] : "home";
                Location prima = plugin.ess.casa(p, casa);
                plugin.esegui(p, cmd);
                Location dopo = plugin.ess.casa(p, casa);
                plugin.vista.fatto(p, dopo != null && !dopo.equals(prima)
                        ? fatto : Lang.t(p, "ui.see-chat"));
                return;
            }

            if (parti[0].equals("delhome") && plugin.ess != null && parti.length > 1) {
                plugin.esegui(p, cmd);
                // delhome counts as done only if the named home can no longer be found afterwards.
                plugin.vista.fatto(p, plugin.ess.casa(p, parti[1]) == null
                        ? fatto : Lang.t(p, "ui.see-chat"));
                return;
            }
            plugin.esegui(p, cmd);
            plugin.vista.fatto(p, fatto);
        };
        if (domanda == null) { esegui.run(); return; }
        Schermata s = new Schermata(Schermata.Tipo.SCELTA, Lang.t(p, "ui.sure"), domanda);
        s.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime", Lang.t(p, "ui.yes-label"), null,
                cl -> esegui.run()).aspetto(Schermata.Aspetto.VERDE));
        s.voce(new Schermata.Voce(Material.RED_DYE, "textures/items/dye_powder_red", Lang.t(p, "ui.no-leave"), null,
                plugin.vista::indietro).aspetto(Schermata.Aspetto.ROSSO));
        s.senzaIndietro = true;   
        plugin.vista.apri(p, s);
    }

    /**
     * Matches the kit name exactly, keeping the last match, and returns null when the kit is not
     * in the player's list.
     */
    Schermata kit(Player p, String nome) {
        Ess.InfoKit k = null;
        for (Ess.InfoKit x : plugin.ess.kit(p)) if (x.nome().equals(nome)) k = x;
        if (k == null) return null;
        StringBuilder roba = new StringBuilder(Lang.t(p, "kit.inside")).append('\n');
        for (String rigo : k.roba()) roba.append("\u2022 ").append(rigo).append('\n');
        if (k.ogniS() > 0)
            roba.append('\n').append(Lang.t(p, "kit.every",
                    "minutes", Math.max(1, k.ogniS() / 60)));
        Schermata s = new Schermata(Schermata.Tipo.SCELTA, Lang.t(p, "kit.name", "kit", bello(nome)), roba.toString().trim());
        Schermata.Voce prendi = new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime",
                Lang.t(p, "kit.take"), null,
                cl -> {
                    plugin.esegui(cl, "kit " + nome);
                    boolean preso = true;
                    for (Ess.InfoKit x : plugin.ess.kit(cl))
                        if (x.nome().equals(nome) && (x.ogniS() <= 0 || x.prontoTraMs() == 0)) preso = false;
                    plugin.vista.fatto(cl, preso ? Lang.t(cl, "kit.taken", "kit", bello(nome))
                            : Lang.t(cl, "ui.see-chat"));
                }).aspetto(Schermata.Aspetto.VERDE);
        if (k.prontoTraMs() < 0) prendi.spenta(Lang.t(p, "kit.used"));
        else if (k.prontoTraMs() > 0) prendi.spenta(Lang.t(p, "kit.wait", "minutes", (k.prontoTraMs() + 59_999) / 60_000));
        s.voce(prendi);
        s.voce(new Schermata.Voce(Material.ARROW, "textures/items/arrow", Lang.t(p, "ui.back"), null, plugin.vista::indietro));
        s.senzaIndietro = true;   
        return s;
    }


    /** Lista giocatori con amici e preferiti in cima e la ricerca per nome. */
    Schermata sceltaGiocatore(Player p, String titolo, String cmd,
                              boolean offline, Set<UUID> esclusi, Consumer<String> scegli) {
        Dati.G g = plugin.dati.di(p.getUniqueId());
        List<Player> online = new ArrayList<>();
        for (Player x : Bukkit.getOnlinePlayers())
            if (x != p && !esclusi.contains(x.getUniqueId()) && p.canSee(x)) online.add(x);
        online.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

        List<Player> in = new ArrayList<>();
        for (Player x : online) if (g.amici.contains(x.getUniqueId())) in.add(x);
        for (Player x : online) if (g.preferiti.contains(x.getUniqueId()) && !in.contains(x)) in.add(x);
        List<Player> altri = new ArrayList<>(online);
        altri.removeAll(in);

        boolean tanti = altri.size() > plugin.cfg.maxElenco;
        Schermata s = new Schermata(Schermata.Tipo.MENU,
                titolo == null ? Lang.t(p, "players.choose") : titolo,
                tanti ? Lang.t(p, "players.crowded", "count", online.size())
                      : Lang.t(p, "players.choose-text"));
        s.spiegazione = Lang.t(p, "players.help");

        for (Player x : in) s.voce(voceGiocatore(p, x.getName(), x.getUniqueId(), cmd, true, scegli));
        if (!tanti) for (Player x : altri) s.voce(voceGiocatore(p, x.getName(), x.getUniqueId(), cmd, true, scegli));


        if (offline) for (UUID id : unione(g.amici, g.preferiti)) {
            Player x = Bukkit.getPlayer(id);
            // Because of operator precedence this reads (online and visible) or excluded, so a
            // friend or favorite who is online but hidden from the viewer is listed as offline.
            if (x != null && p.canSee(x) || esclusi.contains(id)) continue;
            // Offline entries pass no command, so perche is not asked about them.
            s.voce(voceGiocatore(p, plugin.dati.nomeDi(id), id, null, false, scegli));
        }


        s.voce(new Schermata.Voce(Material.SPYGLASS, "textures/items/spyglass",
                Lang.t(p, "players.search"),
                tanti ? Lang.t(p, "players.search-others", "count", altri.size())
                      : Lang.t(p, "players.search-desc"),
                cl -> plugin.vista.apri(cl, cerca(cl, cmd, offline, esclusi, scegli))));
        return s;
    }

    /**
     * Keeps insertion order: every member of a in its own order, then the members of b not already
     * present.
     */
    private static Collection<UUID> unione(Set<UUID> a, Set<UUID> b) {
        Set<UUID> u = new LinkedHashSet<>(a);
        u.addAll(b);
        return u;
    }

    /**
     * Friend status outranks favorite for the label, marker and textures, and offline replaces
     * both descriptions. The click passes the name, not the UUID.
     */
    private Schermata.Voce voceGiocatore(Player p, String nome, UUID id, String cmd,
                                         boolean online, Consumer<String> scegli) {
        Dati.G g = plugin.dati.di(p.getUniqueId());
        boolean amico = g.amici.contains(id), fav = g.preferiti.contains(id);
        String desc = !online ? Lang.t(p, "players.offline")
                : amico ? Lang.t(p, "players.friend")
                : fav ? Lang.t(p, "players.favorite") : null;
        Material icon = amico ? Material.PLAYER_HEAD : fav ? Material.NETHER_STAR : Material.PLAYER_HEAD;
        String bedrock = amico ? "textures/items/emerald"
                : fav ? "textures/items/nether_star" : "textures/items/name_tag";
        String mostra = (amico ? "\u2764 " : fav ? "\u2605 " : "") + nome;
        Schermata.Voce v = new Schermata.Voce(icon, bedrock, mostra, desc, cl -> scegli.accept(nome));
        if (cmd != null) {
            String grigio = plugin.altri.perche(p, cmd.replace("{player}", nome));
            if (grigio != null) v.spenta(grigio);
        }
        return v;
    }

    /** Ricerca per nome: un nome esatto o un solo risultato si sceglie subito, altrimenti si mostrano i primi dieci. */
    private Schermata cerca(Player p, String cmd, boolean offline, Set<UUID> esclusi,
                            Consumer<String> scegli) {
        Schermata s = new Schermata(Schermata.Tipo.TESTO, Lang.t(p, "players.search"),
                Lang.t(p, "players.search-ask"));
        s.campi.add(Lang.t(p, "players.name"));
        s.invio = (cl, r) -> {
            String q = r.get(0).toLowerCase(Locale.ROOT);
            Set<String> tutti = new LinkedHashSet<>();
            for (Player x : Bukkit.getOnlinePlayers())
                if (x != cl && !esclusi.contains(x.getUniqueId()) && cl.canSee(x)) tutti.add(x.getName());

            if (offline) for (String n : plugin.dati.nomiNoti()) {
                UUID id = plugin.dati.idDi(n);
                if (id != null && !id.equals(cl.getUniqueId()) && !esclusi.contains(id)) tutti.add(n);
            }


            List<String> trovati = new ArrayList<>();
            String esatto = null;
            for (String n : tutti) {
                if (n.toLowerCase(Locale.ROOT).contains(q)) trovati.add(n);
                if (n.equalsIgnoreCase(q)) esatto = n;
            }
            if (trovati.isEmpty()) {
                plugin.vista.spiega(cl, Lang.t(cl, "players.search"),
                        Lang.t(cl, offline ? "players.none-ever" : "players.none-online", "name", r.get(0)));
                return;
            }
            // Example: query "al" over Alice, Alan and Sal gives three matches and no exact one,
            // so a list opens; over Al and Alan, the exact "Al" is chosen directly.
            if (esatto == null && trovati.size() != 1) {
                trovati.sort(String.CASE_INSENSITIVE_ORDER);
                plugin.vista.apri(cl, () -> {
                    Schermata risultati = new Schermata(Schermata.Tipo.MENU,
                            Lang.t(cl, "players.found", "count", trovati.size()),
                            trovati.size() > 10 ? Lang.t(cl, "players.too-many") : null);
                    for (String n : trovati.subList(0, Math.min(10, trovati.size()))) {
                        Player x = Bukkit.getPlayerExact(n);
                        // A player the viewer cannot see is shown as offline, with the id looked
                        // up from stored data.
                        if (x != null && !cl.canSee(x)) x = null;
                        risultati.voce(voceGiocatore(cl, n,
                                x != null ? x.getUniqueId() : plugin.dati.idDi(n),
                                cmd, x != null, scegli));
                    }
                    return risultati;
                });
                return;
            }
            String chi = esatto != null ? esatto : trovati.get(0);
            String grigio = cmd == null ? null : plugin.altri.perche(cl, cmd.replace("{player}", chi));
            if (grigio != null) plugin.vista.nonPuoi(cl, grigio);
            else scegli.accept(chi);
        };
        return s;
    }

    /**
     * The viewer's own name is skipped; ids come from the online player or from stored data, and a
     * name with no known id is never marked as a friend.
     */
    private Schermata sceltaNomi(Player p, String titolo, List<String> nomi,
                                 Consumer<String> scegli) {
        Schermata s = new Schermata(Schermata.Tipo.MENU,
                titolo == null ? Lang.t(p, "players.choose") : titolo, null);
        for (String n : nomi) {
            if (n.equalsIgnoreCase(p.getName())) continue;
            Player x = Bukkit.getPlayerExact(n);
            UUID id = x != null ? x.getUniqueId() : plugin.dati.idDi(n);
            boolean amico = id != null && plugin.dati.di(p.getUniqueId()).amici.contains(id);
            s.voce(new Schermata.Voce(Material.PLAYER_HEAD,
                    amico ? "textures/items/emerald" : "textures/items/name_tag",
                    (amico ? "\u2764 " : "") + n,
                    x != null && p.canSee(x) ? Lang.t(p, "friends.online") : Lang.t(p, "friends.offline"),
                    cl -> scegli.accept(n)));
        }
        if (s.voci.isEmpty()) s.testo = Lang.t(p, "players.nobody");
        return s;
    }

    /** Le fazioni vengono dallo stato del giocatore, filtrate secondo factions:. */
    private Schermata sceltaFazione(Player p, String titolo, String filtro,
                                    Consumer<String> scegli) {
        Ctx ctx = new Ctx(p);
        Schermata s = new Schermata(Schermata.Tipo.MENU,
                titolo == null ? Lang.t(p, "faction.choose") : titolo, null);
        String chiave = "war".equals(filtro) ? "factions-war"
                : "allied".equals(filtro) ? "factions-allied"
                : "not-allied".equals(filtro) ? "factions-not-allied"

                : "attackable".equals(filtro) ? "factions-attackable"
                : "allyable".equals(filtro) ? "factions-allyable"
                : "factions";
        Object o = ctx.stato.get(chiave);
        if (o instanceof Collection<?> c) for (Object x : c) {
            String nome = String.valueOf(x);
            if (nome.equalsIgnoreCase(ctx.testoDi("faction"))) continue;
            s.voce(new Schermata.Voce(Material.WHITE_BANNER, "textures/items/banner_pattern", nome, null,
                    cl -> scegli.accept(nome)));
        }
        // The empty-screen text is specific only for the war and allied filters; every other
        // filter shares faction.none.
        if (s.voci.isEmpty()) s.testo = Lang.t(p, "war".equals(filtro) ? "faction.none-war"
                : "allied".equals(filtro) ? "faction.none-allied" : "faction.none");
        return s;
    }

    /**
     * Each friend opens unAmico. The add picker allows offline names and excludes a copy of the
     * friend set taken when this page was built.
     */
    private void amici(Ctx ctx, Schermata s) {
        Player p = ctx.p;
        Dati.G g = plugin.dati.di(p.getUniqueId());
        for (UUID id : g.amici) {
            String nome = plugin.dati.nomeDi(id);
            Player x = Bukkit.getPlayer(id);
            boolean on = x != null && p.canSee(x);
            s.voce(new Schermata.Voce(Material.PLAYER_HEAD, "textures/items/emerald",
                    "\u2764 " + nome, Lang.t(p, on ? "friends.online" : "friends.offline"),
                    cl -> plugin.vista.apri(cl, () -> unAmico(cl, id))));
        }
        Set<UUID> esclusi = new HashSet<>(g.amici);
        s.voce(new Schermata.Voce(Material.WRITABLE_BOOK, "textures/items/book_writable",
                Lang.t(p, "friends.add"), Lang.t(p, "friends.add-desc"),
                cl -> plugin.vista.apri(cl, () -> sceltaGiocatore(cl,
                        Lang.t(cl, "friends.add-who"), null, true, esclusi,
                        n -> plugin.amici.chiedi(cl, n)))));


        // This link opens the YAML page named favorites through pagina, so its content comes from
        // menu.yml.
        s.voce(new Schermata.Voce(Material.NETHER_STAR, "textures/items/nether_star",
                Lang.t(p, "favorites.title"),
                Lang.t(p, "favorites.count", "count", g.preferiti.size()),
                cl -> plugin.vista.apri(cl, () -> pagina(cl, "favorites"))));
    }

    /** Un amico: richieste di teletrasporto se è online, e la rimozione. */
    private Schermata unAmico(Player p, UUID id) {
        String nome = plugin.dati.nomeDi(id);
        Player x = Bukkit.getPlayer(id);
        if (x != null && !p.canSee(x)) x = null;
        Schermata s = new Schermata(Schermata.Tipo.MENU, "\u2764 " + nome,
                Lang.t(p, x != null ? "friends.is-online" : "friends.is-offline", "player", nome));
        if (x != null && plugin.ess != null) {
            if (comandoPermesso(p, "tpa"))
                s.voce(voceRichiestaTp(p, Lang.t(p, "friends.go", "player", nome), "tpa " + nome));
            if (comandoPermesso(p, "tpahere"))
                s.voce(voceRichiestaTp(p, Lang.t(p, "friends.call", "player", nome), "tpahere " + nome));
        }
        s.voce(new Schermata.Voce(Material.RED_DYE, "textures/items/dye_powder_red",
                Lang.t(p, "friends.remove"), null,
                cl -> chiediInterna(cl, Lang.t(cl, "friends.remove-confirm", "player", nome),
                        c -> plugin.amici.togli(c, id)))
                .aspetto(Schermata.Aspetto.ROSSO));
        return s;
    }

    /**
     * Unlike voceTp the screen is not closed: after the request command runs, riscontroRichiesta
     * shows the countdown or the outcome.
     */
    private Schermata.Voce voceRichiestaTp(Player p, String testo, String cmd) {
        Schermata.Voce v = new Schermata.Voce(Material.ENDER_PEARL, "textures/items/ender_pearl",
                testo, null,
                cl -> {
                    String grigio = plugin.altri.perche(cl, cmd);
                    if (grigio != null) { plugin.vista.nonPuoi(cl, grigio); return; }
                    plugin.esegui(cl, cmd);
                    riscontroRichiesta(cl);
                });
        String grigio = plugin.altri.perche(p, cmd);
        if (grigio != null) v.spenta(grigio);
        return v;
    }

    /** Conferma "sicuro? sì/no" che esegue un'azione interna. */
    void chiediInterna(Player p, String domanda, Consumer<Player> fai) {
        Schermata s = new Schermata(Schermata.Tipo.SCELTA, Lang.t(p, "ui.sure"), domanda);
        s.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime",
                Lang.t(p, "ui.yes-label"), null, fai).aspetto(Schermata.Aspetto.VERDE));
        s.voce(new Schermata.Voce(Material.RED_DYE, "textures/items/dye_powder_red",
                Lang.t(p, "ui.no-leave"), null, plugin.vista::indietro).aspetto(Schermata.Aspetto.ROSSO));
        s.senzaIndietro = true;   
        plugin.vista.apri(p, s);
    }

    /**
     * Clicking a favorite asks whether to remove it. The add picker excludes current favorites and
     * friends, and it is greyed out once the count reaches maxPreferiti.
     */
    private void preferiti(Ctx ctx, Schermata s) {
        Player p = ctx.p;
        Dati.G g = plugin.dati.di(p.getUniqueId());
        for (UUID id : g.preferiti) {
            String nome = plugin.dati.nomeDi(id);
            s.voce(new Schermata.Voce(Material.NETHER_STAR, "textures/items/nether_star",
                    "\u2605 " + nome,
                    Lang.t(p, Bukkit.getPlayer(id) != null && p.canSee(Bukkit.getPlayer(id))
                            ? "friends.online" : "friends.offline") + " - " + Lang.t(p, "favorites.tap-remove"),
                    cl -> chiediInterna(cl, Lang.t(cl, "favorites.remove-confirm", "player", nome),
                            c -> plugin.amici.togliPreferito(c, id))));
        }

        Set<UUID> esclusi = new HashSet<>(g.preferiti);
        esclusi.addAll(g.amici);
        Schermata.Voce aggiungi = new Schermata.Voce(Material.WRITABLE_BOOK, "textures/items/book_writable",
                Lang.t(p, "favorites.add"), Lang.t(p, "favorites.add-desc"),
                cl -> plugin.vista.apri(cl, () -> sceltaGiocatore(cl,
                        Lang.t(cl, "favorites.add-who"), null, true, esclusi,
                        n -> plugin.amici.aggiungiPreferito(cl, n))));
        if (g.preferiti.size() >= plugin.cfg.maxPreferiti)
            aggiungi.spenta(Lang.t(p, "favorites.full", "max", plugin.cfg.maxPreferiti));
        s.voce(aggiungi);
    }

    /** Impostazioni: stile, effetti, intro e stella. */
    private void impostazioni(Ctx ctx, Schermata s) {
        Player p = ctx.p;

        if (!plugin.bedrock(p)) {
            String stile = plugin.vista.stile(p);
            for (String[] voce : new String[][]{{Vista.HYBRID, "CHEST_MINECART"}, {Vista.DIALOG, "OAK_SIGN"}, {Vista.CHEST, "CHEST"}}) {
                boolean su = voce[0].equals(stile);
                boolean predefinito = voce[0].equals(plugin.cfg.stileJava);
                s.voce(new Schermata.Voce(materiale(voce[1]), null,
                        Lang.t(p, "settings.style-" + voce[0]),
                        (su ? Lang.t(p, "settings.in-use")
                            : Lang.t(p, "settings.style-" + voce[0] + "-desc"))
                            + (predefinito ? " " + Lang.t(p, "settings.default") : ""),
                        cl -> {
                            plugin.dati.di(cl.getUniqueId()).stile = voce[0];
                            plugin.dati.cambiato();
                            plugin.vista.ridisegna(cl);
                        }).aspetto(su ? Schermata.Aspetto.VERDE : Schermata.Aspetto.NORMALE));
            }
        }

        // Effect themes appear only when effects are enabled and plugin.ess is present; each
        // choice is stored and then the screen is refreshed.
        if (plugin.cfg.effetti && plugin.ess != null) {
            String su = plugin.effetti.temaDi(p);
            for (String tema : Effetti.TEMI) {
                boolean in = tema.equals(su);
                s.voce(new Schermata.Voce(Material.AMETHYST_SHARD, "textures/items/amethyst_shard",
                        Lang.t(p, "settings.effect-" + tema),
                        (in ? Lang.t(p, "settings.in-use")
                            : Lang.t(p, "settings.effect-" + tema + "-desc"))
                            + (tema.equals(plugin.cfg.temaEffetto) ? " " + Lang.t(p, "settings.default") : ""),
                        cl -> {
                            plugin.dati.di(cl.getUniqueId()).effetto = tema;
                            plugin.dati.cambiato();


                            plugin.vista.aggiorna(cl);
                        }).aspetto(in ? Schermata.Aspetto.VERDE : Schermata.Aspetto.NORMALE));
            }
        }
        s.voce(new Schermata.Voce(Material.BOOK, "textures/items/book_normal",
                Lang.t(p, "settings.intro-again"), null,
                cl -> {
                    Dati.G d = plugin.dati.di(cl.getUniqueId());
                    // Only the "never" flag of the edition the player is using now is reset, and
                    // removing the session mark makes introDaMostrare true again before returning
                    // to the root.
                    if (plugin.bedrock(cl)) d.introBedrockMai = false; else d.introJavaMai = false;
                    plugin.dati.cambiato();
                    introVista.remove(cl.getUniqueId());
                    plugin.vista.radice(cl);
                }));

        boolean star = plugin.stella.accesa(p);
        s.voce(new Schermata.Voce(Material.NETHER_STAR, "textures/items/nether_star",
                Lang.t(p, star ? "settings.star-off" : "settings.star-on"),
                Lang.t(p, star ? "settings.star-off-desc" : "settings.star-on-desc",
                        "slot", plugin.cfg.casellaStella + 1),
                cl -> {
                    // Turning the star off asks for confirmation, while turning it on applies at
                    // once; both paths save, call sistema and report the slot.
                    if (plugin.stella.accesa(cl)) {
                        chiediInterna(cl, Lang.t(cl, "settings.star-off-confirm"), c -> {
                            plugin.dati.di(c.getUniqueId()).stella = false;
                            plugin.dati.cambiato();
                            plugin.stella.sistema(c);
                            plugin.vista.fatto(c, Lang.t(c, "star.now-off", "slot", plugin.cfg.casellaStella + 1));
                        });
                    } else {
                        plugin.dati.di(cl.getUniqueId()).stella = true;
                        plugin.dati.cambiato();
                        plugin.stella.sistema(cl);
                        plugin.vista.fatto(cl, Lang.t(cl, "star.now-on",
                                "slot", plugin.cfg.casellaStella + 1));
                    }
                }).aspetto(star ? Schermata.Aspetto.ROSSO : Schermata.Aspetto.VERDE));
    }

    /** L'intro si mostra una volta per sessione, finché non si sceglie "mai più". */
    boolean introDaMostrare(Player p) {
        Dati.G g = plugin.dati.di(p.getUniqueId());
        return (plugin.bedrock(p) ? !g.introBedrockMai : !g.introJavaMai)
                && !introVista.contains(p.getUniqueId());
    }

    /**
     * OK marks the intro as seen for this session only, while "never" also sets the flag for the
     * player's current edition. Both go back one screen.
     */
    Schermata intro(Player p) {
        boolean bedrock = plugin.bedrock(p);
        Schermata s = new Schermata(Schermata.Tipo.SCELTA, Lang.t(p, "intro.title"),
                Lang.t(p, bedrock ? "intro.text-bedrock" : "intro.text-java"));
        s.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime",
                Lang.t(p, "ui.ok"),
                Lang.t(p, "intro.ok-desc"),
                cl -> {
                    introVista.add(cl.getUniqueId());
                    plugin.vista.indietro(cl);
                }).aspetto(Schermata.Aspetto.VERDE));
        s.voce(new Schermata.Voce(Material.GRAY_DYE, "textures/items/dye_powder_gray",
                Lang.t(p, "intro.never"), null,
                cl -> {
                    Dati.G g = plugin.dati.di(cl.getUniqueId());
                    if (plugin.bedrock(cl)) g.introBedrockMai = true; else g.introJavaMai = true;
                    plugin.dati.cambiato();
                    introVista.add(cl.getUniqueId());
                    plugin.vista.indietro(cl);
                }));
        s.senzaIndietro = true;   
        s.dialogo = true;   
        return s;
    }
}
