package it.f66.atheris;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * <b>La patria dei dati di tutti.</b> E' qui e solo qui che i dati dei giocatori toccano il disco: ogni
 * altro pezzo di codice li chiede a me via {@link #di(UUID)}.
 */
final class Dati {

    /** Quello che tengo per ciascuno. Chi lo cambia chiama {@link #cambiato()}. */
    static final class G {
        /** Ultimo nome noto: serve a mostrare chi non c'e' online. */
        String nome = "";
        /** Stella alzata? {@code null} = non scelta, non la salvo. */
        Boolean stella;
        /** Stile del nome scelto; {@code null} = nessuna scelta. */
        String stile;
        /** Effetto scelto; {@code null} = nessuna scelta. */
        String effetto;
        /** "Non ripetere l'intro" per Java. Lo salvo solo se vero. */
        boolean introJavaMai;
        /** Come sopra, ma per Bedrock. */
        boolean introBedrockMai;
        final Set<UUID> amici = new LinkedHashSet<>();
        final Set<UUID> preferiti = new LinkedHashSet<>();
        final Set<UUID> chiedono = new LinkedHashSet<>();
        final List<String> rapidi = new ArrayList<>();
        String rapidoA;
        String rapidoB;
        boolean warpElenco;
    }

    private final Atheris plugin;
    private final File cartella;
    private final File indice;

    /** Le copie in memoria. Quello che e' qui dentro e' la verita'; il disco ci rincorre. */
    private final Map<UUID, G> caricati = new HashMap<>();
    /**
     * Specchio di cio' che sta sul disco per ciascuno: il testo che il file contiene da quando l'ho
     * letto o scritto. cambiati() ci si confronta: uguali = non c'e' niente da scrivere.
     */
    private final Map<UUID, String> suDisco = new ConcurrentHashMap<>();
    /**
     * File che non riesco a leggere e che non sono riuscito nemmeno a mettere da parte.
     * Non li salvo: scriverci sopra azzererebbe il giocatore. Per lo stesso motivo restano in
     * memoria anche quando il giocatore esce.
     */
    private final Set<UUID> bloccati = new HashSet<>();
    /** Indice nome-in-minuscolo -> uuid, per trovare anche chi non e' online. */
    private final Map<String, UUID> nomi = new HashMap<>();
    /** Il contrario: uuid -> nome, salvato nel file indice. */
    private final Map<UUID, String> nomiDi = new HashMap<>();

    private volatile boolean sporco;
    private volatile boolean indiceSporco;
    private volatile boolean scrivendo;
    /** Messo da chiudi() dopo l'ultima scrittura: da li' in poi il thread a parte non scrive piu'. */
    private boolean chiuso;

    Dati(Atheris plugin) {
        this.plugin = plugin;
        this.cartella = new File(plugin.getDataFolder(), "giocatori");
        this.indice = new File(plugin.getDataFolder(), "giocatori-nomi.txt");
        leggiIndice();
        migra();
    }

    // =====================================================================================
    // Il mio lavoro: qui, e da nessun'altra parte, i dati toccano la memoria.
    // =====================================================================================

    /** I dati di uno, caricati dal disco se non li ho ancora. */
    G di(UUID uuid) {
        // With no file on disk, leggi leaves no suDisco entry. The next round that finds anything
        // dirty therefore writes a file for this player, even if nothing in their data changed.
        return caricati.computeIfAbsent(uuid, this::leggi);
    }

    /** Tengo il nome di uno, nei suoi dati e nell'indice. */
    void nome(UUID uuid, String nome) {
        G g = di(uuid);
        String prima = nomiDi.get(uuid);
        if (!nome.equals(prima)) {
            // The two-argument remove drops the old name only if it still points to this uuid. If
            // another player has since taken that name, their entry stays.
            if (prima != null) nomi.remove(prima.toLowerCase(Locale.ROOT), uuid);
            nomiDi.put(uuid, nome);
            nomi.put(nome.toLowerCase(Locale.ROOT), uuid);
            indiceSporco = true;
        }
        // Avoids raising the dirty flag when the stored name is already current.
        if (nome.equals(g.nome)) return;
        g.nome = nome;
        cambiato();
    }

    /** Il nome di uno, fosse anche uno che non c'e' piu' da settimane. */
    String nomeDi(UUID uuid) {
        String conosciuto = nomiDi.get(uuid);
        if (conosciuto != null) return conosciuto;
        String nome = Bukkit.getOfflinePlayer(uuid).getName();
        // Last resort: the first 8 characters of the UUID text, e.g. "123e4567" from
        // "123e4567-e89b-…".
        return nome != null ? nome : uuid.toString().substring(0, 8);
    }

    /** Chi ha quel nome secondo me, anche se e' sceso da giorni. {@code null} se non lo conosco. */
    UUID idDi(String nomeCercato) {
        if (nomeCercato == null) return null;
        // Locale.ROOT keeps lowercasing independent of the server's default locale, matching how
        // the keys are stored.
        return nomi.get(nomeCercato.toLowerCase(Locale.ROOT));
    }

    /** I nomi che conosco. */
    List<String> nomiNoti() {
        return new ArrayList<>(nomiDi.values());
    }

    /** Qualcosa e' cambiato: al prossimo giro confronto e scrivo. */
    void cambiato() {
        sporco = true;
    }

    // =====================================================================================
    // Il file di uno.
    // =====================================================================================

    private File file(UUID uuid) {
        return new File(cartella, uuid + ".yml");
    }

    private G leggi(UUID uuid) {
        G g = new G();
        File f = file(uuid);
        if (f.isFile()) {
            YamlConfiguration yml = new YamlConfiguration();
            try {
                yml.load(f);
                da(yml, g);
            } catch (IOException | InvalidConfigurationException e) {
                /*
                 * Lo metto da parte e riparto vuoto. Se nemmeno riesco a metterlo da parte,
                 * non lo riscrivo (vedi bloccati).
                 */
                File da = new File(cartella, uuid + ".yml.rotto-" + System.currentTimeMillis());
                boolean messoDaParte = f.renameTo(da);
                // A blocked player stays in memory for the whole run and is never written back.
                if (!messoDaParte) bloccati.add(uuid);
                plugin.getLogger().log(Level.SEVERE, f.getName() + " illeggibile"
                        + (messoDaParte ? ", messo da parte in " + da.getName()
                        : ": NON lo salvo finche' non lo sistemi"), e);
                g = new G();
            }
        }
        // This also covers a file that failed to parse, so the name survives a corrupt file if the
        // index knows it.
        if (g.nome.isEmpty() && nomiDi.containsKey(uuid)) {
            /* Niente nome nel file: ci metto quello dell'indice, se ce l'ho. */
            g.nome = nomiDi.get(uuid);
        }
        // The baseline is the re-serialised text, not the raw file. A file that differs only in
        // formatting or key order is not rewritten. A file moved aside no longer exists, so it
        // gets no baseline and is written fresh.
        if (f.isFile()) suDisco.put(uuid, testo(g));
        return g;
    }

    private static void da(ConfigurationSection sez, G g) {
        g.nome = sez.getString("name", "");
        // isBoolean keeps a missing or non-boolean value as null ("not chosen") rather than false.
        if (sez.isBoolean("star")) g.stella = sez.getBoolean("star");
        g.stile = sez.getString("style");
        g.effetto = sez.getString("effect");
        g.introJavaMai = sez.getBoolean("intro-java-never");
        g.introBedrockMai = sez.getBoolean("intro-bedrock-never");
        ids(sez.getStringList("friends"), g.amici);
        ids(sez.getStringList("favorites"), g.preferiti);
        ids(sez.getStringList("friend-requests"), g.chiedono);
        g.rapidi.addAll(sez.getStringList("quick"));
        g.rapidoA = sez.getString("quick-a");
        g.rapidoB = sez.getString("quick-b");
        g.warpElenco = sez.getBoolean("warps-as-list");
    }

    /**
     * Invalid entries are skipped, and duplicate UUIDs collapse into one set element.
     */
    private static void ids(List<String> lista, Set<UUID> dentro) {
        for (String s : lista) {
            try {
                dentro.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignorato) {
                // Una voce rovinata non deve fermare il resto.
            }
        }
    }

    /** Solo cio' che ho da dire: le chiavi vuote non si scrivono neanche. */
    static String testo(G g) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("name", g.nome);
        if (g.stella != null) yml.set("star", g.stella);
        if (g.stile != null) yml.set("style", g.stile);
        if (g.effetto != null) yml.set("effect", g.effetto);
        if (g.introJavaMai) yml.set("intro-java-never", true);
        if (g.introBedrockMai) yml.set("intro-bedrock-never", true);
        if (!g.amici.isEmpty()) yml.set("friends", g.amici.stream().map(UUID::toString).toList());
        if (!g.preferiti.isEmpty()) yml.set("favorites", g.preferiti.stream().map(UUID::toString).toList());
        if (!g.chiedono.isEmpty()) yml.set("friend-requests", g.chiedono.stream().map(UUID::toString).toList());
        if (!g.rapidi.isEmpty()) yml.set("quick", new ArrayList<>(g.rapidi));
        if (g.rapidoA != null) yml.set("quick-a", g.rapidoA);
        if (g.rapidoB != null) yml.set("quick-b", g.rapidoB);
        if (g.warpElenco) yml.set("warps-as-list", true);
        return yml.saveToString();
    }

    // =====================================================================================
    // L'indice: un testo minimale uuid + nome.
    // Una riga per voce, "uuid nome".
    // =====================================================================================

    private void leggiIndice() {
        if (!indice.isFile()) return;
        try {
            for (String riga : Files.readAllLines(indice.toPath(), StandardCharsets.UTF_8)) {
                int spazio = riga.indexOf(' ');
                // Skips lines with no space and lines that start with one. Everything after the
                // first space, trimmed, is the name, so a name may itself contain spaces. For a
                // repeated uuid, the last line wins.
                if (spazio <= 0) continue;
                try {
                    UUID uuid = UUID.fromString(riga.substring(0, spazio));
                    String nome = riga.substring(spazio + 1).trim();
                    if (nome.isEmpty()) continue;
                    nomiDi.put(uuid, nome);
                    nomi.put(nome.toLowerCase(Locale.ROOT), uuid);
                } catch (IllegalArgumentException ignorato) {
                    // Una riga sbrindellata non toglie le altre.
                }
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, indice.getName(), e);
        }
    }

    private String testoIndice() {
        // Starting capacity only: a 36-character UUID, a space, a name and a newline come to
        // roughly 50 characters per entry.
        StringBuilder sb = new StringBuilder(nomiDi.size() * 50);
        for (Map.Entry<UUID, String> voce : nomiDi.entrySet()) {
            sb.append(voce.getKey()).append(' ').append(voce.getValue()).append('\n');
        }
        return sb.toString();
    }

    // =====================================================================================
    // Migrazione, una volta sola: giocatori.yml -> un file per giocatore.
    // =====================================================================================

    private void migra() {
        File vecchio = new File(plugin.getDataFolder(), "giocatori.yml");
        if (!vecchio.isFile()) return;

        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.load(vecchio);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().log(Level.SEVERE, "giocatori.yml illeggibile: non convertito, resta dov'e'", e);
            return;
        }

        int convertiti = 0;
        ConfigurationSection players = yml.getConfigurationSection("players");
        if (players != null) {
            for (String chiave : players.getKeys(false)) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(chiave);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                ConfigurationSection sezione = players.getConfigurationSection(chiave);
                // A per-player file that already exists wins over the old combined file and is
                // never overwritten.
                if (sezione == null || file(uuid).isFile()) continue;
                G g = new G();
                da(sezione, g);
                // The index keeps a name it already had for this uuid. A name from the old file
                // only fills a gap.
                if (!g.nome.isEmpty() && !nomiDi.containsKey(uuid)) {
                    nomiDi.put(uuid, g.nome);
                    nomi.put(g.nome.toLowerCase(Locale.ROOT), uuid);
                }
                // Stopping on a failed write leaves giocatori.yml in place, so the next start
                // retries. Files already written are then skipped by the check above.
                if (!scrivi(file(uuid), testo(g))) return;
                convertiti++;
            }
        }
        if (!scrivi(indice, testoIndice())) return;

        /*
         * Rinomino il vecchio file col marcatore di tempo, cosi' al prossimo avvio non lo
         * riconverto. I file gia' esistenti in giocatori/ non vengono comunque sovrascritti.
         */
        File convertito = new File(plugin.getDataFolder(), "giocatori.yml.convertito-" + System.currentTimeMillis());
        // If the rename fails, the next start converts again, but every player already done is
        // skipped.
        boolean rinominato = vecchio.renameTo(convertito);
        plugin.getLogger().info("giocatori.yml convertito: " + convertiti + " giocatori in giocatori/"
                + (rinominato ? ", il vecchio file e' " + convertito.getName() : ""));
    }

    // =====================================================================================
    // Il salvataggio: io confronto, scrivo il necessario, e la scrittura vera va su un thread a parte.
    // =====================================================================================

    /**
     * Chiamato periodicamente dal thread del server. Qui non scrivo nulla sul disco: confronto
     * cio' che ho in memoria con cio' che so esserci sul file, e quello che differisce lo scrivo
     * su un thread a parte, una scrittura alla volta. Se una scrittura sta ancora lavorando,
     * salto il giro.
     */
    void giro() {
        // The dirty flags stay set while a write is running, so the skipped work is done on a
        // later round.
        if (scrivendo) return;
        if (!sporco && !indiceSporco) {
            /*
             * Niente da scrivere: scarico chi non e' online. Un bloccato resta in memoria,
             * quel file non lo riscrivo mai (vedi bloccati).
             */
            caricati.keySet().removeIf(uuid -> {
                if (Bukkit.getPlayer(uuid) != null || bloccati.contains(uuid)) return false;
                suDisco.remove(uuid);
                return true;
            });
            return;
        }
        // The flag is cleared before cambiati() runs. A cambiato() arriving after this point is
        // picked up on the following round.
        sporco = false;

        Map<UUID, String> daScrivere = cambiati();
        String indiceNuovo = null;
        if (indiceSporco) {
            indiceSporco = false;
            indiceNuovo = testoIndice();
        }
        // The dirty flag was raised but every text matched the disk, so there is nothing to do.
        if (daScrivere.isEmpty() && indiceNuovo == null) return;

        final String indiceDaScrivere = indiceNuovo;
        scrivendo = true;
        // The task gets only prepared strings and never touches a G. Memory stays owned by the
        // server thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                for (Map.Entry<UUID, String> voce : daScrivere.entrySet()) {
                    if (scrivi(file(voce.getKey()), voce.getValue())) {
                        /*
                         * Ricordo il testo davvero scritto, non quello attuale in memoria:
                         * cio' che e' cambiato nel frattempo risultera' diverso al giro dopo.
                         */
                        suDisco.put(voce.getKey(), voce.getValue());
                    } else {
                        // suDisco keeps the old text, so this player still differs on the next
                        // round. Raising the flag makes that round retry.
                        sporco = true;
                    }
                }
                if (indiceDaScrivere != null && !scrivi(indice, indiceDaScrivere)) indiceSporco = true;
            } finally {
                scrivendo = false;
            }
        });
    }

    /** Chi e' cambiato rispetto a come lo vedo io sul disco, col suo testo pronto da scrivere. */
    private Map<UUID, String> cambiati() {
        Map<UUID, String> risultato = new HashMap<>();
        for (Map.Entry<UUID, G> voce : caricati.entrySet()) {
            if (bloccati.contains(voce.getKey())) continue; // il suo file non lo riscrivo
            String testo = testo(voce.getValue());
            if (!Objects.equals(testo, suDisco.get(voce.getKey()))) {
                risultato.put(voce.getKey(), testo);
            }
        }
        return risultato;
    }

    /** Ultima scrittura prima di spegnere, fatta subito su questo thread. */
    void chiudi() {
        // Waits at most 2000 ms for a running async write. scrivi is synchronized, so even after
        // the timeout the two writers never share the .tmp file at the same time, and a write
        // still running after this block finds chiuso and leaves the newer files alone.
        long fine = System.currentTimeMillis() + 2000L;
        while (scrivendo && System.currentTimeMillis() < fine) {
            Thread.onSpinWait();
        }
        synchronized (this) {
            for (Map.Entry<UUID, String> voce : cambiati().entrySet()) {
                if (scrivi(file(voce.getKey()), voce.getValue())) {
                    suDisco.put(voce.getKey(), voce.getValue());
                }
            }
            // The index is always written at shutdown, dirty or not.
            scrivi(indice, testoIndice());
            chiuso = true;
        }
        sporco = false;
        indiceSporco = false;
    }

    /**
     * Sincronizzato perche' puo' arrivare in contemporanea dal salvataggio a spegnimento e dal
     * salvataggio periodico, che userebbero lo stesso file tmp. Torna se ha scritto davvero.
     */
    private synchronized boolean scrivi(File destinazione, String testo) {
        if (chiuso) return false; // dopo chiudi() il disco ha gia' i testi piu' nuovi
        try {
            // The result of mkdirs is ignored. If the folder cannot be made, the write below fails
            // and the method returns false.
            destinazione.getParentFile().mkdirs();
            // Tmp accanto a destinazione, cosi' il move atomico resta sullo stesso filesystem.
            File tmp = new File(destinazione.getParentFile(), destinazione.getName() + ".tmp");
            Files.writeString(tmp.toPath(), testo, StandardCharsets.UTF_8);
            // If the filesystem cannot move atomically, Files.move throws an IOException. This
            // method then logs it and returns false.
            Files.move(tmp.toPath(), destinazione.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, destinazione.getName(), e);
            return false;
        }
    }
}
