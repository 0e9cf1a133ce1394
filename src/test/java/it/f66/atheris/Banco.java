package it.f66.atheris;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import controfigura.Server;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Il banco di prova: un server controfigura nella cartella temporanea, con Atheris caricato da
 * target/classes come lo carica il server (plugin.yml, onEnable, ascoltatori e comandi).
 */
abstract class Banco {

    @TempDir
    File cartella;
    Server server;

    /** Avvia il server; le opzioni sono quelle di avvia.sh (--without, --with). */
    Server avvia(String... opzioni) {
        List<String> o = new ArrayList<>(List.of("--plugin", "target/classes"));
        o.addAll(List.of(opzioni));
        server = Server.avvia(cartella, o.toArray(String[]::new));
        return server;
    }

    /** Scrive un file nella cartella del server (prima di avvia). */
    void file(String dove, String testo) {
        try {
            Path f = cartella.toPath().resolve(dove);
            Files.createDirectories(f.getParent());
            Files.writeString(f, testo);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @AfterEach
    void spegni() {
        if (server != null) server.ferma();
    }

    /** Il plugin caricato dal server. */
    Atheris atheris() {
        return (Atheris) Bukkit.getPluginManager().getPlugin("Atheris");
    }

    Player giocatore(String nome) {
        return Bukkit.getPlayerExact(nome);
    }

    /** Esegue le parole della console e torna le righe stampate nel frattempo. */
    String fai(String... parole) {
        server.nuove();
        for (String p : parole) server.comando(p);
        return String.join("\n", server.nuove());
    }

    /** Entra, prende i permessi dati e chiude l'intro per sempre (così il menu si apre subito). */
    void entra(String nome, String... permessi) {
        fai("join " + nome);
        for (String p : permessi) fai(p.equals("op") ? "op " + nome : "perm " + nome + " " + p);
        fai("wait 40", "say " + nome + " /atheris", "button " + nome + " 2", "close " + nome);
    }

    /** Le righe stampate mentre il test chiama il plugin. */
    String righe(Runnable r) {
        server.nuove();
        r.run();
        return String.join("\n", server.nuove());
    }

    /** Controlla che il testo contenga ogni pezzo. */
    static void contiene(String testo, String... pezzi) {
        for (String p : pezzi) assertTrue(testo.contains(p), "manca «" + p + "» in:\n" + testo);
    }
}
