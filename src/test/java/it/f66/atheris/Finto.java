package it.f66.atheris;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Un altro plugin del server (MMS, Dio, Backrooms, Assedio) per i test: i metodi che Atheris cerca
 * per nome rispondono con i motivi e lo stato messi dal test; i suoi comandi dicono che sono girati.
 */
public class Finto extends JavaPlugin {
    /** Inizio del comando → motivo per cui non si può. */
    public final Map<String, String> motivi = new HashMap<>();
    public final Map<String, Object> stato = new HashMap<>();
    public boolean limbo;

    public String atherisPerche(Player p, String comando) {
        for (var m : motivi.entrySet()) if (comando.startsWith(m.getKey())) return m.getValue();
        return null;
    }

    public Map<String, Object> atherisStato(Player p) {
        return stato;
    }

    /** Per Assedio: il giocatore è nel limbo? */
    public boolean inLimbo(UUID id) {
        return limbo;
    }

    @Override
    public boolean onCommand(CommandSender s, Command c, String etichetta, String[] a) {
        s.sendMessage(getName() + " esegue: " + c.getName() + " " + String.join(" ", a));
        return true;
    }

    /** Il finto caricato col nome dato. */
    static Finto di(String nome) {
        return (Finto) Bukkit.getPluginManager().getPlugin(nome);
    }

    /**
     * Scrive un plugin.yml per ciascun nome (col comando dato, se c'è: "nome:comando") e torna le
     * opzioni di avvio che li caricano.
     */
    static List<String> opzioni(File base, String... nomi) {
        List<String> o = new ArrayList<>();
        for (String n : nomi) {
            String[] parti = n.split(":");
            File d = new File(base, "finto-" + parti[0]);
            String yml = "name: " + parti[0] + "\nmain: " + Finto.class.getName() + "\nversion: 1\n"
                    + (parti.length > 1 ? "commands:\n  " + parti[1] + ": {}\n" : "");
            try {
                d.mkdirs();
                Files.writeString(new File(d, "plugin.yml").toPath(), yml);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            o.add("--plugin");
            o.add(d.getPath());
        }
        return o;
    }
}
