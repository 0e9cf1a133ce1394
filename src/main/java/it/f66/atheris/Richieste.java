package it.f66.atheris;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Le richieste in arrivo per ogni giocatore: annuncio in chat con i bottoni, pannello che si apre da
 * solo quando il giocatore è fermo, e annullamento rapido dei teleport inviati.
 *
 * <p>{@link #arriva} crea la richiesta, la annuncia in chat e, se richiesto, prova ad aprire subito il
 * pannello; le richieste non ancora viste le apre poi {@link #giro()}. I bottoni in chat valgono per
 * un solo clic e 30 minuti.
 */
final class Richieste implements Listener {

    /** Una richiesta in attesa. {@code si/no} sono azioni in memoria; senza, valgono yes-cmd/no-cmd. */
    static final class R {
        final String tipo;                 // es. tpa, tpahere, cancel, retry
        final String da;                   // chi l'ha mandata (può essere vuoto)
        final Map<String, String> par;
        final long scade;                  // millis
        final boolean tp;                  // true = tpa/tpahere: non si chiude scrivendo il comando di risposta
        final int tick = Bukkit.getCurrentTick();
        Consumer<Player> si, no;
        /** Già offerta al giocatore (aperta o silenziata): {@link Richieste#giro()} non la riapre da sola. */
        boolean vista;
        int aperta = -1;            // tick dell'ultima apertura da sola
        int nonPrima;               // prima di questo tick non la riproprongo da sola
        /** Già riaperta una volta dopo una chiusura subito dopo l'apertura (Bedrock). */
        boolean riprovata;

        R(String tipo, String da, Map<String, String> par, long scade, boolean tp) {
            this.tipo = tipo;
            this.da = da == null ? "" : da;
            this.par = par == null ? Map.of() : par;
            this.scade = scade;
            this.tp = tp;
        }
    }

    /** L'ultimo teleport chiesto da noi (non ciò che riceviamo). */
    record Inviata(String verso, boolean qui, long fino) {}

    private final Atheris plugin;
    private final Map<UUID, List<R>> tutte = new HashMap<>();
    private final Map<UUID, Integer> mosso = new HashMap<>();   // ultimo tick di movimento (fermo)
    private final Map<UUID, Integer> lotta = new HashMap<>();   // ultimo tick di danno subito o inflitto
    /** Fino a quando (millis) si può ancora annullare l'ultimo teleport inviato da noi. */
    private final Map<UUID, Long> annullaFino = new HashMap<>();
    private final Map<UUID, Inviata> inviate = new HashMap<>();

    Richieste(Atheris plugin) { this.plugin = plugin; }

    /** Le richieste aperte di un giocatore, ripulite da quelle scadute. */
    List<R> di(Player p) {
        List<R> l = tutte.get(p.getUniqueId());
        if (l == null) return List.of();
        long ora = System.currentTimeMillis();
        // Expired requests are pruned on every read. The returned list is the live stored list, or
        // an empty immutable list when the player has none.
        l.removeIf(r -> r.scade < ora);
        return l;
    }

    boolean daVedere(Player p) { return !di(p).isEmpty(); }

    /**
     * Una richiesta in arrivo. Ritorna la richiesta, così il chiamante può leggerne i parametri o
     * impostarne le azioni.
     *
     * @param conProva se vero prova subito ad aprire il pannello; altrimenti ci pensa {@link #giro()}.
     */
    R arriva(Player a, String tipo, String da, Map<String, String> par, int scadenzaS, boolean conProva) {
        boolean tp = "tpa".equals(tipo) || "tpahere".equals(tipo);
        // The lifetime is at least 5 s. Example: scadenzaS 0 expires at now+5000 ms, and 60
        // expires at now+60000 ms.
        R r = new R(tipo, da, par, System.currentTimeMillis() + Math.max(5, scadenzaS) * 1000L, tp);
        List<R> l = tutte.computeIfAbsent(a.getUniqueId(), u -> new ArrayList<>());
        // Una richiesta uguale (stesso tipo e mittente) sostituisce la vecchia: niente doppioni e la
        // prova mostra sempre quella fresca.
        l.removeIf(x -> x.tipo.equals(tipo) && x.da.equals(r.da));
        l.add(r);
        plugin.stella.sistema(a);
        // Marking it seen keeps giro from opening the panel later for a silenced request, while
        // the request itself stays in the list.
        if (zitta(a, r)) { r.vista = true; return r; } // già avvisato di recente: niente chat e niente prova
        annuncia(a, r);
        if (conProva) prova(a, r);
        return r;
    }

    // — Anti-spam: chi manda richieste a raffica non deve riempire la chat —

    /** Chiave (destinatario ▸ tipo ▸ mittente) → millisecondi: quando l'avviso è partito. */
    private final Map<String, Long> ultimoAvviso = new HashMap<>();

    /**
     * Vero se lo stesso mittente ha già avvisato il giocatore della stessa cosa entro
     * {@code spamSilenzioMs}: la richiesta resta, ma senza messaggio in chat né pannello.
     */
    private boolean zitta(Player a, R r) {
        // A window of zero or less turns silencing off. Requests with an empty sender are never
        // silenced.
        if (plugin.cfg.spamSilenzioMs <= 0 || r.da.isEmpty()) return false;
        long ora = System.currentTimeMillis();
        // The sender is lower-cased here, so senders that differ only in case share one window.
        String chiave = a.getUniqueId() + ">" + r.tipo + ">" + r.da.toLowerCase(Locale.ROOT);
        Long prima = ultimoAvviso.get(chiave);
        // A repeat inside the window returns without updating the timestamp, so the window counts
        // from the first notice and constant spam cannot keep extending it.
        if (prima != null && ora - prima < plugin.cfg.spamSilenzioMs) return true;
        // Cleanup only starts above 500 keys and drops only entries outside the window. If every
        // key is recent, the map stays above 500.
        if (ultimoAvviso.size() > 500) {            // pulizia ogni tanto, senza annaspare
            ultimoAvviso.values().removeIf(t -> ora - t >= plugin.cfg.spamSilenzioMs);
        }
        ultimoAvviso.put(chiave, ora);
        return false;
    }

    /** Tolgo le richieste di un tipo (e, se noto, di un mittente): la risposta è arrivata. */
    void chiudi(Player a, String tipo, String da) {
        List<R> l = tutte.get(a.getUniqueId());
        if (l == null) return;
        // A null sender matches every sender of that type.
        if (l.removeIf(r -> r.tipo.equals(tipo) && (da == null || r.da.equalsIgnoreCase(da)))) {
            plugin.stella.sistema(a);
            if (plugin.vista.aperto(a)) plugin.vista.aggiorna(a);
        }
    }

    void togli(Player a, R r) {
        List<R> l = tutte.get(a.getUniqueId());
        if (l != null && l.remove(r)) plugin.stella.sistema(a);
    }

    /** La richiesta è ancora valida? (non scaduta, non già gestita) */
    boolean c_e(Player a, R r) { return di(a).contains(r); }

    // — Testi —

    /** Testo di una parte della richiesta: dalla lingua del giocatore, poi dai parametri, poi un ripiego. */
    String testo(Player a, R r, String parte) {
        // The parameters are passed to Lang.t as alternating key and value pairs. Example:
        // {player=Bob} becomes ["player", "Bob"].
        Object[] kv = new Object[r.par.size() * 2];
        int i = 0;
        for (var e : r.par.entrySet()) { kv[i++] = e.getKey(); kv[i++] = e.getValue(); }
        String k = "requests." + r.tipo + "." + parte;
        String t = Lang.t(a, k, kv);
        // A result equal to the key itself counts as "no translation", so the text falls back to
        // the parameters.
        if (!t.equals(k)) return t;
        String v = r.par.get(parte);
        if (v != null) return v;                          // testo già pronto arrivato dalla richiesta
        // Only short and text fall back to the type name. Any other missing part returns null, and
        // callers must handle that.
        if ("short".equals(parte) || "text".equals(parte)) return r.tipo;
        if ("yes-label".equals(parte)) return Lang.t(a, "ui.yes-label");
        if ("no-label".equals(parte)) return Lang.t(a, "ui.no-label");
        return null;
    }

    /** Come aprire il pannello: con la stella se è accesa, altrimenti scrivendo. */
    private String comeAprire(Player a) {
        return Lang.t(a, plugin.stella.accesa(a) ? "requests.tap-star" : "requests.type-at");
    }

    // — L'annuncio in chat: testo corto + bottoni —

    private void annuncia(Player a, R r) {
        a.playSound(a.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, (float) plugin.cfg.volume, 1.6f);
        Component riga = Component.text("❗ ", NamedTextColor.GOLD)
                .append(Lang.colori("&e" + testo(a, r, "short")))
                .append(Component.text(" "));
        Component bot;
        if (solo(r)) {
            // Un'informazione: niente scelte, un "ho capito" e chiuso. Niente "No".
            bot = riga
                    .append(bottone(a, Lang.t(a, "ui.understood"), NamedTextColor.GREEN, p -> rispondi(p, r, null, true)));
        } else {
            bot = riga
                    .append(bottone(a, testo(a, r, "yes-label"), NamedTextColor.GREEN, p -> rispondi(p, r, Boolean.TRUE, true)))
                    .append(Component.text(" "))
                    .append(bottone(a, testo(a, r, "no-label"), NamedTextColor.RED, p -> rispondi(p, r, Boolean.FALSE, true)));
        }
        Component messaggio = bot
                .append(Component.text(" "))
                .append(bottone(a, Lang.t(a, "ui.open"), NamedTextColor.YELLOW, p -> apri(p, r)));
        // Su Bedrock si ricorda anche come aprire il pannello.
        if (plugin.bedrock(a)) messaggio = messaggio.append(Lang.colori(" &7" + comeAprire(a)));
        a.sendMessage(messaggio);
    }

    /** Una richiesta solo informativa? Lo dice la chiave {@code only-ok}. */
    private static boolean solo(R r) { return r.par.containsKey("only-ok"); }

    /** Bottone di chat: un solo clic, valido 30 minuti. */
    Component bottone(Player a, String etichetta, NamedTextColor colore, Consumer<Player> azione) {
        return Component.text("[" + Lang.nudo(etichetta) + "]", colore).decorate(TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(Component.text(Lang.nudo(etichetta))))
                .clickEvent(ClickEvent.callback(audience -> {
                    // Clicks from anything other than a player, such as the console, are ignored.
                    if (audience instanceof Player p) azione.accept(p);
                }, ClickCallback.Options.builder().uses(1).lifetime(Duration.ofMinutes(30)).build()));
    }

    // — Il pannello che si apre da solo —

    private void prova(Player a, R r) {
        if (puoAprire(a)) apriDaSola(a, r);
    }

    /** Apre il pannello della richiesta, se è ancora valida. */
    void apri(Player a, R r) {
        if (!c_e(a, r)) { plugin.vista.nonPuoi(a, Lang.t(a, "requests.gone-why")); return; }
        r.vista = true;
        plugin.vista.radice(a, false);
        // The supplier checks validity again on every render and returns null once the request has
        // expired or been answered.
        plugin.vista.apri(a, () -> c_e(a, r) ? pagina(a, r) : null, false);
    }

    private void apriDaSola(Player a, R r) {
        // The opening tick is recorded so giro can tell a panel that was closed right after
        // opening on its own.
        r.aperta = Bukkit.getCurrentTick();
        apri(a, r);
    }

    /** Si apre da solo solo se il giocatore non è morto né a terra, è fermo, fuori da lotte e senza altro aperto. */
    private boolean puoAprire(Player a) {
        int ora = Bukkit.getCurrentTick();
        if (!plugin.altri.autenticato(a) || a.isDead() || Altri.aTerra(a)) return false;
        // A player with no recorded movement counts as having last moved at tick -10000, which
        // normally passes. Example: fermoTick 40, last move at 1000, now 1030: 30 < 40, so the
        // panel does not open.
        if (ora - mosso.getOrDefault(a.getUniqueId(), -10000) < plugin.cfg.fermoTick) return false;
        if (ora - lotta.getOrDefault(a.getUniqueId(), -10000) < plugin.cfg.lottaTick) return false;
        // CRAFTING is the type reported when the player has only their own inventory, which means
        // no other container is open.
        if (a.getOpenInventory().getType() != InventoryType.CRAFTING) return false;
        if (a.isInsideVehicle() || a.isGliding()) return false;
        return !plugin.vista.aperto(a);
    }

    /**
     * Periodico: toglie le richieste scadute, apre da sola la prima non ancora vista e aggiorna la
     * barra dell'annullamento rapido.
     */
    void giro() {
        long ora = System.currentTimeMillis();
        // Iterating over copies lets the map and the lists change during the pass, for example
        // when a panel is opened.
        for (UUID u : List.copyOf(tutte.keySet())) {
            Player a = Bukkit.getPlayer(u);
            List<R> l = tutte.get(u);
            if (a == null || l == null) continue;

            // Le scadute spariscono senza aprire nessuno.
            if (l.removeIf(r -> r.scade < ora)) plugin.stella.sistema(a);

            int tick = Bukkit.getCurrentTick();
            for (R r : List.copyOf(l)) {
                // Aperta da sola su Bedrock e già chiusa entro 30 tick: la si riprova una volta,
                // non prima di 100 tick.
                if (r.vista && !r.riprovata && r.aperta >= 0 && tick - r.aperta <= 30
                        && plugin.bedrock(a) && !plugin.vista.aperto(a)) {
                    r.vista = false;
                    r.riprovata = true;
                    r.nonPrima = tick + 100;
                }
                // Quelle già viste e gli annullamenti non si aprono da soli.
                if (r.vista || "cancel".equals(r.tipo)) continue;
                // The break limits automatic openings to one request per player per pass.
                if (tick >= r.nonPrima && puoAprire(a)) { apriDaSola(a, r); break; }
            }
        }

        // Via anche i teleport inviati scaduti.
        inviate.values().removeIf(i -> i.fino() < ora);

        // Barra finché l'ultimo teleport inviato è annullabile.
        for (UUID u : List.copyOf(annullaFino.keySet())) {
            Player a = Bukkit.getPlayer(u);
            long restanti = annullaFino.get(u) - ora;
            if (a == null || restanti <= 0) {
                annullaFino.remove(u);
                if (a != null) plugin.stella.sistema(a);
            } else if (!plugin.effetti.inCarica(a)) {
                String chiave = plugin.bedrock(a) ? "tp.quick-cancel-bar-bedrock" : "tp.quick-cancel-bar-java";
                // Senza la stella resta solo il comando.
                if (!plugin.stella.accesa(a)) chiave = "tp.quick-cancel-bar-nostar";
                // Integer division with +999 rounds up. Example: 1500 ms shows 2 s, 1 ms shows 1
                // s, and 3000 ms shows 3 s.
                a.sendActionBar(Lang.c(a, chiave, "seconds", (restanti + 999) / 1000));
            }
        }
    }

    // — Il pannello e le risposte —

    /** La pagina della richiesta nel pannello. */
    Schermata pagina(Player a, R r) {
        String titolo = "retry".equals(r.tipo) ? Lang.t(a, "requests.title-tp") : Lang.t(a, "requests.title");
        Schermata s = new Schermata(Schermata.Tipo.SCELTA, titolo, testo(a, r, "text"));

        if (solo(r)) {
            // Un'informazione: una sola scelta. «Sì» non significherebbe nulla e «No» nemmeno.
            s.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime",
                    Lang.t(a, "ui.understood"), null, p -> rispondi(p, r, null, false))
                    .aspetto(Schermata.Aspetto.VERDE));
            s.senzaIndietro = true;
            return s;
        }

        Schermata.Voce si = new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime",
                testo(a, r, "yes-label"), null, p -> rispondi(p, r, Boolean.TRUE, false))
                .aspetto(Schermata.Aspetto.VERDE);
        String perche = perche(a, r);
        if (perche != null) {
            si.spenta(perche);
            s.testo += "\n\n" + perche;
        }
        s.voce(si);
        s.voce(new Schermata.Voce(Material.RED_DYE, "textures/items/dye_powder_red",
                testo(a, r, "no-label"), null, p -> rispondi(p, r, Boolean.FALSE, false))
                .aspetto(Schermata.Aspetto.ROSSO));
        String info = testo(a, r, "info");
        if (info != null && !info.equals("requests." + r.tipo + ".info")) {
            s.voce(new Schermata.Voce(Material.BOOK, "textures/items/book_normal",
                    Lang.t(a, "requests.what-means"), null,
                    p -> plugin.vista.spiega(p, Lang.t(p, "requests.what-means"), info)));
        }
        s.senzaIndietro = true;
        return s;
    }

    /**
     * Perché «sì» al momento non si può, letto dal comando {@code yes-cmd} che la richiesta
     * eseguirebbe; {@code null} se si può.
     */
    private String perche(Player a, R r) {
        String y = r.par.get("yes-cmd");
        return y == null ? null : plugin.altri.perche(a, y);
    }

    /**
     * La risposta a una richiesta, da bottone di chat o dal pannello.
     *
     * @param si {@code true}/{@code false} = sì/no, {@code null} = "ho capito" (richiesta informativa)
     * @param dalBottone vero se arriva da un bottone di chat
     */
    void rispondi(Player a, R r, Boolean si, boolean dalBottone) {
        if (!c_e(a, r)) {
            if (dalBottone) a.sendMessage(Lang.c(a, "requests.gone"));
            else plugin.vista.nonPuoi(a, Lang.t(a, "requests.gone-why"));
            return;
        }
        // Un «sì» che al momento non si può lascia la richiesta in attesa.
        if (Boolean.TRUE.equals(si)) {
            String perche = perche(a, r);
            // Returning before togli keeps the request pending, so the player can still answer
            // once the reason no longer applies.
            if (perche != null) { plugin.vista.nonPuoi(a, perche); return; }
        }
        // The request is removed before any action runs, so a second answer from the other channel
        // (chat button versus panel) fails the c_e check and gets the "gone" message instead of
        // running twice.
        togli(a, r);

        Consumer<Player> azione = Boolean.TRUE.equals(si) ? r.si
                : Boolean.FALSE.equals(si) ? r.no : null;
        // An in-memory action replaces both the yes-cmd/no-cmd command and the confirmation
        // message.
        if (azione != null) { azione.accept(a); return; }

        String y = si == null ? null : r.par.get(si ? "yes-cmd" : "no-cmd");
        String ok = si == null ? null : testo(a, r, si ? "done-yes" : "done-no");
        // If the done text is missing or still an unresolved key, the generic text is used:
        // requests.ok for "understood", otherwise done-yes or done-no.
        if (ok == null || ok.startsWith("requests.")) ok = Lang.t(a, si == null ? "requests.ok"
                : si ? "requests.done-yes" : "requests.done-no");
        // Un tpahere accettato porta via: si chiude il pannello e si conferma in chat.
        boolean portaVia = "tpahere".equals(r.tipo) && Boolean.TRUE.equals(si);

        // The chat path closes the panel before running the command, then confirms in chat.
        if (dalBottone || portaVia) {
            if (plugin.vista.aperto(a)) plugin.vista.chiudi(a);
            if (y != null && !y.isBlank()) plugin.esegui(a, y);
            a.sendMessage(Lang.colori("&a✔ " + ok));
        } else {
            // Dal pannello si esegue e si conferma lì, senza messaggio in chat.
            if (y != null && !y.isBlank()) plugin.esegui(a, y);
            plugin.vista.fatto(a, ok);
        }
    }

    // — Annullamento dei teleport inviati —

    /** Ricorda l'ultimo teleport inviato e, se permesso, offre per qualche secondo di annullarlo. */
    void inviata(Player a, Player verso, boolean qui) {
        // Without ess, sent teleports are remembered for 120 s.
        long scadenzaRichieste = plugin.ess == null ? 120 : plugin.ess.scadenzaRichiesteS();
        inviate.put(a.getUniqueId(), new Inviata(verso.getName(), qui, System.currentTimeMillis() + scadenzaRichieste * 1000L));

        int secondi = plugin.cfg.annullaSecondi;
        // The cancel offer exists only when annullaSecondi is positive and the player may use
        // tpacancel. The sent teleport is remembered either way.
        if (secondi <= 0 || !Menu.comandoPermesso(a, "tpacancel")) return;
        long fine = System.currentTimeMillis() + secondi * 1000L;
        R annulla = new R("cancel", verso.getName(), Map.of("player", verso.getName()), fine, false);
        annulla.vista = true;
        annulla.si = p -> annulla(p, verso.getName(), qui);
        annulla.no = plugin.vista::chiudi;

        List<R> l = tutte.computeIfAbsent(a.getUniqueId(), u -> new ArrayList<>());
        // Only one cancel offer is kept: a new send replaces the older one.
        l.removeIf(r -> "cancel".equals(r.tipo));
        l.add(annulla);
        annullaFino.put(a.getUniqueId(), fine);

        Component messaggio = Lang.colori("&7" + Lang.t(a, "tp.sent", "player", verso.getName()) + " ")
                .append(bottone(a, "✋ " + Lang.t(a, "tp.cancel-button"), NamedTextColor.RED, p -> {
                    if (!c_e(p, annulla)) { p.sendMessage(Lang.c(p, "tp.too-late")); return; }
                    togli(p, annulla);
                    annulla(p, verso.getName(), qui);
                }));
        // Su Bedrock si ricorda anche la stella o il comando.
        if (plugin.bedrock(a)) {
            messaggio = messaggio.append(Lang.colori(" &7"
                    + Lang.t(a, plugin.stella.accesa(a) ? "tp.or-tap-star" : "tp.or-type-at")));
        }
        a.sendMessage(messaggio);
        plugin.stella.sistema(a);
    }

    /** La richiesta di annullamento, se creata da non più di 2 tick. */
    R annullabile(Player a) {
        int ora = Bukkit.getCurrentTick();
        for (R r : di(a)) {
            // r.tick is taken when the R is built, so only a cancel request created within the
            // last 2 ticks qualifies.
            if ("cancel".equals(r.tipo) && ora - r.tick <= 2) return r;
        }
        return null;
    }

    /** La richiesta di annullamento ancora valida, se c'è. */
    R annullamentoRapido(Player a) {
        for (R r : di(a)) if ("cancel".equals(r.tipo)) return r;
        return null;
    }

    /** L'ultimo teleport inviato, se non ancora scaduto. */
    Inviata inviata(Player a) {
        Inviata i = inviate.get(a.getUniqueId());
        return i == null || i.fino() < System.currentTimeMillis() ? null : i;
    }

    /** Il destinatario ha risposto: si dimentica l'invio e, se ha rifiutato, anche l'annullamento. */
    void risposta(Player a, String da, boolean accettato) {
        Inviata i = inviate.get(a.getUniqueId());
        // The sent teleport is forgotten only if this answer comes from the player it was sent to.
        if (i != null && i.verso().equalsIgnoreCase(da)) inviate.remove(a.getUniqueId());
        if (!accettato) {
            // Only a refusal withdraws the cancel offer. After an acceptance it stays until
            // saltoAvvenuto, annulla or expiry.
            chiudi(a, "cancel", da);
            annullaFino.remove(a.getUniqueId());
        }
    }

    void annulla(Player a, String verso, boolean qui) {
        annullaFino.remove(a.getUniqueId());
        inviate.remove(a.getUniqueId());
        List<R> l = tutte.get(a.getUniqueId());
        if (l != null) l.removeIf(r -> "cancel".equals(r.tipo));
        plugin.esegui(a, "tpacancel " + verso);
        // La richiesta annullata non deve restare sullo schermo del destinatario a chiedere un sì.
        Player destinatario = Bukkit.getPlayerExact(verso);
        if (destinatario != null) {
            chiudi(destinatario, qui ? "tpahere" : "tpa", a.getName());
            // The player who actually moves is the target for tpahere and the sender for tpa.
            Player via = qui ? destinatario : a;
            // Se il salto di chi parte è già legato a chi annulla, lo si ferma.
            if (plugin.ess != null && a.getUniqueId().equals(plugin.ess.legatoA(via.getUniqueId()))) {
                plugin.ess.fermaSalto(via.getUniqueId(), System.currentTimeMillis() + 15_000L);
                plugin.effetti.annullato(via);
                via.sendActionBar(Lang.c(via, "tp.cancelled-bar"));
            }
            destinatario.sendMessage(Lang.c(destinatario, "tp.other-cancelled", "player", a.getName()));
        }
        plugin.stella.sistema(a);
        a.sendActionBar(Component.empty()); // via il countdown subito, senza aspettare l'auto-pulizia
        plugin.vista.fatto(a, Lang.t(a, "tp.cancelled", "player", verso));
    }

    /** Il salto è partito davvero: non c'è più nulla da annullare. */
    void saltoAvvenuto(Player a) {
        annullaFino.remove(a.getUniqueId());
        inviate.remove(a.getUniqueId());
        List<R> l = tutte.get(a.getUniqueId());
        if (l != null && l.removeIf(r -> "cancel".equals(r.tipo))) plugin.stella.sistema(a);
        a.sendActionBar(Component.empty()); // via il countdown dell'annullamento
    }

    /**
     * Il teleport è saltato perché il giocatore si è mosso. Se c'è il comando, lo si può ripetere con
     * un clic di chat o dal pannello: è una richiesta «retry» valida 30 s.
     */
    void mosso(Player a, String comando) {
        a.sendActionBar(Lang.c(a, "tp.moved-bar"));
        if (comando == null || comando.isBlank()) { a.sendMessage(Lang.c(a, "tp.moved")); return; }

        R r = new R("retry", "", Map.of(), System.currentTimeMillis() + 30_000L, false);
        // The panel is closed before the command runs.
        r.si = p -> { plugin.vista.chiudi(p); plugin.esegui(p, comando); };
        r.no = plugin.vista::chiudi;
        List<R> l = tutte.computeIfAbsent(a.getUniqueId(), u -> new ArrayList<>());
        // Only one retry is kept per player. The newest command replaces the older one.
        l.removeIf(x -> "retry".equals(x.tipo));
        l.add(r);

        Component messaggio = Lang.colori("&e" + Lang.t(a, "tp.moved") + " ")
                .append(bottone(a, Lang.t(a, "tp.retry"), NamedTextColor.GREEN, p -> {
                    if (!c_e(p, r)) { p.sendMessage(Lang.c(p, "requests.gone")); return; }
                    togli(p, r);
                    plugin.esegui(p, comando);
                }));
        if (plugin.bedrock(a)) messaggio = messaggio.append(Lang.colori(" &7" + comeAprire(a)));
        a.sendMessage(messaggio);
        plugin.stella.sistema(a);
    }

    // — Eventi —

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMuove(PlayerMoveEvent e) {
        var da = e.getFrom();
        var verso = e.getTo();
        // Movements with a summed per-axis distance under 0.05, such as head turns only or jitter,
        // do not reset the still timer. Example: 0.02+0.02+0 = 0.04 is ignored.
        if (Math.abs(da.getX() - verso.getX()) + Math.abs(da.getY() - verso.getY())
                + Math.abs(da.getZ() - verso.getZ()) < 0.05) return;
        mosso.put(e.getPlayer().getUniqueId(), Bukkit.getCurrentTick());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDanno(EntityDamageEvent e) {
        // Both the player who takes damage and the attacker count as fighting. A projectile is
        // credited to the entity that shot it.
        if (e.getEntity() instanceof Player p) lotta.put(p.getUniqueId(), Bukkit.getCurrentTick());
        if (!(e instanceof EntityDamageByEntityEvent ed)) return;
        var autore = ed.getDamager();
        if (autore instanceof Projectile proiettile
                && proiettile.getShooter() instanceof Entity tiratore) autore = tiratore;
        if (autore instanceof Player p) lotta.put(p.getUniqueId(), Bukkit.getCurrentTick());
    }

    /**
     * Chi scrive /tpacancel annulla i propri invii; chi scrive a mano il comando di risposta di una
     * richiesta la chiude.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onScrive(PlayerCommandPreprocessEvent e) {
        Player a = e.getPlayer();
        String riga = e.getMessage().startsWith("/") ? e.getMessage().substring(1) : e.getMessage();
        String[] t = riga.trim().split("\\s+");

        // /tpacancel (o un suo alias): via l'invio, l'annullamento e le richieste presso i destinatari.
        Command c0 = t.length == 0 ? null : Bukkit.getCommandMap().getCommand(t[0].toLowerCase(Locale.ROOT));
        // The command is recognised by its resolved name or by an alias list that contains
        // tpacancel.
        if (c0 != null && ("tpacancel".equals(c0.getName()) || c0.getAliases().contains("tpacancel"))) {
            Inviata inviata = inviate.remove(a.getUniqueId());
            annullaFino.remove(a.getUniqueId());
            for (Player v : Bukkit.getOnlinePlayers()) {
                // With an argument, only that player's requests are closed. Without one, the
                // requests are closed on every online player, but only if a sent teleport was
                // recorded.
                if (t.length > 1 && !v.getName().equalsIgnoreCase(t[1])) continue;
                if (inviata != null || t.length > 1) {
                    chiudi(v, "tpa", a.getName());
                    chiudi(v, "tpahere", a.getName());
                }
            }
            List<R> lc = tutte.get(a.getUniqueId());
            if (lc != null) lc.removeIf(r -> "cancel".equals(r.tipo));
        }

        List<R> l = tutte.get(a.getUniqueId());
        if (l == null || l.isEmpty()) return;
        // Scrivere a mano yes-cmd o no-cmd chiude la richiesta (non i teleport).
        if (!l.removeIf(r -> !r.tp && (uguale(t, r.par.get("yes-cmd")) || uguale(t, r.par.get("no-cmd"))))) return;
        // La stella si aggiorna al tick successivo.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.stella.sistema(a));
    }

    private static boolean uguale(String[] cand, String comando) {
        if (comando == null || cand.length == 0) return false;
        String[] atteso = comando.trim().split("\\s+");
        // Commands are compared by word count first. An extra or missing argument makes it a
        // different command.
        if (atteso.length != cand.length) return false; // un parametro in più o in meno = altro comando
        Command ca = Bukkit.getCommandMap().getCommand(atteso[0].toLowerCase(Locale.ROOT));
        Command cc = Bukkit.getCommandMap().getCommand(cand[0].toLowerCase(Locale.ROOT));
        // Stesso comando (anche tramite alias) e stessi argomenti normalizzati.
        if (ca == null || ca != cc) return false;
        for (int i = 1; i < atteso.length; i++) {
            if (!norma(atteso[i]).equals(norma(cand[i]))) return false;
        }
        return true;
    }

    /** Argomento normalizzato: minuscolo, con «sì» e «yes» ridotti a «si». */
    private static String norma(String s) {
        // Example: "Yes" and "Sì" both become "si".
        return s.toLowerCase(Locale.ROOT).replace("sì", "si").replace("yes", "si");
    }

    /** Uscito: via i suoi dati, le sue richieste presso gli altri e gli invii degli altri verso di lui. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        UUID u = e.getPlayer().getUniqueId();
        mosso.remove(u);
        lotta.remove(u);
        annullaFino.remove(u);
        inviate.remove(u);
        tutte.remove(u);
        // Chiudo anche le sue richieste sugli schermi degli altri e i loro invii verso di lui.
        for (Player v : Bukkit.getOnlinePlayers()) {
            // The leaving player is still listed among online players during the quit event, so
            // they are skipped here.
            if (v == e.getPlayer()) continue;
            chiudi(v, "tpa", e.getPlayer().getName());
            chiudi(v, "tpahere", e.getPlayer().getName());
            Inviata inviata = inviate.get(v.getUniqueId());
            if (inviata != null && inviata.verso().equalsIgnoreCase(e.getPlayer().getName())) {
                // Other players' sends aimed at the leaving player are forgotten, together with
                // their cancel offer and countdown bar.
                inviate.remove(v.getUniqueId()); annullaFino.remove(v.getUniqueId());
                chiudi(v, "cancel", e.getPlayer().getName());
                v.sendActionBar(Component.empty());
            }
        }
    }
}
