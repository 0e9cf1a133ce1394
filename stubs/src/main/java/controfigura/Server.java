// The stand-in Paper server (no real counterpart; it implements Bukkit's org.bukkit.Server): plugins, players, worlds,
// the 20-tick clock, the command map and the console, with a Java API for tests.
package controfigura;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Il server finto. Si avvia da riga di comando ({@link #main}) leggendo le parole della console
 * dallo standard input, con l'orologio in tempo reale; oppure dai test ({@link #avvia}), che muovono
 * l'orologio a mano con {@link #tick} e danno le parole con {@link #comando}.
 *
 * <p>Opzioni: {@code --without NOME} lascia fuori una controfigura incorporata (Essentials,
 * Geyser-Spigot), {@code --with NOME} ne aggiunge una che di solito manca (AuthMe, MMS, Dio, Backrooms, Assedio),
 * {@code --plugin PERCORSO} carica anche un jar o una cartella di classi con il suo plugin.yml.
 */
public final class Server implements org.bukkit.Server {
    private static volatile Server attivo;

    private final File cartella;
    private final boolean tempoReale;
    private final Set<String> senza = new HashSet<>(), con = new HashSet<>();
    private final List<File> extra = new ArrayList<>();

    private final PluginManager plugin = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap comandi = new CommandMap();
    public final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Schermo schermo = new Schermo(this);
    private final Console parole = new Console(this);
    private final List<JavaPlugin> caricati = new ArrayList<>();

    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> visti = new HashMap<>();
    private final Set<UUID> operatori = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> permessi = new ConcurrentHashMap<>();
    private final Map<String, World> mondi = new LinkedHashMap<>();
    private final Map<World, Entity> bersagli = new HashMap<>();
    private final Map<String, String> predefiniti = new HashMap<>();

    private final Map<String, Consumer<String>> paroleExtra = new HashMap<>();
    private final List<BiConsumer<Player, Set<String>>> ingressi = new ArrayList<>();
    private final List<Predicate<Player>> chiusure = new ArrayList<>();

    private volatile Thread principale;
    private volatile int tick;
    private int fermoFino;
    private volatile boolean fermo;
    private final List<String> righe = Collections.synchronizedList(new ArrayList<>());
    private int lette;

    private Server(File cartella, String[] opzioni, boolean tempoReale) {
        this.cartella = cartella.getAbsoluteFile().toPath().normalize().toFile();
        this.tempoReale = tempoReale;
        for (int i = 0; i < opzioni.length; i++) {
            switch (opzioni[i]) {
                case "--without" -> senza.add(opzioni[++i]);
                case "--with" -> con.add(opzioni[++i]);
                case "--plugin" -> extra.add(new File(opzioni[++i]));
                default -> throw new IllegalArgumentException("opzione sconosciuta: " + opzioni[i]
                        + " (--without NOME, --with NOME, --plugin PERCORSO)");
            }
        }
    }

    /** Il server in corso. */
    public static Server get() {
        Server s = attivo;
        if (s == null) throw new IllegalStateException("Nessun server avviato");
        return s;
    }

    // ------------------------------------------------------------------
    //  Avvio e arresto
    // ------------------------------------------------------------------

    /** Per i test: avvia il server nella cartella data; il thread che chiama è quello principale. */
    public static Server avvia(File cartella, String... opzioni) {
        if (attivo != null) {
            attivo.scrivi("[Server] A new server is starting: this one stops first");
            attivo.ferma();
        }
        Server s = new Server(cartella, opzioni, false);
        s.accendi();
        return s;
    }

    private void accendi() {
        if (attivo != null) throw new IllegalStateException("Un server è già avviato");
        attivo = this;
        principale = Thread.currentThread();
        Registro.prepara(Logger.getLogger("Server"), "Server");
        cartellaPlugin().mkdirs();
        mondo("world", true);
        scrivi("[Server] Starting the stand-in Paper server in " + cartella);
        for (JavaPlugin p : new Caricatore(this).carica(senza, con, extra)) caricati.add(p);
        for (JavaPlugin p : caricati) {
            p.getLogger().info("Enabling " + p);
            try {
                p.setEnabled(true);
            } catch (Throwable t) {
                p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p, t);
                spegni(p);
            }
        }
        scrivi("[Server] Done: " + caricati.stream().filter(JavaPlugin::isEnabled).map(JavaPlugin::getName).toList());
    }

    private void spegni(JavaPlugin p) {
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p, t);
        }
        scheduler.cancelTasks(p);
        plugin.togliGestori(p);
    }

    /** Spegne i plugin (al contrario dell'ordine di accensione), poi fa uscire i giocatori. */
    public void ferma() {
        if (fermo) return;
        fermo = true;
        scrivi("[Server] Stopping the server");
        schermo.riepilogo();
        List<JavaPlugin> alContrario = new ArrayList<>(caricati);
        Collections.reverse(alContrario);
        for (JavaPlugin p : alContrario) {
            if (!p.isEnabled()) continue;
            p.getLogger().info("Disabling " + p);
            spegni(p);
        }
        for (Player p : online()) esce(p);
        scheduler.chiudi();
        scrivi("[Server] Stopped");
        attivo = null;
    }


    /** Da riga di comando: le parole dallo standard input, 20 tick al secondo. */
    public static void main(String[] args) throws Exception {
        Server s = new Server(new File("."), args, true);
        s.accendi();
        LinkedBlockingQueue<String> coda = new LinkedBlockingQueue<>();
        String fine = new String("fine");
        Thread lettore = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String r; (r = in.readLine()) != null; ) coda.add(r);
            } catch (Exception e) {
                // fine dell'input
            }
            coda.add(fine);
        }, "Console");
        lettore.setDaemon(true);
        lettore.start();
        long prossimo = System.nanoTime();
        while (!s.fermo) {
            s.tick(1);
            while (!s.fermo && s.tick >= s.fermoFino) {
                String riga = coda.poll();
                if (riga == null) break;
                if (riga == fine) { s.ferma(); break; }
                s.scrivi("> " + riga);
                s.comando(riga);
            }
            prossimo += 50_000_000L;
            long resta = prossimo - System.nanoTime();
            if (resta > 0) Thread.sleep(resta / 1_000_000L, (int) (resta % 1_000_000L));
        }
        System.out.flush();
        System.exit(0);
    }

    // ------------------------------------------------------------------
    //  L'API per i test
    // ------------------------------------------------------------------

    /** Fa girare l'orologio di n tick: i compiti scaduti, e ogni secondo il riepilogo dei mondi. */
    public void tick(int n) {
        for (int i = 0; i < n && !fermo; i++) {
            tick++;
            scheduler.tick(tick);
            if (tick % 20 == 0) schermo.riepilogo();
        }
    }

    /** Una parola della console, come scritta sullo standard input. */
    public void comando(String riga) { parole.esegui(riga); }

    /** Tutte le righe stampate finora. */
    public List<String> uscita() { synchronized (righe) { return new ArrayList<>(righe); } }

    /** Le righe stampate dall'ultima chiamata. */
    public List<String> nuove() {
        synchronized (righe) {
            List<String> r = new ArrayList<>(righe.subList(lette, righe.size()));
            lette = righe.size();
            return r;
        }
    }

    /** "wait": nei test fa girare l'orologio, da riga di comando ferma la lettura dell'input. */
    void aspetta(int n) {
        if (tempoReale) fermoFino = tick + n;
        else tick(n);
    }

    // ------------------------------------------------------------------
    //  Estensioni per le altre controfigure
    // ------------------------------------------------------------------

    /** Una parola in più della console: riceve il resto della riga. */
    public void parola(String nome, Consumer<String> azione) { paroleExtra.put(nome, azione); }

    Consumer<String> parolaExtra(String nome) { return paroleExtra.get(nome); }

    /** Chiamato a ogni ingresso, prima di PlayerJoinEvent, con i segni di "join" (bedrock, touch, it). */
    public void allIngresso(BiConsumer<Player, Set<String>> gancio) { ingressi.add(gancio); }

    /** Chiamato da "close" quando non c'è né dialogo né finestra: vero se ha chiuso qualcosa. */
    public void allaChiusura(Predicate<Player> gancio) { chiusure.add(gancio); }

    boolean chiudiAltro(Player p) {
        for (Predicate<Player> c : chiusure) if (c.test(p)) return true;
        return false;
    }

    // ------------------------------------------------------------------
    //  Uscita
    // ------------------------------------------------------------------

    /** Una riga (o più) sulla console. */
    public void scrivi(String testo) {
        for (String r : testo.split("\n", -1)) {
            if (tempoReale) System.out.println(r);
            else righe.add(r);
        }
    }

    /** Quello che un giocatore riceve: ogni riga col suo nome davanti. */
    public void scrivi(Player p, String testo) {
        StringBuilder sb = new StringBuilder();
        for (String r : testo.split("\n", -1)) sb.append(sb.length() == 0 ? "" : "\n").append(p.getName()).append(": ").append(r);
        scrivi(sb.toString());
    }

    public Schermo schermo() { return schermo; }

    /** Un componente come testo semplice. */
    public static String testo(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }

    /** Un oggetto in una riga: materiale, numero, nome, descrizione. */
    public static String oggetto(ItemStack o) { return Schermo.oggetto(o); }

    /** Il logger di un plugin, che stampa sulla console. */
    public Logger logger(String nome) {
        Logger l = Logger.getLogger(nome);
        Registro.prepara(l, nome);
        return l;
    }

    /** Scrive i log sulla console del server in corso. */
    private static final class Registro extends Handler {
        private final String nome;

        private Registro(String nome) { this.nome = nome; }

        static void prepara(Logger l, String nome) {
            l.setUseParentHandlers(false);
            for (Handler h : l.getHandlers()) if (h instanceof Registro) return;
            l.addHandler(new Registro(nome));
        }

        @Override
        public void publish(LogRecord r) {
            Server s = attivo;
            StringBuilder sb = new StringBuilder("[").append(nome).append("] ");
            if (r.getLevel() != Level.INFO) sb.append(r.getLevel()).append(": ");
            sb.append(new SimpleFormatter().formatMessage(r));
            for (Throwable t = r.getThrown(); t != null; t = t.getCause()) {
                sb.append("\n  ").append(t == r.getThrown() ? "" : "caused by ").append(t);
                StackTraceElement[] st = t.getStackTrace();
                for (int i = 0; i < Math.min(st.length, 8); i++) sb.append("\n    at ").append(st[i]);
            }
            if (s != null) s.scrivi(sb.toString()); else System.err.println(sb);
        }

        @Override public void flush() {}
        @Override public void close() {}
    }

    // ------------------------------------------------------------------
    //  Quello che Bukkit chiede
    // ------------------------------------------------------------------

    @Override public PluginManager getPluginManager() { return plugin; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    public CommandMap getCommandMap() { return comandi; }
    public int getCurrentTick() { return tick; }
    public boolean principale() { return Thread.currentThread() == principale; }
    public File cartellaPlugin() { return new File(cartella, "plugins"); }

    public List<Player> online() { synchronized (online) { return new ArrayList<>(online.values()); } }

    public Player giocatore(UUID id) {
        for (Player p : online()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** Esatto: il nome, senza badare alle maiuscole; altrimenti anche il primo che comincia così. */
    public Player giocatore(String nome, boolean esatto) {
        if (nome == null) return null;
        String n = nome.toLowerCase(Locale.ROOT);
        Player p;
        synchronized (online) { p = online.get(n); }
        if (p != null || esatto) return p;
        Player meglio = null;
        for (Player x : online())
            if (x.getName().toLowerCase(Locale.ROOT).startsWith(n)
                    && (meglio == null || x.getName().length() < meglio.getName().length())) meglio = x;
        return meglio;
    }

    public String nomeNoto(UUID id) { Player p = visti.get(id); return p == null ? null : p.getName(); }

    public World mondo(String nome, boolean crea) {
        World w = mondi.get(nome);
        if (w == null && crea) {
            w = new World(nome);
            mondi.put(nome, w);
            Entity e = new Entity(w.getSpawnLocation().add(2, 0, 0));
            w.aggiungi(e);
            bersagli.put(w, e);
        }
        return w;
    }

    List<World> mondi() { return new ArrayList<>(mondi.values()); }

    /** L'entità che ogni mondo tiene vicino allo spawn, per "use ... entity" e "hit". */
    Entity bersaglio(World w) { return bersagli.get(w); }

    // ------------------------------------------------------------------
    //  Permessi
    // ------------------------------------------------------------------

    void predefinito(String nodo, String valore) { predefiniti.put(nodo.toLowerCase(Locale.ROOT), valore); }

    /** Senza un valore dato al giocatore: quello del plugin.yml (true, false, op, not op), altrimenti op. */
    public boolean permessoPredefinito(String nodo, boolean op) {
        String d = predefiniti.get(nodo.toLowerCase(Locale.ROOT));
        if (d == null) return op;
        return switch (d.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    /** Un permesso dato o tolto a un giocatore; senza, vale il predefinito. */
    public void permesso(UUID id, String nodo, boolean valore) {
        permessi.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).put(nodo.toLowerCase(Locale.ROOT), valore);
    }

    public boolean permesso(UUID id, String nodo) {
        Boolean dato = permessi.getOrDefault(id, Map.of()).get(nodo.toLowerCase(Locale.ROOT));
        return dato != null ? dato : permessoPredefinito(nodo, op(id));
    }

    public boolean op(UUID id) { return operatori.contains(id); }
    public void op(UUID id, boolean si) { if (si) operatori.add(id); else operatori.remove(id); }

    // ------------------------------------------------------------------
    //  Giocatori
    // ------------------------------------------------------------------

    /** Un giocatore entra: i ganci vedono i suoi segni, poi PlayerJoinEvent. */
    public Player entra(String nome, Set<String> segni) {
        if (giocatore(nome, true) != null) throw new IllegalArgumentException(nome + " is already online");
        Player prima = visti.get(Player.uuidDi(nome));
        Locale lingua = segni.contains("it") ? Locale.ITALY : Locale.US;
        Player p = new Player(nome, lingua, prima != null ? prima.getLocation() : mondo("world", true).getSpawnLocation());
        if (prima != null) {
            p.getInventory().setContents(prima.getInventory().getContents());
            p.getInventory().setHeldItemSlot(prima.getInventory().getHeldItemSlot());
        }
        visti.put(p.getUniqueId(), p);
        for (var g : ingressi) g.accept(p, segni);
        synchronized (online) { online.put(nome.toLowerCase(Locale.ROOT), p); }
        p.getWorld().aggiungi(p);
        scrivi("[Server] " + nome + " joined the game" + (segni.isEmpty() ? "" : " " + segni)
                + " (uuid " + p.getUniqueId() + ")");
        new PlayerJoinEvent(p).callEvent();
        return p;
    }

    /** Un giocatore esce: finestre chiuse, PlayerQuitEvent mentre è ancora online, poi via. */
    public void esce(Player p) {
        if (!p.isOnline()) return;
        p.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        new PlayerQuitEvent(p).callEvent();
        synchronized (online) { online.remove(p.getName().toLowerCase(Locale.ROOT)); }
        p.online(false);
        p.getWorld().togli(p);
        scrivi("[Server] " + p.getName() + " left the game");
    }

    public void caccia(Player p, Component motivo) {
        scrivi(p, "kicked: " + testo(motivo));
        esce(p);
    }

    // ------------------------------------------------------------------
    //  Comandi
    // ------------------------------------------------------------------

    /** Esegue una riga di comando (senza "/") per chi la manda; falso se il comando non c'è. */
    public boolean esegui(CommandSender chi, String riga) {
        String[] parti = riga.trim().split(" ");
        Command c = comandi.getCommand(parti[0]);
        if (c == null || parti[0].isEmpty()) {
            chi.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            c.execute(chi, parti[0], Arrays.copyOfRange(parti, 1, parti.length));
        } catch (Throwable t) {
            logger("Server").log(Level.SEVERE, "Unhandled exception executing '" + riga + "'", t);
            chi.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
