// Stand-in for Bukkit's org.bukkit.inventory.Inventory: numbered slots; stacks are copied in and out.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType tipo;
    private final ItemStack[] caselle;
    private final InventoryHolder holder;
    private final Component titolo;

    public Inventory(InventoryType tipo, int size, InventoryHolder holder, Component titolo) {
        this.tipo = tipo; this.caselle = new ItemStack[size]; this.holder = holder;
        this.titolo = titolo == null ? Component.empty() : titolo;
    }

    public InventoryType getType() { return tipo; }
    public int getSize() { return caselle.length; }
    public InventoryHolder getHolder() { return holder; }
    public Component title() { return titolo; }

    /**
     * Gives a copy, so changing it leaves the slot alone; Bukkit's server gives a stack tied to
     * the slot.
     */
    public ItemStack getItem(int i) { return vuoto(caselle[i]) ? null : caselle[i].clone(); }
    public void setItem(int i, ItemStack o) { caselle[i] = vuoto(o) ? null : o.clone(); }

    public ItemStack[] getContents() {
        ItemStack[] r = new ItemStack[caselle.length];
        for (int i = 0; i < r.length; i++) r[i] = getItem(i);
        return r;
    }

    /**
     * Entries past the size are dropped here; Bukkit's server rejects an array longer than the
     * inventory with IllegalArgumentException.
     */
    public void setContents(ItemStack[] c) { for (int i = 0; i < caselle.length; i++) setItem(i, i < c.length ? c[i] : null); }
    public void clear() { java.util.Arrays.fill(caselle, null); }

    /** Le caselle in cui addItem mette le cose, nell'ordine. */
    protected int caselleLibere() { return caselle.length; }

    /** Aggiunge unendo alle pile simili, poi nelle caselle vuote; torna ciò che non è entrato, per indice. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... oggetti) {
        HashMap<Integer, ItemStack> avanzo = new HashMap<>();
        for (int k = 0; k < oggetti.length; k++) {
            if (vuoto(oggetti[k])) continue;
            ItemStack resto = oggetti[k].clone();
            int max = resto.getMaxStackSize();
            for (int i = 0; i < caselleLibere() && resto.getAmount() > 0; i++) {
                ItemStack c = caselle[i];
                if (c == null || !c.isSimilar(resto) || c.getAmount() >= max) continue;
                int n = Math.min(max - c.getAmount(), resto.getAmount());
                c.setAmount(c.getAmount() + n);
                resto.setAmount(resto.getAmount() - n);
            }
            for (int i = 0; i < caselleLibere() && resto.getAmount() > 0; i++) {
                if (caselle[i] != null) continue;
                int n = Math.min(max, resto.getAmount());
                caselle[i] = resto.clone();
                caselle[i].setAmount(n);
                resto.setAmount(resto.getAmount() - n);
            }
            if (resto.getAmount() > 0) avanzo.put(k, resto);
        }
        return avanzo;
    }

    static boolean vuoto(ItemStack o) { return o == null || o.getType().isAir() || o.getAmount() <= 0; }
}
