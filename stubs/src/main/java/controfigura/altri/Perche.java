// Stand-in for the plugin MMS (and the part of Dio and Backrooms that does the same), which Altri.java reaches by
// reflection: atherisPerche(Player, String) is the reason why the player can't run that command now, or null, as set
// by the staff or the console with /<name> reason.
package controfigura.altri;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Perche extends JavaPlugin {
    /** Per giocatore (nome in minuscolo): inizio del comando → motivo. */
    private final Map<String, Map<String, String>> motivi = new ConcurrentHashMap<>();

    /** Il motivo dell'inizio più lungo che combacia a parole intere ("*" vale per tutti), o null. */
    public String atherisPerche(Player p, String comando) {
        return motivi.getOrDefault(chiave(p.getName()), Map.of()).entrySet().stream()
                .filter(m -> m.getKey().equals("*") || comando.equals(m.getKey()) || comando.startsWith(m.getKey() + " "))
                .max(Comparator.comparingInt(m -> m.getKey().length())).map(Map.Entry::getValue).orElse(null);
    }

    /** reason GIOCATORE COMANDO [TESTO...]: COMANDO fra virgolette se ha più parole; senza TESTO il motivo va via. */
    @Override
    public boolean onCommand(CommandSender s, Command c, String etichetta, String[] a) {
        if (a.length < 3 || !a[0].equalsIgnoreCase("reason")) return false;
        if (!staff(s, this)) return true;
        String resto = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
        String[] ct = resto.startsWith("\"") ? resto.substring(1).split("\" ?", 2) : resto.split(" ", 2);
        Map<String, String> suoi = motivi.computeIfAbsent(chiave(a[1]), k -> new ConcurrentHashMap<>());
        if (ct.length < 2 || ct[1].isBlank()) suoi.remove(ct[0]);
        else suoi.put(ct[0], ct[1]);
        s.sendMessage(getName() + ": " + a[1] + " \"" + ct[0] + "\" → " + suoi.getOrDefault(ct[0], "(no reason)"));
        return true;
    }

    static String chiave(String nome) { return nome.toLowerCase(Locale.ROOT); }

    /** Lo staff (col permesso NOME.admin, come gli op) o la console. */
    static boolean staff(CommandSender s, JavaPlugin pl) {
        if (s.hasPermission(chiave(pl.getName()) + ".admin")) return true;
        s.sendMessage("You do not have permission to use this command.");
        return false;
    }
}
