// Stand-in for the plugin Assedio, which Altri.java reaches by reflection and by its mark: inLimbo(UUID), and the
// persistent data key assedio:a-terra (BOOLEAN) on a downed player, both set by the staff or the console with /assedio.
package controfigura.altri;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class Assedio extends JavaPlugin {
    private final NamespacedKey aTerra = new NamespacedKey(this, "a-terra");
    private final Set<UUID> limbo = ConcurrentHashMap.newKeySet();

    public boolean inLimbo(UUID id) { return limbo.contains(id); }

    /** down GIOCATORE | up GIOCATORE | limbo GIOCATORE on|off */
    @Override
    public boolean onCommand(CommandSender s, Command c, String etichetta, String[] a) {
        String fare = a.length == 2 ? a[0] : a.length == 3 && a[0].equals("limbo") ? "limbo " + a[2] : "";
        if (!List.of("down", "up", "limbo on", "limbo off").contains(fare)) return false;
        if (!Perche.staff(s, this)) return true;
        Player p = Bukkit.getPlayerExact(a[1]);
        if (p == null) { s.sendMessage("Player not found: " + a[1]); return true; }
        switch (fare) {
            case "down" -> p.getPersistentDataContainer().set(aTerra, PersistentDataType.BOOLEAN, true);
            case "up" -> p.getPersistentDataContainer().remove(aTerra);
            case "limbo on" -> limbo.add(p.getUniqueId());
            default -> limbo.remove(p.getUniqueId());
        }
        s.sendMessage("Assedio: " + p.getName() + " " + fare);
        return true;
    }
}
