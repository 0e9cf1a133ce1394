// Stand-in for Bukkit's org.bukkit.inventory.ItemStack: a material, an amount and a meta copied on get and set.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material tipo;
    private int quanti;
    private ItemMeta meta;

    public ItemStack(Material tipo) { this(tipo, 1); }
    public ItemStack(Material tipo, int quanti) { this.tipo = tipo; this.quanti = quanti; }

    public Material getType() { return tipo; }
    public int getAmount() { return quanti; }
    public void setAmount(int n) { quanti = n; }
    public boolean isEmpty() { return tipo.isAir() || quanti <= 0; }

    /**
     * Unlike Bukkit, this stub ignores nothing here; the stack size comes from the meta only when
     * the meta sets one, and otherwise from the material.
     */
    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : tipo.getMaxStackSize();
    }

    public boolean hasItemMeta() { return meta != null && !meta.equals(new ItemMeta()); }

    /** Una copia della meta (null per l'aria). */
    public ItemMeta getItemMeta() { return tipo.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta m) {
        if (tipo.isAir()) return false;
        meta = m == null ? null : m.clone();
        return true;
    }

    /** Stesso tipo e stessa meta, a prescindere dal numero. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.tipo == tipo && Objects.equals(
                meta == null ? new ItemMeta() : meta, o.meta == null ? new ItemMeta() : o.meta);
    }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack i && i.quanti == quanti && isSimilar(i); }
    /**
     * The hash takes only type and amount, while Bukkit's also mixes in the meta, so stacks that
     * differ only in meta share a hash; this still agrees with equals.
     */
    @Override public int hashCode() { return Objects.hash(tipo, quanti); }
    @Override public String toString() { return "ItemStack{" + tipo + " x " + quanti + (meta == null ? "" : ", " + meta) + "}"; }
}
