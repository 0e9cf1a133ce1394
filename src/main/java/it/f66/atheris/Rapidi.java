package it.f66.atheris;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * I collegamenti rapidi: warp, home, kit, teletrasporti e comandi del menu
 * salvati dal giocatore, due dei quali assegnabili agli slot A e B.
 * Chi non e' staff passa dal freno prima di ogni lancio.
 */
final class Rapidi {

    private final Atheris plugin;

    Rapidi(Atheris plugin) {
        this.plugin = plugin;
    }

    /** Il giocatore esce: si dimentica il suo freno. */
    void esce(UUID uuid) {
        freni.remove(uuid);
    }

    /* ---------- identita' delle voci ---------- */

    /** "tipo:valore" -> tipo; senza due punti il tipo e' vuoto. */
    static String tipo(String rapido) {
        // Only the first colon splits, so the value may hold more colons: "cmd:a:b" gives type
        // "cmd" and value "a:b". The argument must not be null.
        int nodo = rapido.indexOf(':');
        return nodo < 0 ? "" : rapido.substring(0, nodo);
    }

    static String valore(String rapido) {
        int nodo = rapido.indexOf(':');
        // Without a colon the whole string is the value, matching the empty type from tipo.
        return nodo < 0 ? rapido : rapido.substring(nodo + 1);
    }

    /** Il nome mostrato sul pulsante. */
    String nome(Player giocatore, String rapido) {
        String valore = valore(rapido);
        return switch (tipo(rapido)) {
            case "warp" -> Menu.bello(valore);
            case "home" -> Lang.t(giocatore, "quick.home", "home", Menu.bello(valore));
            case "kit" -> Lang.t(giocatore, "kit.name", "kit", Menu.bello(valore));
            case "tpa" -> Lang.t(giocatore, "quick.tpa", "player", valore);
            case "tpahere" -> Lang.t(giocatore, "quick.tpahere", "player", valore);
            case "cmd" -> {
                ConfigurationSection voce = plugin.menu.voceSemplice(valore);
                // If the menu entry is gone, or its text resolves to null, the button falls back
                // to "/" plus the stored command.
                String testo = voce == null ? null
                        : Lang.scelta(giocatore, voce.get("text"));
                yield testo == null ? "/" + valore
                        : Lang.nudo(plugin.menu.new Ctx(giocatore).testo(testo));
            }
            default -> rapido; // tipo sconosciuto: lo si mostra tal quale
        };
    }

    private Menu.Icona icona(String rapido) {
        return switch (tipo(rapido)) {
            case "warp" -> plugin.menu.iconaWarp(valore(rapido));
            case "home" -> new Menu.Icona(Material.RED_BED, "textures/items/bed_red");
            case "kit" -> new Menu.Icona(Material.CHEST, "textures/blocks/chest_front");
            case "tpa" -> new Menu.Icona(Material.ENDER_PEARL, "textures/items/ender_pearl");
            case "tpahere" -> new Menu.Icona(Material.ENDER_EYE, "textures/items/ender_eye");
            case "cmd" -> {
                ConfigurationSection voce = plugin.menu.voceSemplice(valore(rapido));
                yield voce == null
                        ? new Menu.Icona(Material.PAPER, "textures/items/paper")
                        : new Menu.Icona(Menu.materiale(voce.getString("icon")),
                        voce.getString("bedrock-icon"));
            }
            // Unknown types get the same paper icon as a "cmd" entry whose menu entry is gone.
            default -> new Menu.Icona(Material.PAPER, "textures/items/paper");
        };
    }

    /** Il nome dello slot A o B, secondo il dispositivo (Java o Bedrock). */
    private String posto(Player giocatore, boolean a) {
        // Builds keys such as "quick.slot-a-java" or "quick.slot-b-bedrock".
        return Lang.t(giocatore, "quick.slot-" + (a ? "a" : "b")
                + (plugin.bedrock(giocatore) ? "-bedrock" : "-java"));
    }

    /** La categoria nella radice, col numero dei rapidi salvati. */
    Schermata.Voce categoria(Player giocatore) {
        // Counts every saved entry, whether or not it sits on a slot.
        int quanti = plugin.dati.di(giocatore.getUniqueId()).rapidi.size();
        return new Schermata.Voce(Material.FIREWORK_ROCKET,
                "textures/items/nether_star",
                "⚡ " + Lang.t(giocatore, "quick.title"),
                Lang.t(giocatore, "quick.desc", "count", quanti),
                g -> plugin.vista.apri(g, () -> pagina(g)));
    }

    /* ---------- in cima alla radice ---------- */

    /** I rapidi assegnati agli slot A e B, messi in cima alla radice. */
    void inCima(Player giocatore, Schermata s) {
        Dati.G dati = plugin.dati.di(giocatore.getUniqueId());
        for (String rapido : new String[]{dati.rapidoA, dati.rapidoB}) {
            // A slot may still name an entry that has been removed; such entries are skipped. Slot
            // assignment keeps one entry off both slots, so nothing is shown twice. A comes before
            // B.
            if (rapido == null || !dati.rapidi.contains(rapido)) continue;
            Menu.Icona icona = icona(rapido);
            s.voce(new Schermata.Voce(icona.java(), icona.bedrock(),
                    "⚡ " + nome(giocatore, rapido),
                    Lang.t(giocatore, "quick.top-desc"),
                    g -> lancia(g, rapido)));
        }
    }

    /* ---------- la pagina ---------- */

    /** I rapidi del giocatore, uno per uno, e "Aggiungi" (spenta se la lista e' piena). */
    Schermata pagina(Player giocatore) {
        // The pause note uses whole seconds by integer division: 1500 ms shows as 1 and 800 ms as
        // 0.
        Dati.G dati = plugin.dati.di(giocatore.getUniqueId());
        // il testo spiega il meccanismo disponibile sul dispositivo
        String testo = plugin.bedrock(giocatore)
                ? Lang.t(giocatore, "quick.text-bedrock")
                : Lang.t(giocatore,
                plugin.stella.accesa(giocatore) ? "quick.text-java" : "quick.text-java-off");
        // e, se c'e' una pausa, la sua durata
        if (plugin.cfg.rapidiPausaMs > 0)
            testo += " " + Lang.t(giocatore, "quick.text-pause",
                    "seconds", plugin.cfg.rapidiPausaMs / 1000);
        Schermata s = new Schermata(Schermata.Tipo.MENU, Lang.t(giocatore, "quick.title"), testo);
        s.spiegazione = Lang.t(giocatore, "quick.help");

        for (String rapido : dati.rapidi) {
            Menu.Icona icona = icona(rapido);
            // l'etichetta dice lo slot, se la voce ne ha uno
            String etichetta = rapido.equals(dati.rapidoA)
                    ? Lang.t(giocatore, "quick.on-slot", "slot", posto(giocatore, true))
                    : rapido.equals(dati.rapidoB)
                    ? Lang.t(giocatore, "quick.on-slot", "slot", posto(giocatore, false))
                    : Lang.t(giocatore, "quick.tap");
            Schermata.Voce voce = new Schermata.Voce(icona.java(), icona.bedrock(), nome(giocatore, rapido), etichetta,
                    g -> plugin.vista.apri(g, () -> uno(g, rapido)));
            // Green uses the same test as the label, so slot entries are both labelled and
            // coloured.
            if (rapido.equals(dati.rapidoA) || rapido.equals(dati.rapidoB))
                voce.aspetto(Schermata.Aspetto.VERDE);
            s.voce(voce);
        }

        Schermata.Voce aggiungi = new Schermata.Voce(Material.WRITABLE_BOOK,
                "textures/items/book_writable", Lang.t(giocatore, "quick.add"),
                Lang.t(giocatore, "quick.add-desc"),
                g -> plugin.vista.apri(g, () -> aggiungi(g)));
        // The add button stays visible but disabled when the list is full. salva checks the limit
        // again because this page may be out of date when pressed.
        if (dati.rapidi.size() >= plugin.cfg.maxRapidi)
            aggiungi.spenta(Lang.t(giocatore, "quick.full", "max", plugin.cfg.maxRapidi));
        s.voce(aggiungi);
        return s;
    }

    /* ---------- una voce della lista ---------- */

    /** Usa, assegna/togli gli slot, rimuovi. */
    private Schermata uno(Player giocatore, String rapido) {
        Dati.G dati = plugin.dati.di(giocatore.getUniqueId());
        if (!dati.rapidi.contains(rapido)) return null; // rimossa nel frattempo
        String nome = nome(giocatore, rapido);
        Schermata s = new Schermata(Schermata.Tipo.MENU, "⚡ " + nome, Lang.t(giocatore, "quick.one-text"));

        Menu.Icona icona = icona(rapido);
        s.voce(new Schermata.Voce(icona.java(), icona.bedrock(), Lang.t(giocatore, "quick.use"), null,
                g -> lancia(g, rapido)).aspetto(Schermata.Aspetto.VERDE));

        // i due slot: il tocco assegna o toglie la voce, e assegnandola a uno
        // la toglie dall'altro
        for (boolean a : new boolean[]{true, false}) {
            // Only decides the label when the screen is built. The action below reads fresh data,
            // so a stale screen still toggles correctly.
            boolean mio = rapido.equals(a ? dati.rapidoA : dati.rapidoB);
            s.voce(new Schermata.Voce(a ? Material.LIME_DYE : Material.LIGHT_BLUE_DYE,
                    null,
                    Lang.t(giocatore, mio ? "quick.take" : "quick.put",
                            "slot", posto(giocatore, a)),
                    null,
                    g -> {
                        Dati.G fresco = plugin.dati.di(g.getUniqueId());
                        if (a) {
                            // Tapping A on the entry already in A clears A. Otherwise the entry
                            // goes into A and leaves B if it was there, so one entry never holds
                            // both slots.
                            fresco.rapidoA = rapido.equals(fresco.rapidoA) ? null : rapido;
                            if (rapido.equals(fresco.rapidoB)) fresco.rapidoB = null;
                        } else {
                            fresco.rapidoB = rapido.equals(fresco.rapidoB) ? null : rapido;
                            if (rapido.equals(fresco.rapidoA)) fresco.rapidoA = null;
                        }
                        // Every change to Dati.G in this class is followed by cambiato.
                        plugin.dati.cambiato();
                        // Redraws so the take/put labels reflect the new assignment.
                        plugin.vista.ridisegna(g);
                    }));
        }
        s.voce(new Schermata.Voce(Material.RED_DYE, "textures/items/dye_powder_red",
                Lang.t(giocatore, "quick.remove"), null,
                g -> plugin.menu.chiediInterna(g, Lang.t(g, "quick.remove-confirm", "quick", nome),
                        conf -> {
                            // Data is fetched again at confirmation time, since the entry or slots
                            // may have changed while the question was open.
                            Dati.G fresco = plugin.dati.di(conf.getUniqueId());
                            fresco.rapidi.remove(rapido);
                            // Clears any slot still pointing at the removed entry. inCima and
                            // scorciatoia also tolerate stale slots by checking the list.
                            if (rapido.equals(fresco.rapidoA)) fresco.rapidoA = null;
                            if (rapido.equals(fresco.rapidoB)) fresco.rapidoB = null;
                            plugin.dati.cambiato();
                            plugin.vista.fatto(conf, Lang.t(conf, "quick.removed", "quick", nome));
                        }))
                .aspetto(Schermata.Aspetto.ROSSO));
        return s;
    }

    /* ---------- aggiungere ---------- */

    /** Warp, home e kit da una lista, teletrasporti verso un giocatore,
     *  comandi del menu: ciascuno compare solo se disponibile e permesso. */
    private Schermata aggiungi(Player giocatore) {
        Schermata s = new Schermata(Schermata.Tipo.MENU, Lang.t(giocatore, "quick.add-title"), null);
        Ess ess = plugin.ess;

        // Each category appears only with Ess present, the command permitted and a non-empty list.
        // The list is read again from plugin.ess when the button is pressed.
        if (ess != null && Menu.comandoPermesso(giocatore, "warp")
                && !ess.warp(giocatore).isEmpty()) {
            s.voce(new Schermata.Voce(Material.FILLED_MAP, "textures/items/map_filled",
                    Lang.t(giocatore, "quick.add-warp"), null,
                    g -> plugin.vista.apri(g, () -> elenco(g, Lang.t(g, "quick.add-warp"),
                            "warp", plugin.ess.warp(g)))));
        }
        if (ess != null && Menu.comandoPermesso(giocatore, "home")
                && !ess.case_(giocatore).isEmpty()) {
            s.voce(new Schermata.Voce(Material.RED_BED, "textures/items/bed_red",
                    Lang.t(giocatore, "quick.add-home"), null,
                    g -> plugin.vista.apri(g, () -> elenco(g, Lang.t(g, "quick.add-home"),
                            "home", plugin.ess.case_(g)))));
        }
        if (ess != null && Menu.comandoPermesso(giocatore, "kit")
                && !ess.kit(giocatore).isEmpty()) {
            s.voce(new Schermata.Voce(Material.CHEST, "textures/blocks/chest_front",
                    Lang.t(giocatore, "quick.add-kit"), null,
                    g -> plugin.vista.apri(g, () -> elenco(g, Lang.t(g, "quick.add-kit"), "kit",
                            plugin.ess.kit(g).stream().map(Ess.InfoKit::nome).toList()))));
        }
        // Teleports need no list: the chosen player's name is stored, giving "tpa:name" or
        // "tpahere:name".
        for (String cmd : new String[]{"tpa", "tpahere"}) {
            if (ess != null && Menu.comandoPermesso(giocatore, cmd)) {
                s.voce(new Schermata.Voce(cmd.equals("tpa") ? Material.ENDER_PEARL : Material.ENDER_EYE,
                        cmd.equals("tpa") ? "textures/items/ender_pearl" : "textures/items/ender_eye",
                        Lang.t(giocatore, "quick.add-" + cmd), null,
                        g -> plugin.vista.apri(g, () -> plugin.menu.sceltaGiocatore(g,
                                Lang.t(g, "quick.choose-" + cmd), null, true, Set.of(),
                                scelto -> salva(g, cmd + ":" + scelto)))));
            }
        }
        // Always offered. vociMenu may still come out empty if no menu entry is available to the
        // player.
        s.voce(new Schermata.Voce(Material.COMPARATOR, "textures/items/comparator",
                Lang.t(giocatore, "quick.add-menu"), Lang.t(giocatore, "quick.add-menu-desc"),
                g -> plugin.vista.apri(g, () -> vociMenu(g))));
        return s;
    }

    /** Una voce per ogni nome dell'elenco, salvata come "cmd:nome". */
    private Schermata elenco(Player giocatore, String titolo, String cmd, List<String> quali) {
        Schermata s = new Schermata(Schermata.Tipo.MENU, titolo, null);
        for (String voce : quali) {
            // The value keeps the spelling from the list. Later lookups ignore case.
            String rapido = cmd + ":" + voce;
            Menu.Icona icona = icona(rapido);
            s.voce(new Schermata.Voce(icona.java(), icona.bedrock(), nome(giocatore, rapido), null,
                    g -> salva(g, rapido)));
        }
        return s;
    }

    /** Le voci semplici del menu, salvate come "cmd:comando". */
    private Schermata vociMenu(Player giocatore) {
        Schermata s = new Schermata(Schermata.Tipo.MENU, Lang.t(giocatore, "quick.add-menu"), null);
        Menu.Ctx ctx = plugin.menu.new Ctx(giocatore);
        for (ConfigurationSection voce : plugin.menu.vociSemplici()) {
            Schermata.Voce copia = plugin.menu.voce(ctx, voce);
            if (copia == null) continue; // voce non disponibile per il giocatore
            // Stored by command string. esegui and nome find the menu entry again by this same
            // string through voceSemplice.
            String rapido = "cmd:" + voce.getString("command");
            s.voce(new Schermata.Voce(copia.icona, copia.iconaB, copia.testo, copia.sotto,
                    g -> salva(g, rapido)));
        }
        return s;
    }

    /** Salva il rapido e apre la sua scheda, con la pagina dei rapidi sotto. */
    private void salva(Player giocatore, String rapido) {
        Dati.G dati = plugin.dati.di(giocatore.getUniqueId());
        for (String gia : dati.rapidi) {
            // Duplicates are checked ignoring case, so "warp:Spawn" and "warp:spawn" count as the
            // same entry.
            if (gia.equalsIgnoreCase(rapido)) {
                plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "quick.already"));
                return;
            }
        }
        // Checked again here because the add screens may have been opened before the list filled
        // up.
        if (dati.rapidi.size() >= plugin.cfg.maxRapidi) {
            plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "quick.full", "max", plugin.cfg.maxRapidi));
            return;
        }
        dati.rapidi.add(rapido);
        plugin.dati.cambiato();
        // In this order: the root, then the page beneath, then the new entry's card on top.
        plugin.vista.radice(giocatore, false);
        plugin.vista.sotto(giocatore, () -> pagina(giocatore));
        plugin.vista.apri(giocatore, () -> uno(giocatore, rapido));
    }

    /* ---------- la pressione ---------- */

    /**
     * La scorciatoia di uno slot (A se {@code slotA}, altrimenti B): lancia
     * il rapido assegnato o, se non c'e', apre la pagina dei rapidi.
     */
    void scorciatoia(Player giocatore, boolean slotA) {
        // Unauthenticated presses do nothing and send no message.
        if (!plugin.altri.autenticato(giocatore)) return;

        Dati.G dati = plugin.dati.di(giocatore.getUniqueId());
        String rapido = slotA ? dati.rapidoA : dati.rapidoB;
        // A slot naming a removed entry behaves like an empty slot.
        if (rapido != null && dati.rapidi.contains(rapido)) {
            lancia(giocatore, rapido);
            return;
        }

        // slot vuoto: un avviso e la pagina dei rapidi
        giocatore.sendActionBar(Lang.c(giocatore, "quick.none-set", "slot", posto(giocatore, slotA)));
        plugin.vista.radice(giocatore, false);
        plugin.vista.apri(giocatore, () -> pagina(giocatore));
    }

    /**
     * Lancia un rapido, passando dal freno se il giocatore non e' staff.
     *
     * @param rapido nella forma "tipo:valore" (warp, home, kit, tpa, tpahere o cmd)
     */
    void lancia(Player giocatore, String rapido) {
        // Staff bypass the brake entirely and never get an entry in freni.
        if (!giocatore.hasPermission("atheris.staff")) {
            // Entries are created on a non-staff player's first launch. They are dropped by esce
            // and on kick, so a kicked player rejoins with a fresh brake.
            Freno freno = freni.computeIfAbsent(giocatore.getUniqueId(), u -> new Freno());
            // One timestamp feeds both the wait and prova. The wait is computed from uso before
            // prova can move it. Example: uso=0, pause 10000, adesso=2500 gives (7500+999)/1000 =
            // 8 seconds.
            long adesso = System.currentTimeMillis();
            // secondi che mancano alla fine della pausa, almeno uno
            long attesa = Math.max(1L,
                    (freno.uso + plugin.cfg.rapidiPausaMs - adesso + 999L) / 1000L);
            switch (prova(freno, adesso, plugin.cfg.rapidiPausaMs,
                    plugin.cfg.rapidiFiltroMs, plugin.cfg.rapidiCacciata)) {
                case IGNORA -> {
                    return; // doppione ravvicinato
                }
                case ASPETTA -> {
                    giocatore.sendActionBar(Lang.c(giocatore, "quick.wait-bar",
                            "seconds", attesa));
                    return;
                }
                case CACCIA -> {
                    // chiude l'eventuale finestra e spedisce il kick al tick successivo
                    plugin.getLogger().warning(
                            Lang.t(null, "quick.log-kicked", "player", giocatore.getName()));
                    freni.remove(giocatore.getUniqueId());
                    plugin.vista.chiudi(giocatore);
                    // The player may leave before the task runs, hence the online check.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (giocatore.isOnline())
                            giocatore.kick(Component.text(
                                    Lang.t(giocatore, "quick.kicked")));
                    });
                    return;
                }
                case AVVISO -> {
                    // con una finestra aperta l'avviso va li', altrimenti in chat
                    String avviso = Lang.t(giocatore, "quick.warn",
                            "pause", plugin.cfg.rapidiPausaMs / 1000,
                            "seconds", attesa,
                            "left", plugin.cfg.rapidiCacciata - freno.tentativi);
                    if (plugin.vista.aperto(giocatore)) {
                        plugin.vista.nonPuoi(giocatore, Lang.nudo(avviso));
                    } else {
                        giocatore.sendMessage(Lang.colori("&c" + avviso));
                        giocatore.sendActionBar(Lang.c(giocatore,
                                "quick.wait-bar", "seconds", attesa));
                        Vista.suono(giocatore, Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f);
                    }
                    return;
                }
                case VIA -> { }
            }
        }

        esegui(giocatore, rapido);
    }

    /** L'azione vera, dopo il freno. */
    private void esegui(Player giocatore, String rapido) {
        String tipo = tipo(rapido);
        String valore = valore(rapido);
        Ess ess = plugin.ess;

        switch (tipo) {
            case "warp" -> {
                // Matches the current warp list ignoring case and runs the command with the name
                // as listed, so a warp removed since saving is reported as gone.
                String esiste = ess != null && Menu.comandoPermesso(giocatore, "warp")
                        ? trova(ess.warp(giocatore), valore) : null;
                if (esiste == null) {
                    plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "quick.gone-warp", "warp", Menu.bello(valore)));
                    return;
                }
                viaggio(giocatore, rapido, "warp " + esiste);
            }
            case "home" -> {
                String esiste = ess != null && Menu.comandoPermesso(giocatore, "home")
                        ? trova(ess.case_(giocatore), valore) : null;
                if (esiste == null) {
                    // cancellata o rinominata
                    plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "quick.gone-home", "home", Menu.bello(valore)));
                    return;
                }
                viaggio(giocatore, rapido, "home " + esiste);
            }
            case "kit" -> {
                Ess.InfoKit kit = null;
                if (ess != null && Menu.comandoPermesso(giocatore, "kit")) {
                    // If several kits match ignoring case, the last one wins.
                    for (Ess.InfoKit voce : ess.kit(giocatore))
                        if (voce.nome().equalsIgnoreCase(valore)) kit = voce;
                }
                if (kit == null) {
                    plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "quick.gone-kit", "kit", Menu.bello(valore)));
                    return;
                }
                // gia' usato o in raffreddamento
                if (kit.prontoTraMs() < 0) {
                    plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "kit.used"));
                    return;
                }
                // Minutes are rounded up: 1 ms shows 1 minute, 60001 ms shows 2.
                if (kit.prontoTraMs() > 0) {
                    plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "kit.wait",
                            "minutes", (kit.prontoTraMs() + 59999) / 60000));
                    return;
                }
                // The window is closed before the command runs, unlike tpa, which keeps it open.
                plugin.vista.chiudi(giocatore);
                plugin.esegui(giocatore, "kit " + kit.nome());
                giocatore.sendActionBar(Lang.c(giocatore, "quick.ran", "quick", nome(giocatore, rapido)));
            }
            case "tpa", "tpahere" -> {
                // Exact-name lookup. Players hidden from the sender are treated as offline.
                Player bersaglio = Bukkit.getPlayerExact(valore);
                if (bersaglio == null || !giocatore.canSee(bersaglio)) {
                    plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "quick.offline", "player", valore));
                    return;
                }
                // Presence is checked before permission, so an absent target gets the offline
                // message even without permission.
                if (ess == null || !Menu.comandoPermesso(giocatore, tipo)) {
                    plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "quick.no-perm"));
                    return;
                }
                // Uses the target's current name rather than the stored value.
                String comando = tipo + " " + bersaglio.getName();
                // A null reason means the command may go ahead.
                String perche = plugin.altri.perche(giocatore, comando);
                if (perche != null) {
                    plugin.vista.nonPuoi(giocatore, perche);
                    return;
                }
                // la finestra resta aperta: il riscontro lo da' il menu
                plugin.esegui(giocatore, comando);
                plugin.menu.riscontroRichiesta(giocatore);
            }
            case "cmd" -> {
                // la voce del menu puo' essere sparita o non disponibile ora
                ConfigurationSection voce = plugin.menu.voceSemplice(valore);
                Schermata.Voce copia = voce == null ? null
                        : plugin.menu.voce(plugin.menu.new Ctx(giocatore), voce);
                // Null means either the entry vanished or it is unavailable now. The message tells
                // the two apart through voce.
                if (copia == null) {
                    plugin.vista.nonPuoi(giocatore, Lang.t(giocatore,
                            voce == null ? "quick.gone-menu" : "quick.not-now"));
                    return;
                }
                if (copia.spenta != null) {
                    plugin.vista.nonPuoi(giocatore, copia.spenta);
                    return;
                }
                plugin.menu.esegui(giocatore, voce, voce.getString("command"));
            }
            default -> plugin.vista.nonPuoi(giocatore, Lang.t(giocatore, "quick.gone-menu"));
        }
    }

    /** Warp e home: controllo preventivo, poi il comando. */
    private void viaggio(Player giocatore, String rapido, String comando) {
        // The check runs before the window closes, so a refusal is still shown in the open window.
        String perche = plugin.altri.perche(giocatore, comando);
        if (perche != null) {
            plugin.vista.nonPuoi(giocatore, perche);
            return;
        }
        plugin.vista.chiudi(giocatore);
        plugin.esegui(giocatore, comando);
        giocatore.sendActionBar(Lang.c(giocatore, "quick.ran", "quick", nome(giocatore, rapido)));
    }

    /**
     * Returns the element as listed, or null if none matches. Locale.ROOT keeps case folding
     * independent of the server locale.
     */
    private static String trova(List<String> elenco, String nome) {
        for (String voce : elenco)
            if (voce.toLowerCase(Locale.ROOT).equals(nome.toLowerCase(Locale.ROOT))) return voce;
        return null;
    }

    /* ---------- freno ---------- */

    /** Lo stato del freno, uno per giocatore. */
    static final class Freno {
        /**
         * Starts at 0, so with a real clock the first press always passes the pause and the 150 ms
         * check.
         */
        long uso;    // quando ha lanciato l'ultimo rapido
        long clic;   // quando e' stato contato l'ultimo colpo
        int tentativi;
    }

    /** Cosa decide il freno. */
    enum Esito { VIA, IGNORA, ASPETTA, AVVISO, CACCIA }

    /**
     * Il freno, senza niente di Minecraft intorno.
     *
     * <p>Un colpo a meno di 150 ms dal precedente si ignora. Passata la
     * pausa dall'ultimo lancio si lancia e si azzerano i tentativi. Durante
     * la pausa, un colpo entro il filtro dall'ultimo contato si fa solo
     * aspettare; gli altri contano come tentativi, e al numero di cacciata
     * scatta il kick.</p>
     */
    static Esito prova(Freno freno, long adesso, long pausaMs, long filtroMs, int cacciata) {
        // doppione ravvicinato
        if (adesso - freno.clic < 150L)
            return Esito.IGNORA;

        // pausa finita: si lancia e si riparte da capo
        if (adesso - freno.uso >= pausaMs) {
            // clic is set to the launch time too, so the 150 ms window and the filter also count
            // from the launch.
            freno.uso = adesso;
            freno.clic = adesso;
            freno.tentativi = 0;
            return Esito.VIA;
        }

        // entro il filtro dall'ultimo colpo contato: solo attesa
        if (adesso - freno.clic < filtroMs)
            return Esito.ASPETTA;

        // un tentativo in piu' durante la pausa
        freno.clic = adesso;
        // Example with pause 10000, filter 2000, cacciata 3 after a launch at 0: a press at 1000
        // waits, 2500 warns (1), 5000 warns (2), 7500 kicks.
        freno.tentativi++;
        if (freno.tentativi >= cacciata) {
            // Reset so the brake restarts from zero, although the caller also removes it from
            // freni on kick.
            freno.tentativi = 0;
            return Esito.CACCIA;
        }
        return Esito.AVVISO;
    }

    /**
     * One brake per player, keyed by UUID.
     */
    private final Map<UUID, Freno> freni = new HashMap<>();
}
