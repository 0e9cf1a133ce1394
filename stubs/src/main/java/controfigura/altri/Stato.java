// Stand-in for the plugins Dio and Backrooms, which Altri.java reaches by reflection: atherisPerche as MMS (Perche), and
// atherisStato(Player), the player's map (cult, faction, faction-members, factions, true/false keys...) as set by the
// staff or the console with /<name> state.
package controfigura.altri;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

public final class Stato extends Perche {
    /** Per giocatore (nome in minuscolo): chiave → valore. */
    private final Map<String, Map<String, Object>> stati = new ConcurrentHashMap<>();

    public Map<String, Object> atherisStato(Player p) {
        return stati.getOrDefault(chiave(p.getName()), Map.of());
    }

    /** state GIOCATORE CHIAVE [VALORE]: VALORE letto come YAML (true, Reds, [Reds, Blues]); senza, la chiave va via. */
    @Override
    public boolean onCommand(CommandSender s, Command c, String etichetta, String[] a) {
        if (a.length < 3 || !a[0].equalsIgnoreCase("state")) return super.onCommand(s, c, etichetta, a);
        if (!staff(s, this)) return true;
        Object v = a.length > 3 ? new Yaml().load(String.join(" ", Arrays.copyOfRange(a, 3, a.length))) : null;
        Map<String, Object> suo = stati.computeIfAbsent(chiave(a[1]), k -> new ConcurrentHashMap<>());
        if (v == null) suo.remove(a[2]);
        else suo.put(a[2], v);
        s.sendMessage(getName() + ": " + a[1] + " " + suo);
        return true;
    }
}
