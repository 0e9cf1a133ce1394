// Stand-in for Bukkit's org.bukkit.entity.Item: an item stack lying on the ground.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack oggetto;

    public Item(Location dove, ItemStack oggetto) { super(dove); this.oggetto = oggetto.clone(); }

    public ItemStack getItemStack() { return oggetto.clone(); }
}
