// Stand-in for Bukkit's org.bukkit.event.player.PlayerDropItemEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    private final Item oggetto;

    public PlayerDropItemEvent(Player p, Item oggetto) { super(p); this.oggetto = oggetto; }

    public Item getItemDrop() { return oggetto; }
}
