// Stand-in for Paper's io.papermc.paper.event.player.PlayerPickItemEvent: middle click moving a stack into the hotbar.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerPickItemEvent extends PlayerEvent implements Cancellable {
    private final int verso, da;

    public PlayerPickItemEvent(Player p, int verso, int da) { super(p); this.verso = verso; this.da = da; }

    public int getTargetSlot() { return verso; }
    public int getSourceSlot() { return da; }
}
