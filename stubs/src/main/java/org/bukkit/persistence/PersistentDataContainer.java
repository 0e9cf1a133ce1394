// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer: values by key, kept with an item or entity.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> valori = new LinkedHashMap<>();

    public boolean has(NamespacedKey k) { return valori.containsKey(k); }
    public <P, C> boolean has(NamespacedKey k, PersistentDataType<P, C> t) { return t.getComplexType().isInstance(valori.get(k)); }

    public <P, C> C get(NamespacedKey k, PersistentDataType<P, C> t) {
        Object v = valori.get(k);
        if (v == null) return null;
        if (!t.getComplexType().isInstance(v)) throw new IllegalArgumentException(k + " non è " + t.getComplexType().getSimpleName());
        return t.getComplexType().cast(v);
    }

    public <P, C> C getOrDefault(NamespacedKey k, PersistentDataType<P, C> t, C altrimenti) {
        C v = has(k, t) ? get(k, t) : null;
        return v != null ? v : altrimenti;
    }

    /**
     * A null value is kept here, so has(k) turns true while get gives null; Bukkit's server
     * refuses a null value with IllegalArgumentException.
     */
    public <P, C> void set(NamespacedKey k, PersistentDataType<P, C> t, C v) { valori.put(k, t.getComplexType().cast(v)); }
    public void remove(NamespacedKey k) { valori.remove(k); }

    public PersistentDataContainer copia() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.valori.putAll(valori);
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.valori.equals(valori); }
    @Override public int hashCode() { return valori.hashCode(); }
    @Override public String toString() { return valori.toString(); }
}
