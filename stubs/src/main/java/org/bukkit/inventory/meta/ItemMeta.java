// Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta: name, lore, glint, stack size, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * This is a plain class, created with new ItemMeta(), where Bukkit's ItemMeta is an interface
 * whose instances come from the item factory.
 */
public class ItemMeta implements Cloneable {
    private Component nome;
    private List<Component> righe;
    private Boolean luccica;
    private Integer massimo;
    private EnumSet<ItemFlag> segni = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer dati = new PersistentDataContainer();

    public boolean hasDisplayName() { return nome != null; }
    public Component displayName() { return nome; }
    public void displayName(Component c) { nome = c; }

    public boolean hasLore() { return righe != null; }
    public List<Component> lore() { return righe == null ? null : new ArrayList<>(righe); }
    public void lore(List<? extends Component> l) { righe = l == null ? null : new ArrayList<>(l); }

    public boolean hasEnchantmentGlintOverride() { return luccica != null; }
    public Boolean getEnchantmentGlintOverride() {
        if (luccica == null) throw new IllegalStateException("nessun luccichio impostato");
        return luccica;
    }
    public void setEnchantmentGlintOverride(Boolean b) { luccica = b; }

    public boolean hasMaxStackSize() { return massimo != null; }
    public int getMaxStackSize() {
        if (massimo == null) throw new IllegalStateException("nessuna grandezza impostata");
        return massimo;
    }
    public void setMaxStackSize(Integer n) {
        if (n != null && (n < 1 || n > 99)) throw new IllegalArgumentException("da 1 a 99: " + n);
        massimo = n;
    }

    public void addItemFlags(ItemFlag... f) { segni.addAll(List.of(f)); }

    public PersistentDataContainer getPersistentDataContainer() { return dati; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.righe = righe == null ? null : new ArrayList<>(righe);
            c.segni = EnumSet.copyOf(segni);
            c.dati = dati.copia();
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(nome, m.nome) && Objects.equals(righe, m.righe)
                && Objects.equals(luccica, m.luccica) && Objects.equals(massimo, m.massimo)
                && segni.equals(m.segni) && dati.equals(m.dati);
    }

    /**
     * Unlike Bukkit's, the hash leaves out the item flags and the persistent data, so metas
     * differing only there collide, though equal metas still hash alike.
     */
    @Override public int hashCode() { return Objects.hash(nome, righe, luccica, massimo); }
    @Override public String toString() { return "ItemMeta{" + nome + ", " + righe + ", " + dati + "}"; }
}
