package it.f66.atheris;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tiene, per ogni giocatore, una pila di pagine del menu e mostra quella in
 * cima come dialogo, come cassa o come richiesta in chat.
 */
final class Vista implements Listener {
    static final String DIALOG = "dialog";
    static final String CHEST = "chest";
    static final String HYBRID = "hybrid";

    private static final long CHAT_MS = 60_000L;

    private final Atheris plugin;

    /** Una pagina: come si ricostruisce, e se è un elenco (per "indietro"). */
    private record Pagina(Supplier<Schermata> fornitore, boolean elenco, Schermata fissa) {}

    /** Risposta attesa in chat: la schermata, i valori raccolti e la scadenza. */
    private record InChat(Schermata schermata, List<String> valori, long fino) {}

    private final Map<UUID, Deque<Pagina>> pile = new HashMap<>();
    // contatore per giocatore, cresce a ogni disegno o chiusura: scarta i riscontri di finestre ormai vecchie
    private final Map<UUID, Integer> giri = new HashMap<>();
    /**
     * Read from the asynchronous chat thread, so it has to be concurrent. The stack and counter
     * maps are touched only on the main thread.
     */
    private final Map<UUID, InChat> inChat = new ConcurrentHashMap<>();

    Vista(Atheris plugin) {
        this.plugin = plugin;
    }

    /** Apre una pagina sopra la pila, come elenco. */
    void apri(Player p, Supplier<Schermata> fornitore) {
        apri(p, fornitore, true);
    }

    /** Come sopra, sapendo noi se un "indietro" deve portarti qui (un vero elenco) o superarla. */
    void apri(Player p, Supplier<Schermata> fornitore, boolean elenco) {
        // Opening a page cancels any pending chat answer and tells the player.
        lasciaChat(p, true);
        pile.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>()).push(new Pagina(fornitore, elenco, null));
        disegna(p);
    }

    /** Mette una pagina sulla pila senza ridisegnare. */
    void sotto(Player p, Supplier<Schermata> fornitore) {
        // This does not cancel a chat wait.
        pile.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>()).push(new Pagina(fornitore, true, null));
    }

    /** Una schermata fissa sopra la pila (non la si ricostruisce). */
    void apri(Player p, Schermata fissa) {
        lasciaChat(p, true);
        pile.computeIfAbsent(p.getUniqueId(), k -> new ArrayDeque<>())
                .push(new Pagina(() -> fissa, fissa.tipo == Schermata.Tipo.MENU, fissa));
        disegna(p);
    }

    /** Ricomincia dal menu principale, con l'intro sopra se va ancora mostrata. */
    void radice(Player p) {
        radice(p, true);
    }

    /** Come sopra; ridisegna solo se richiesto. */
    void radice(Player p, boolean disegna) {
        lasciaChat(p, true);
        Deque<Pagina> d = new ArrayDeque<>();
        d.push(new Pagina(() -> plugin.menu.principale(p), true, null));
        pile.put(p.getUniqueId(), d);
        // The intro is not a list, so "back" from it lands on the main menu.
        if (plugin.menu.introDaMostrare(p)) d.push(new Pagina(() -> plugin.menu.intro(p), false, null));
        if (disegna) disegna(p);
    }

    /** "Indietro": alla pagina di elenco più vicina; se non ce n'è, chiude. */
    void indietro(Player p) {
        Deque<Pagina> pila = pile.get(p.getUniqueId());
        if (pila == null || pila.isEmpty()) {
            chiudi(p);
            return;
        }
        pila.pop();
        while (!pila.isEmpty() && !pila.peek().elenco()) pila.pop();
        if (pila.isEmpty()) chiudi(p);
        else disegna(p);
    }

    /** Toglie la pagina in cima e mostra quella sotto; se non resta nulla, chiude. */
    void togliCima(Player p) {
        Deque<Pagina> pila = pile.get(p.getUniqueId());
        if (pila != null && !pila.isEmpty()) pila.pop();
        if (pila == null || pila.isEmpty()) chiudi(p);
        else disegna(p);
    }

    /** Ridisegna solo se la cima non è fissa e non si attende una risposta in chat. */
    void aggiorna(Player p) {
        Deque<Pagina> pila = pile.get(p.getUniqueId());
        if (pila == null || pila.isEmpty()) return;
        if (inChat.containsKey(p.getUniqueId())) return;
        // A fixed page would show the same object again, so it is not redrawn.
        if (pila.peek().fissa() != null) return;
        disegna(p);
    }

    /** Ridisegna la pagina corrente. */
    void ridisegna(Player p) {
        disegna(p);
    }

    /** Chiude le attese in chat scadute. */
    void scadenze() {
        long ora = System.currentTimeMillis();
        // Iterates over a copy so entries can be removed. The two-argument remove spares a newer
        // wait put in meanwhile.
        for (var en : List.copyOf(inChat.entrySet())) {
            if (en.getValue().fino() >= ora) continue;
            inChat.remove(en.getKey(), en.getValue());
            Player p = Bukkit.getPlayer(en.getKey());
            if (p == null) continue;
            p.sendMessage(Lang.c(p, "ui.chat-expired"));
            // Only the state is dropped, and no window is closed. Raising the counter voids any
            // late close report.
            pile.remove(p.getUniqueId());
            giri.merge(p.getUniqueId(), 1, Integer::sum);
        }
    }

    // il menu si chiude se il giocatore cambia mondo, muore o apre un'altra finestra

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMondo(PlayerChangedWorldEvent e) {
        if (aperto(e.getPlayer())) chiusoDaAltro(e.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorte(PlayerDeathEvent e) {
        if (aperto(e.getPlayer())) chiusoDaAltro(e.getPlayer());
    }

    /** Un altro inventario aperto sopra il menu lo chiude. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAltraFinestra(InventoryOpenEvent e) {
        // The menu's own chest fires this event too. Without this check it would close itself.
        if (e.getInventory().getHolder() instanceof Cassa.Holder) return; // è la cassa del menu stesso
        if (!(e.getPlayer() instanceof Player p)) return;
        if (aperto(p)) chiusoDaAltro(p);
    }

    /** Chiusura forzata: svuota pila e chat, e chiude la cassa del menu se è ancora aperta. */
    private void chiusoDaAltro(Player p) {
        pile.remove(p.getUniqueId());
        lasciaChat(p, true);
        giri.merge(p.getUniqueId(), 1, Integer::sum);
        if (plugin.bedrock(p)) {
            if (plugin.moduli != null) plugin.moduli.chiudi(p);
        } else {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof Cassa.Holder) p.closeInventory();
        }
    }

    /** Se il giocatore ha un menu aperto o un'attesa in chat. */
    boolean aperto(Player p) {
        Deque<Pagina> pila = pile.get(p.getUniqueId());
        return (pila != null && !pila.isEmpty()) || inChat.containsKey(p.getUniqueId());
    }

    /** Chiude il menu: pila, chat, cassa e dialogo. */
    void chiudi(Player p) {
        pile.remove(p.getUniqueId());
        lasciaChat(p, true);
        giri.merge(p.getUniqueId(), 1, Integer::sum);
        // Bedrock players have no chest or dialog to close.
        if (plugin.bedrock(p)) { if (plugin.moduli != null) plugin.moduli.chiudi(p); return; }
        if (p.getOpenInventory().getTopInventory().getHolder() instanceof Cassa.Holder) p.closeInventory();
        Dialoghi.chiudi(p);
    }

    /** La finestra si è chiusa da sola: conta solo se il giro è ancora quello corrente. */
    void chiusoDaFuori(Player p, int generazione) {
        // A report from a window that has already been redrawn, closed or expired carries an older
        // number and must not wipe the current stack.
        if (giri.getOrDefault(p.getUniqueId(), 0) != generazione) return;
        pile.remove(p.getUniqueId());
        lasciaChat(p, true);
        giri.merge(p.getUniqueId(), 1, Integer::sum);
    }

    /** Il numero di giro corrente. */
    int giro(Player p) {
        return giri.getOrDefault(p.getUniqueId(), 0);
    }

    /** Azione negata: messaggio in chat e avviso a schermo. */
    void nonPuoi(Player p, String motivo) {
        p.sendMessage(Lang.colori("&c" + Lang.t(p, "ui.cannot-chat") + " &7" + motivo));
        suono(p, Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f);
        Schermata s = new Schermata(Schermata.Tipo.AVVISO, Lang.t(p, "ui.cannot-title"), motivo);
        // Confirming removes this alert and shows the page beneath.
        s.voce(new Schermata.Voce(Material.ARROW, "textures/items/arrow", Lang.t(p, "ui.understood"), null, this::togliCima));
        s.senzaIndietro = true;
        apri(p, s);
    }

    /** Azione riuscita: avviso in verde. */
    void fatto(Player p, String messaggio) {
        suono(p, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.2f);
        Schermata s = new Schermata(Schermata.Tipo.AVVISO, Lang.t(p, "ui.title"), messaggio);
        s.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime", Lang.t(p, "ui.ok"), null, this::chiudi)
                .aspetto(Schermata.Aspetto.VERDE));
        s.voce(new Schermata.Voce(Material.COMPASS, "textures/items/compass_item", Lang.t(p, "ui.back-to-menu"), null, this::radice));
        s.senzaIndietro = true;
        apri(p, s);
    }

    /** Un avviso senza "indietro": confermandolo si toglie la cima. */
    void spiega(Player p, String titolo, String corpo) {
        Schermata s = new Schermata(Schermata.Tipo.AVVISO, titolo, corpo);
        s.voce(new Schermata.Voce(Material.LIME_DYE, "textures/items/dye_powder_lime",
                        Lang.t(p, "ui.understood"), null, this::togliCima)
                .aspetto(Schermata.Aspetto.VERDE));
        s.senzaIndietro = true;
        apri(p, s);
    }

    static void suono(Player p, Sound s, float tono) {
        p.playSound(p.getLocation(), s, 0.6f, tono);
    }

    /** Lo stile del giocatore, o quello di configurazione; un valore sconosciuto vale hybrid. */
    String stile(Player p) {
        Dati.G g = plugin.dati.di(p.getUniqueId());
        String s = g.stile != null ? g.stile : plugin.cfg.stileJava;
        // A null or unknown value, including one from configuration, falls back to hybrid.
        return (DIALOG.equals(s) || CHEST.equals(s)) ? s : HYBRID;
    }

    /** Disegna la pagina in cima alla pila. */
    private void disegna(Player p) {
        Deque<Pagina> pila = pile.get(p.getUniqueId());
        if (pila == null || pila.isEmpty()) return;
        Schermata s;
        try {
            s = pila.peek().fornitore().get();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "pagina del menu", e);
            chiudi(p);
            return;
        }
        // A null page counts as "back". This can repeat down the stack until a page draws or the
        // stack empties and the menu closes.
        if (s == null) { indietro(p); return; }
        // The counter is raised before the window is shown, and the new value travels with it. For
        // example, with the count at 3 this draw shows round 4, so a close report still carrying 3
        // from the window being replaced is ignored.
        int giro = giri.merge(p.getUniqueId(), 1, Integer::sum);
        if (plugin.bedrock(p) && plugin.moduli != null) { plugin.moduli.mostra(p, s, giro); return; }
        String stile = stile(p);
        // A chest-style text page without the dialog flag becomes a chat prompt. Chest style, or
        // hybrid on a MENU page, uses the chest. Everything else uses a dialog. Without moduli,
        // Bedrock players take this Java path.
        if (CHEST.equals(stile) && s.tipo == Schermata.Tipo.TESTO && !s.dialogo) chiediInChat(p, s);
        else if (!s.dialogo && (CHEST.equals(stile) || (HYBRID.equals(stile) && s.tipo == Schermata.Tipo.MENU))) {
            // Only one surface stays open, so the other one is closed first.
            Dialoghi.chiudi(p);
            plugin.cassa.mostra(p, s, giro);
        } else {
            if (p.getOpenInventory().getTopInventory().getHolder() instanceof Cassa.Holder) p.closeInventory();
            Dialoghi.mostra(plugin, p, s, giro);
        }
    }

    /** Una voce premuta: se è spenta si spiega perché, altrimenti si esegue. */
    void premi(Player p, Schermata.Voce v) {
        if (v.spenta != null) { nonPuoi(p, v.spenta); return; }
        suono(p, Sound.UI_BUTTON_CLICK, 1f);
        if (v.fa != null) v.fa.accept(p);
    }

    // Risposte in chat.

    private void chiediInChat(Player p, Schermata s) {
        if (p.getOpenInventory().getTopInventory().getHolder() instanceof Cassa.Holder) p.closeInventory();
        inChat.put(p.getUniqueId(), new InChat(s, new ArrayList<>(), System.currentTimeMillis() + CHAT_MS));
        if (s.testo != null && !s.testo.isBlank()) p.sendMessage(Lang.colori("&e✎ " + s.testo));
        p.sendMessage(Lang.c(p, "ui.chat-type", "field", s.campi.isEmpty() ? "" : s.campi.get(0)));
    }

    private void lasciaChat(Player p, boolean dico) {
        // The message is sent only if a wait was actually pending.
        if (inChat.remove(p.getUniqueId()) != null && dico) p.sendMessage(Lang.c(p, "ui.chat-cancelled"));
    }

    /** L'evento è asincrono: la risposta si gestisce sul thread principale. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent e) {
        var p = e.getPlayer();
        UUID id = p.getUniqueId();
        InChat attesa = inChat.get(id);
        if (attesa == null) return;
        // The stack and counter maps must not be touched off the main thread, so clean-up is
        // scheduled there. An expired answer is not cancelled and goes to public chat.
        if (attesa.fino() < System.currentTimeMillis()) { Bukkit.getScheduler().runTask(plugin, this::scadenze); return; }
        e.setCancelled(true); // la risposta non va nella chat pubblica
        String riga = PlainTextComponentSerializer.plainText()
                .serialize(e.message()).trim();
        Bukkit.getScheduler().runTask(plugin, () -> rispostaChat(p, attesa, riga));
    }

    private void rispostaChat(Player p, InChat attesa, String riga) {
        // Checking identity drops the answer if the wait was cancelled, expired or replaced
        // between the chat thread and this task.
        if (!p.isOnline() || inChat.get(p.getUniqueId()) != attesa) return;
        // An empty line or a cancel word, in any case, stops the input and goes back to the page
        // below.
        if (riga.isEmpty() || riga.equalsIgnoreCase(Lang.t(p, "ui.chat-cancel-word"))
                || riga.equalsIgnoreCase("annulla") || riga.equalsIgnoreCase("cancel")) {
            inChat.remove(p.getUniqueId());
            p.sendMessage(Lang.c(p, "ui.chat-cancelled"));
            indietro(p);
            return;
        }
        attesa.valori().add(riga);
        // At least one line is always taken. For example, with three fields the second answer
        // prompt names the field at index 1. With no fields, one answer is enough, so the index is
        // never read.
        if (attesa.valori().size() < Math.max(1, attesa.schermata().campi.size())) {
            p.sendMessage(Lang.c(p, "ui.chat-type", "field",
                    attesa.schermata().campi.get(attesa.valori().size())));
            return;
        }
        inChat.remove(p.getUniqueId());
        invia(p, attesa.schermata(), attesa.valori());
    }

    /** Pulisce e controlla i valori, toglie la schermata fissa dalla cima e li consegna. */
    void invia(Player p, Schermata s, List<String> righe) {
        List<String> pulite = new ArrayList<>();
        for (String r : righe) {
            // Section signs are removed and control characters become spaces before trimming and
            // the 64-character cut.
            String t = r == null ? "" : r.replace("§", "").replaceAll("\\p{Cntrl}", " ").trim();
            if (t.length() > 64) t = t.substring(0, 64);     // al massimo 64 caratteri
            // One empty value rejects the whole input, and nothing is delivered.
            if (t.isEmpty()) { nonPuoi(p, Lang.t(p, "ui.write-something")); return; }
            if (s.unaParola && t.contains(" ")) { nonPuoi(p, Lang.t(p, "ui.one-word")); return; }
            pulite.add(t);
        }
        Deque<Pagina> pila = pile.get(p.getUniqueId());
        // Only this exact fixed screen is popped, so the submit callback sees the page below it.
        if (pila != null && !pila.isEmpty() && pila.peek().fissa() == s) pila.pop();
        if (s.invio != null) s.invio.accept(p, pulite);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(PlayerQuitEvent e) {
        pile.remove(e.getPlayer().getUniqueId());
        inChat.remove(e.getPlayer().getUniqueId());
        // The counter restarts from 0 on the next join.
        giri.remove(e.getPlayer().getUniqueId());
    }
}
