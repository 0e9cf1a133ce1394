// Part of the AuthMe stand-in (plugin "AuthMe"; the real one is a sign-in service): /login with any password marks
// the player logged in until they quit.
package controfigura.authme;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuthMe extends JavaPlugin implements Listener {
    private static volatile AuthMe attivo;

    /** Chi ha fatto il login in questa sessione. */
    private final Set<UUID> dentro = ConcurrentHashMap.newKeySet();

    /** Per AuthMeApi: vero se il plugin è acceso e il giocatore ha fatto il login. */
    public static boolean dentro(Player p) {
        AuthMe a = attivo;
        return a != null && p != null && a.dentro.contains(p.getUniqueId());
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        attivo = this;
    }

    @Override
    public void onDisable() {
        if (attivo == this) attivo = null;
        dentro.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onIngresso(PlayerJoinEvent e) { e.getPlayer().sendMessage("Please, login with /login <password>"); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscita(PlayerQuitEvent e) { dentro.remove(e.getPlayer().getUniqueId()); }

    /** /login PASSWORD: qualunque password va bene. */
    @Override
    public boolean onCommand(CommandSender s, Command c, String etichetta, String[] args) {
        if (!(s instanceof Player p)) { s.sendMessage("Only players can log in"); return true; }
        if (args.length < 1) return false;
        if (!dentro.add(p.getUniqueId())) p.sendMessage("You're already logged in!");
        else p.sendMessage("Successful login!");
        return true;
    }
}
