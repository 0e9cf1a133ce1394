// Stand-in for EssentialsX's net.ess3.api.IEssentials: the Essentials plugin as other plugins see it (users,
// warps, settings, kits and the item database; their small views are nested here).
package net.ess3.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.earth2me.essentials.User;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public interface IEssentials extends Plugin {
    User getUser(Player p);
    /** Null per chi non è mai passato di qui. */
    User getUser(UUID id);
    Warps getWarps();
    Settings getSettings();
    Kits getKits();
    ItemDb getItemDb();

    interface Warps { Collection<String> getList(); }

    interface Settings {
        boolean getPerWarpPermission();
        long getTpaAcceptCancellation();
        double getTeleportCooldown();
    }

    interface Kits {
        Set<String> getKitKeys();
        /** Il kit come mappa ("delay", "items"), null se non c'è. */
        Map<String, Object> getKit(String nome);
    }

    interface ItemDb { ItemStack get(String nome) throws Exception; }
}
