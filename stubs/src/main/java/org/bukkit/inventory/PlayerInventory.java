// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: 36 slots (0-8 the hotbar), armour 36-39, off hand 40.
package org.bukkit.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    public static final int OFF_HAND = 40;
    private int tenuta;

    public PlayerInventory(Player p) { super(InventoryType.PLAYER, 41, p, null); }

    @Override public Player getHolder() { return (Player) super.getHolder(); }
    @Override protected int caselleLibere() { return 36; }

    public int getHeldItemSlot() { return tenuta; }
    public void setHeldItemSlot(int i) {
        if (i < 0 || i > 8) throw new IllegalArgumentException("casella fuori dalla barra: " + i);
        tenuta = i;
    }

    /**
     * Returns a copy here; in Bukkit's server the stack stays tied to the slot, so changes to it
     * reach the hand.
     */
    public ItemStack getItemInMainHand() { return nonNullo(getItem(tenuta)); }
    public void setItemInMainHand(ItemStack o) { setItem(tenuta, o); }
    public ItemStack getItemInOffHand() { return nonNullo(getItem(OFF_HAND)); }
    public void setItemInOffHand(ItemStack o) { setItem(OFF_HAND, o); }

    public static int casella(EquipmentSlot s, int tenuta) {
        return switch (s) {
            case HAND -> tenuta; case OFF_HAND -> OFF_HAND;
            case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39;
        };
    }

    public ItemStack getItem(EquipmentSlot s) { return nonNullo(getItem(casella(s, tenuta))); }

    private static ItemStack nonNullo(ItemStack o) { return o == null ? new ItemStack(org.bukkit.Material.AIR) : o; }
}
