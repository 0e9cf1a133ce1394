package it.f66.atheris;

import com.earth2me.essentials.ITarget;
import com.earth2me.essentials.Kit;
import com.earth2me.essentials.User;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.ess3.api.IEssentials;
import net.ess3.api.events.TPARequestEvent;
import net.ess3.api.events.teleport.PreTeleportEvent;
import net.ess3.api.events.teleport.TeleportWarmupEvent;
import net.essentialsx.api.v2.events.TeleportRequestResponseEvent;
import net.essentialsx.api.v2.events.TeleportWarmupCancelledEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Ponte con Essentials: legge home/warp/kit (con permessi) e osserva i
 * comandi teletrasporto per conoscere chi parte, chi riceve e se ha annullato.
 */
final class Ess implements Listener {

    private final Atheris plugin;
    private final IEssentials ess;

    Ess(Atheris plugin, Plugin essentials) {
        this.plugin = plugin;
        // The plugin passed in must implement IEssentials, or construction throws
        // ClassCastException.
        this.ess = (IEssentials) essentials;
    }

    private User u(Player p) { return ess.getUser(p); }

    Location casa(Player p, String nome) {
        try {
            User u = u(p);
            // Any failure is treated like a missing home.
            return u == null ? null : u.getHome(nome);
        } catch (Exception e) { return null; }
    }

    List<String> case_(Player p) {
        User u = u(p);
        // A copy is returned so callers can change the list freely.
        return u == null ? List.of() : new ArrayList<>(u.getHomes());
    }

    /** Tutti i warp esistenti sul server, senza filtro di permessi. */
    List<String> tuttiWarp() {
        try { return new ArrayList<>(ess.getWarps().getList()); }
        catch (RuntimeException e) { return List.of(); }
    }

    List<String> warp(Player p) {
        List<String> v = new ArrayList<>();
        try {
            boolean perWarp = ess.getSettings().getPerWarpPermission();
            for (String w : ess.getWarps().getList()) {
                // Without per-warp permissions every warp is listed. The wildcard permission also
                // grants them all.
                if (!perWarp || p.hasPermission("essentials.warps." + w.toLowerCase(Locale.ROOT))
                        || p.hasPermission("essentials.warps.*")) v.add(w);
            }
        } catch (RuntimeException e) { return v; }
        // On an error the warps collected so far are returned unsorted.
        Collections.sort(v, String.CASE_INSENSITIVE_ORDER);
        return v;
    }

    /** Un kit come appare al pannello: cosa contiene, tra quanto si riprende, ogni quanti secondi. */
    record InfoKit(String nome, List<String> roba, long prontoTraMs, long ogniS) {}

    /** Kit che il giocatore ha il permesso di vedere, con l'elenco della roba
     *  resa leggibile e il cooldown. Un kit che non si riesce a leggere si salta. */
    List<InfoKit> kit(Player p) {
        List<InfoKit> v = new ArrayList<>();
        User u = u(p);
        if (u == null) return v;
        for (String nome : ess.getKits().getKitKeys()) {
            if (!p.hasPermission("essentials.kits." + nome.toLowerCase(Locale.ROOT))) continue;
            try {
                Kit k = new Kit(nome, ess);
                long quando = k.getNextUse(u);
                // A negative next-use becomes -1 and zero becomes 0. A positive value is a
                // timestamp turned into milliseconds left and never goes below 0. For example, a
                // next-use of now+5000 gives 5000.
                long tra = quando <= 0 ? (quando < 0 ? -1 : 0) : Math.max(0, quando - System.currentTimeMillis());
                Map<?, ?> sez = ess.getKits().getKit(nome);
                // A kit with no delay, or a non-numeric one, reports 0.
                long cd = (sez != null && sez.get("delay") instanceof Number n) ? n.longValue() : 0;
                List<String> roba = new ArrayList<>();
                for (String riga : k.getItems()) roba.add(leggibile(riga));
                v.add(new InfoKit(nome, roba, tra, cd));
            } catch (Exception e) {
                // kit non leggibile: lo salto senza far sparire tutto il pannello
            }
        }
        return v;
    }

    /** Riga di kit in forma leggibile: "64 × cobblestone", "⚙ say ciao" (macro),
     *  "$altro-kit" (riferimento a un altro kit). */
    private String leggibile(String riga) {
        String r = riga.trim();
        if (r.startsWith("/")) return "⚙ " + r; // macro: si mostra il comando
        if (r.startsWith("$")) return r;        // riferimento a un altro kit
        // The first token is the item and the second is the quantity. "cobblestone 64" becomes "64
        // × cobblestone". A missing or non-digit quantity becomes 1.
        String[] pz = r.split(" ");
        String nome = pz[0];
        try {
            ItemStack is = ess.getItemDb().get(nome);
            // The material key is shown with underscores turned into spaces, so "oak_log" becomes
            // "oak log".
            if (is != null) nome = is.getType().getKey().getKey().replace('_', ' ');
        } catch (Exception ignored) { /* oggetto non riconosciuto: resta il nome grezzo */ }
        String q = pz.length > 1 && pz[1].matches("\\d+") ? pz[1] : "1";
        return q + " × " + nome;
    }

    /** Vero se {@code me} ignora {@code chi} su Essentials. */
    boolean ignora(UUID me, UUID chi) {
        try {
            User mio = ess.getUser(me);
            User suo = ess.getUser(chi);
            return mio != null && suo != null && mio.isIgnoredPlayer(suo);
        } catch (RuntimeException e) { return false; }
    }

    /** In quanti secondi Essentials cancella da solo una richiesta non risposta
     *  (almeno 10). Con scadenza disattivata si usa un'ora; in caso di errore 120. */
    int scadenzaRichiesteS() {
        try {
            long s = ess.getSettings().getTpaAcceptCancellation();
            // Zero or negative means expiry is disabled and one hour is used. Otherwise the
            // minimum is 10, so 5 becomes 10 and 120 stays 120.
            return s <= 0 ? 3600 : (int) Math.max(10, s);
        } catch (RuntimeException e) { return 120; }
    }

    // --- anti-spam dei tpa -----------------------------------------------------
    // La richiesta si intercetta prima di Essentials (TPARequestEvent annullabile):
    // se c'è un «no» recente sulla coppia o troppi tpa nella finestra, si annulla e
    // si dice al giocatore tra quanti secondi può riprovare.
    private final Map<UUID, String> ultimoCmd = new HashMap<>();
    private final Map<UUID, Integer> ultimoTick = new HashMap<>();
    private UUID accettatoChi; private String accettatoVerso; private int accettatoTick = -1;
    private final Map<UUID, Long> fermaSalto = new ConcurrentHashMap<>();
    private UUID accParte, accRichiede; private int accTick = -1;
    private final Map<UUID, UUID> legati = new ConcurrentHashMap<>();
    /** Orari dei tpa per coppia (chiave "a>b"); oltre 500 coppie si tolgono quelle scadute. */
    private final Map<String, ArrayDeque<Long>> chieste = new HashMap<>();
    /** Finestra «hai detto no» per coppia: chiave "richiedente>negante",
     *  scadenza in ms. */
    private final Map<String, Long> dopoNo = new HashMap<>();
    /** Messaggio con cui l'ultimo tentativo di ognuno è stato fermato, valido solo su questo tick. */
    private final Map<UUID, String> bloccata = new HashMap<>();
    private int bloccataTick = -1;

    /** Ricorda l'ultimo comando (senza "/") e il tick in cui è stato lanciato. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onComando(PlayerCommandPreprocessEvent e) {
        String msg = e.getMessage();
        // The command is stored without its leading slash.
        ultimoCmd.put(e.getPlayer().getUniqueId(), msg.startsWith("/") ? msg.substring(1) : msg);
        ultimoTick.put(e.getPlayer().getUniqueId(), Bukkit.getCurrentTick());
    }

    /** Il messaggio con cui l'anti-spam ha fermato il tpa di questo giocatore su
     *  questo tick, {@code null} se non è stato fermato. */
    String bloccata(Player p) {
        return bloccataTick == Bukkit.getCurrentTick() ? bloccata.get(p.getUniqueId()) : null;
    }

    /** Se il comando lanciato su questo tick è /tpaall, il nome del giocatore
     *  indicato (o di chi l'ha lanciato); altrimenti {@code null}. */
    private String tpaall(Player p) {
        // A missing entry is null, which never equals the boxed tick, so a player with no command
        // on this tick gets null.
        if (!Integer.valueOf(Bukkit.getCurrentTick()).equals(ultimoTick.get(p.getUniqueId()))) return null;
        String cmd = ultimoCmd.get(p.getUniqueId());
        String[] pz = cmd == null ? new String[0] : cmd.trim().split("\\s+");
        if (pz.length == 0) return null;
        // The command is resolved through the command map, so aliases of tpaall are recognised
        // too.
        Command c = Bukkit.getCommandMap().getCommand(pz[0].toLowerCase(Locale.ROOT));
        if (c == null || !"tpaall".equalsIgnoreCase(c.getName())) return null;
        // With no argument the sender is the target. An argument naming an offline player also
        // falls back to the sender's name.
        Player indicato = pz.length > 1 ? Bukkit.getPlayer(pz[1]) : p;
        return indicato == null ? p.getName() : indicato.getName();
    }

    private static String coppia(UUID a, UUID b) { return a + ">" + b; }

    /** Priorità bassa: la richiesta fermata qui non arriva agli altri ascoltatori. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpam(TPARequestEvent e) {
        var src = e.getRequester();
        Player da = src == null ? null : src.getPlayer();
        var trg = e.getTarget();
        Player a = trg == null ? null : trg.getBase();
        // Staff, and requests without both online players, skip the anti-spam entirely.
        if (a == null || da == null || da.hasPermission("atheris.staff")) return;
        // /tpaall non passa dall'anti-spam.
        if (tpaall(da) != null) return;

        long ora = System.currentTimeMillis();
        String key = coppia(da.getUniqueId(), a.getUniqueId());
        long attesa = 0;
        String motivo = "tp.spam-wait";

        // 1. Un «no» recente sulla coppia.
        Long fino = dopoNo.get(key);
        if (fino != null && fino > ora) { attesa = fino - ora; motivo = "tp.spam-after-no"; }

        // 2. Troppi tpa di fila nella finestra mobile.
        ArrayDeque<Long> stor = chieste.get(key);
        long finestra = plugin.cfg.spamFinestraMs;
        if (stor != null) {
            while (!stor.isEmpty() && stor.peekFirst() < ora - finestra) stor.pollFirst();
            if (stor.size() >= plugin.cfg.spamMaxTpa) {
                // At the limit, the wait lasts until the oldest entry leaves the window. With a
                // 60000 ms window and the oldest entry 20000 ms ago, the wait is 40000 ms.
                long fine = stor.peekFirst() + finestra;
                // The longer of the two waits wins, and the message key follows whichever wait
                // that is.
                if (fine - ora > attesa) { attesa = fine - ora; motivo = "tp.spam-wait"; }
            }
        }
        // With no wait from either rule, the request goes through untouched.
        if (attesa <= 0) return;

        e.setCancelled(true); // nessun effetto: né richiesta, né messaggi
        // Adding 999 before dividing rounds up to whole seconds: 1 ms gives 1, 1000 gives 1, 1001
        // gives 2.
        String messaggio = Lang.t(da, motivo, "player", a.getName(), "seconds", (attesa + 999) / 1000);
        da.sendMessage(Lang.colori("&c" + messaggio));
        // Entries from an earlier tick are dropped, so bloccata() only ever reports blocks made on
        // the current tick.
        if (bloccataTick != Bukkit.getCurrentTick()) bloccata.clear();
        bloccataTick = Bukkit.getCurrentTick();
        bloccata.put(da.getUniqueId(), messaggio);
    }

    /** Richiesta partita: la mostra nel pannello di chi la riceve e, se non viene
     *  da /tpaall, la registra per il mittente e per l'anti-spam. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRichiesta(TPARequestEvent e) {
        var src = e.getRequester();
        Player da = src == null ? null : src.getPlayer();
        var trg = e.getTarget();
        Player a = trg == null ? null : trg.getBase();
        if (a == null || da == null || !a.isOnline()) return;
        // Only teleport-here requests are checked against /tpaall.
        String comando = e.isTeleportHere() ? tpaall(da) : null;
        String nome = comando != null ? comando : da.getName();
        Map<String, String> parametri = Map.of("player", nome,
                "yes-cmd", "tpaccept " + nome, "no-cmd", "tpdeny " + nome);
        plugin.richieste.arriva(a, e.isTeleportHere() ? "tpahere" : "tpa", nome, parametri, scadenzaRichiesteS(), true);
        // /tpaall: niente registrazioni per lo spam (vedi tpaall).
        if (comando != null) return;
        plugin.richieste.inviata(da, a, e.isTeleportHere());
        long ora = System.currentTimeMillis();
        // Oltre 500 coppie si tolgono quelle vuote o ormai fuori finestra.
        if (chieste.size() > 500) chieste.values().removeIf(dq -> dq.isEmpty()
                || dq.peekLast() < ora - plugin.cfg.spamFinestraMs);
        // This runs at MONITOR with ignoreCancelled, so attempts that onSpam cancelled are never
        // counted. The key is requester>target, the same as in onSpam and dopoNo.
        chieste.computeIfAbsent(coppia(da.getUniqueId(), a.getUniqueId()),
                k -> new ArrayDeque<>()).addLast(ora);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRisposta(TeleportRequestResponseEvent e) {
        Player a = e.getRequestee() == null ? null : e.getRequestee().getBase();
        Player da = e.getRequester() == null ? null : e.getRequester().getBase();
        if (a == null || da == null) return;
        // Il pannello di chi ha risposto si chiude e il mittente riceve l'esito.
        plugin.richieste.chiudi(a, "tpa", da.getName());
        plugin.richieste.chiudi(a, "tpahere", da.getName());
        plugin.richieste.risposta(da, a.getName(), e.isAccept());
        // Il no apre una finestra su quella coppia: niente nuove richieste per un po'.
        if (!e.isAccept() && plugin.cfg.spamDopoNoMs > 0) {
            long ora = System.currentTimeMillis();
            if (dopoNo.size() > 500) dopoNo.values().removeIf(fine -> fine < ora);
            // The key is requester>requestee, matching the key onSpam builds. Expired entries are
            // swept only when there are more than 500.
            dopoNo.put(coppia(da.getUniqueId(), a.getUniqueId()), ora + plugin.cfg.spamDopoNoMs);
        }
        // tpa secco accettato: il richiedente partirà su questo tick, verso chi ha accettato.
        if (e.isAccept() && !e.getTpaRequest().isHere()) {
            // Only the last plain tpa accepted on this tick is remembered. onAttesa uses it to
            // build the label.
            accettatoChi = da.getUniqueId();
            accettatoVerso = a.getName();
            accettatoTick = Bukkit.getCurrentTick();
        }
        // Chi verrà spostato e chi aveva chiesto, per legarli al momento dell'attesa.
        if (e.isAccept()) {
            // For tpahere the acceptor is the one who moves. For a plain tpa the requester moves.
            // accRichiede is always the requester.
            accParte = e.getTpaRequest().isHere() ? a.getUniqueId() : da.getUniqueId();
            accRichiede = da.getUniqueId();
            accTick = Bukkit.getCurrentTick();
        }
    }

    /** Il prossimo salto di questo giocatore, se ancora legato, si ferma
     *  purché avvenga entro {@code fino} (ms). */
    void fermaSalto(UUID id, long fino) { fermaSalto.put(id, fino); }

    /** Il richiedente a cui è legato chi sta per essere spostato, o {@code null}. */
    UUID legatoA(UUID id) { return legati.get(id); }

    /** Se Essentials non prevede attesa, si impone quella di config ai teletrasporti
     *  da comando lanciati su questo tick o appena accettati. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAnticipo(TeleportWarmupEvent e) {
        // Only command teleports on the main thread are handled, because getCurrentTick and the
        // per-player HashMaps are read here.
        if (e.getTeleportCause() != PlayerTeleportEvent.TeleportCause.COMMAND || !Bukkit.isPrimaryThread()) return;
        // The configured warmup is applied only when Essentials set none and the config value is
        // positive.
        if (e.getDelay() > 0 || plugin.cfg.anticipo <= 0) return;
        Player p = e.getTeleportee() == null ? null : e.getTeleportee().getBase();
        if (p == null) return;
        int tick = Bukkit.getCurrentTick();
        // Two cases qualify: the teleportee typed a command on this tick, or they are the mover of
        // a request accepted on this tick.
        boolean mio = Integer.valueOf(tick).equals(ultimoTick.get(p.getUniqueId()));
        boolean parte = accTick == tick && p.getUniqueId().equals(accParte);
        if (!mio && !parte) return;
        // The configured seconds are rounded up, so 1.5 becomes 2.
        e.setDelay(Math.ceil(plugin.cfg.anticipo));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttesa(TeleportWarmupEvent e) {
        if (e.getTeleportCause() != PlayerTeleportEvent.TeleportCause.COMMAND || !Bukkit.isPrimaryThread()) return;
        Player p = e.getTeleportee() == null ? null : e.getTeleportee().getBase();
        if (p == null) return;
        String lbl;
        int tick = Bukkit.getCurrentTick();
        // A command typed on this tick takes precedence over the accepted-tpa label. A tpaccept or
        // tpyes typed here gives no label. The check is by substring.
        if (Integer.valueOf(tick).equals(ultimoTick.get(p.getUniqueId()))) {
            // Il comando digitato su questo tick fa da etichetta, tranne tpaccept/tpyes.
            String cmd = ultimoCmd.get(p.getUniqueId());
            String tag = cmd == null ? "" : cmd.split(" ")[0].toLowerCase(Locale.ROOT);
            lbl = tag.contains("tpaccept") || tag.contains("tpyes") ? null : cmd;
        } else if (accettatoTick == tick && p.getUniqueId().equals(accettatoChi)) {
            lbl = "tpa " + accettatoVerso; // tpa accettato su questo stesso tick
        } else lbl = null; // teleportazione non iniziata da un comando: muta
        // Chi parte per una richiesta appena accettata si lega al richiedente.
        if (accTick == tick && p.getUniqueId().equals(accParte)) legati.put(p.getUniqueId(), accRichiede);
        else legati.remove(p.getUniqueId());
        // Niente effetto di carica per chi è in cooldown: Essentials cancellerà il salto.
        Player chiSposta = e.getTeleporter() == null ? null : e.getTeleporter().getBase();
        // Cooldown is checked on whoever causes the teleport, falling back to the teleportee.
        if (!inCooldown(chiSposta != null ? chiSposta : p)) {
            ITarget tgt = e.getTarget();
            Supplier<Location> dove = tgt == null ? () -> null : tgt::getLocation;
            double ritardo = e.getDelay();
            // No charge effect is shown for a warmup with no delay.
            if (ritardo <= 0) return;
            plugin.effetti.carica(p, dove, ritardo, lbl);
        }
    }

    /** Vero se il cooldown di teletrasporto di Essentials non è ancora passato
     *  (e il giocatore non ha il bypass). */
    private boolean inCooldown(Player p) {
        try {
            double cd = ess.getSettings().getTeleportCooldown();
            // The cooldown is in seconds, so 3.5 becomes 3500 ms. A missing user throws, is caught
            // below, and counts as not in cooldown.
            return cd > 0 && !p.hasPermission("essentials.teleport.cooldown.bypass")
                    && u(p).getLastTeleportTimestamp() + (long) (cd * 1000) > System.currentTimeMillis();
        } catch (RuntimeException e) { return false; }
    }

    /** Annulla il salto prenotato con fermaSalto() se il giocatore è ancora legato
     *  e la scadenza non è passata. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onFerma(PreTeleportEvent e) {
        if (e.getTeleportCause() != PlayerTeleportEvent.TeleportCause.COMMAND) return;
        Player p = e.getTeleportee() == null ? null : e.getTeleportee().getBase();
        if (p == null) return;
        // The reservation is removed before any other check, so it is used at most once, even when
        // the event is already cancelled or the player is no longer bound. This handler has no
        // ignoreCancelled, so it also sees cancelled events.
        Long fino = fermaSalto.remove(p.getUniqueId());
        if (fino == null || e.isCancelled() || legati.get(p.getUniqueId()) == null) return;
        if (fino >= System.currentTimeMillis()) {
            e.setCancelled(true);
            // The cancellation also applies off the main thread. The effect and the message are
            // only sent on it.
            if (Bukkit.isPrimaryThread()) {
                plugin.effetti.annullato(p);
                p.sendMessage(Lang.c(p, "tp.cancelled-by-button"));
            }
        }
    }

    /** Salto avvenuto: effetto tra partenza e arrivo, e il compagno legato ne viene avvisato. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSalto(PreTeleportEvent e) {
        if (e.getTeleportCause() != PlayerTeleportEvent.TeleportCause.COMMAND || !Bukkit.isPrimaryThread()) return;
        Player p = e.getTeleportee() == null ? null : e.getTeleportee().getBase();
        if (p == null) return;
        Location da = p.getLocation().clone(), a;
        try {
            a = e.getTarget() == null ? null : e.getTarget().getLocation();
        } catch (RuntimeException ee) { a = null; } // destinazione non leggibile
        plugin.effetti.salta(p, da, a == null ? null : a.clone());
        // A jump consumes the bond, and only the partner of a bound jump is notified.
        UUID parte = legati.remove(p.getUniqueId());
        Player compagno = parte == null ? null : Bukkit.getPlayer(parte);
        if (compagno != null) plugin.richieste.saltoAvvenuto(compagno);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAnnullato(TeleportWarmupCancelledEvent e) {
        Player p = e.getPlayer();
        if (p == null || !e.isPlayerNotified()) return;
        boolean mosso = e.getCancelReason() == TeleportWarmupCancelledEvent.CancelReason.MOVE;
        UUID id = p.getUniqueId();
        // Annullato per movimento (e non da un bottone): lo si spiega nel pannello.
        Runnable t = () -> { legati.remove(id);
          // A reservation that was still present means the cancel came through fermaSalto. In that
          // case the movement explanation is skipped.
          boolean toccato = fermaSalto.remove(id) != null;
          String ultimoAnnullo = plugin.effetti.annullato(p);
          if (mosso && !toccato && p.isOnline()) plugin.richieste.mosso(p, ultimoAnnullo); };
        // The maps and panels are touched only on the main thread. When called from another
        // thread, the work is scheduled there.
        if (Bukkit.isPrimaryThread()) t.run();
        else Bukkit.getScheduler().runTask(plugin, t);
    }

    /** Chi esce non lascia tracce nelle mappe per giocatore. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Pair-keyed maps are not cleared here. They rely on size-based pruning instead.
        ultimoCmd.remove(id); ultimoTick.remove(id); fermaSalto.remove(id); legati.remove(id);
    }
}
