// Stand-in for Bukkit's org.bukkit.event.player.PlayerSwapHandItemsEvent: the items each hand will hold after the swap.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private final ItemStack principale, secondaria;

    public PlayerSwapHandItemsEvent(Player p, ItemStack principale, ItemStack secondaria) {
        super(p); this.principale = principale; this.secondaria = secondaria;
    }

    public ItemStack getMainHandItem() { return principale; }
    public ItemStack getOffHandItem() { return secondaria; }
}
