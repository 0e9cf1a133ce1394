// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection (MemorySection's work included):
// values by dotted path, nested sections, typed getters falling back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> valori = new LinkedHashMap<>();
    private final ConfigurationSection radice, sopra;
    private final String nome;
    /** Solo sulla radice: la configurazione che dà i valori mancanti. */
    protected ConfigurationSection predefiniti;

    protected ConfigurationSection() { radice = this; sopra = null; nome = ""; }

    protected ConfigurationSection(ConfigurationSection sopra, String nome) {
        this.sopra = sopra; this.radice = sopra.radice; this.nome = nome;
    }

    public String getCurrentPath() {
        return sopra == null ? "" : sopra.sopra == null ? nome : sopra.getCurrentPath() + "." + nome;
    }

    public Set<String> getKeys(boolean profondo) {
        Set<String> r = new LinkedHashSet<>();
        for (var e : valori.entrySet()) {
            r.add(e.getKey());
            if (profondo && e.getValue() instanceof ConfigurationSection s)
                for (String k : s.getKeys(true)) r.add(e.getKey() + "." + k);
        }
        return r;
    }

    public Map<String, Object> getValues(boolean profondo) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : getKeys(profondo)) r.put(k, get(k));
        return r;
    }

    /** Il valore scritto qui, senza guardare i predefiniti. */
    private Object proprio(String path) {
        int i = path.indexOf('.');
        if (i < 0) return valori.get(path);
        return valori.get(path.substring(0, i)) instanceof ConfigurationSection s ? s.proprio(path.substring(i + 1)) : null;
    }

    public Object get(String path) { return get(path, predefinito(path)); }

    public Object get(String path, Object altrimenti) {
        if (path.isEmpty()) return this;
        Object v = proprio(path);
        return v != null ? v : altrimenti;
    }

    private Object predefinito(String path) {
        ConfigurationSection d = radice.predefiniti;
        if (d == null) return null;
        String pieno = getCurrentPath().isEmpty() ? path : getCurrentPath() + "." + path;
        return d.get(pieno);
    }

    public boolean contains(String path) { return get(path) != null; }

    /**
     * An empty path is stored under the key "" here, where Bukkit rejects it with an
     * IllegalArgumentException.
     */
    public void set(String path, Object v) {
        int i = path.indexOf('.');
        if (i >= 0) {
            String testa = path.substring(0, i);
            ConfigurationSection s = valori.get(testa) instanceof ConfigurationSection x ? x
                    : v == null ? null : createSection(testa);
            if (s != null) s.set(path.substring(i + 1), v);
            return;
        }
        if (v == null) valori.remove(path);
        else valori.put(path, v instanceof Map<?, ?> m ? sezione(path, m) : v);
    }

    /**
     * An empty path makes a section under the key "" here, where Bukkit throws an
     * IllegalArgumentException.
     */
    public ConfigurationSection createSection(String path) {
        int i = path.indexOf('.');
        if (i >= 0) {
            String testa = path.substring(0, i);
            ConfigurationSection s = valori.get(testa) instanceof ConfigurationSection x ? x : createSection(testa);
            return s.createSection(path.substring(i + 1));
        }
        ConfigurationSection s = new ConfigurationSection(this, path);
        valori.put(path, s);
        return s;
    }

    private ConfigurationSection sezione(String chiave, Map<?, ?> m) {
        ConfigurationSection s = new ConfigurationSection(this, chiave);
        for (var e : m.entrySet()) s.set(String.valueOf(e.getKey()), e.getValue());
        return s;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /**
     * A default that is not a String gives null here, where Bukkit falls back to that default's
     * toString().
     */
    public String getString(String path) { return getString(path, predefinito(path) instanceof String s ? s : null); }
    public String getString(String path, String altrimenti) {
        Object v = get(path, null);
        // A nested section gives the fallback here, where Bukkit returns the section's toString().
        return v != null && !(v instanceof ConfigurationSection) ? String.valueOf(v) : altrimenti;
    }
    public boolean isString(String path) { return get(path) instanceof String; }

    public int getInt(String path) { return getInt(path, predefinito(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int altrimenti) { return get(path, null) instanceof Number n ? n.intValue() : altrimenti; }

    public long getLong(String path) { return getLong(path, predefinito(path) instanceof Number n ? n.longValue() : 0L); }
    public long getLong(String path, long altrimenti) { return get(path, null) instanceof Number n ? n.longValue() : altrimenti; }

    public double getDouble(String path) { return getDouble(path, predefinito(path) instanceof Number n ? n.doubleValue() : 0.0); }
    public double getDouble(String path, double altrimenti) { return get(path, null) instanceof Number n ? n.doubleValue() : altrimenti; }

    public boolean getBoolean(String path) { return getBoolean(path, predefinito(path) instanceof Boolean b && b); }
    public boolean getBoolean(String path, boolean altrimenti) { return get(path, null) instanceof Boolean b ? b : altrimenti; }
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    public List<?> getList(String path) { return getList(path, predefinito(path) instanceof List<?> l ? l : null); }
    public List<?> getList(String path, List<?> altrimenti) { return get(path, null) instanceof List<?> l ? l : altrimenti; }
    public boolean isList(String path) { return get(path) instanceof List; }

    /** Le voci semplici della lista come testo; lista vuota se manca. */
    public List<String> getStringList(String path) {
        List<String> r = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) r.add(String.valueOf(o));
        return r;
    }

    @Override public String toString() { return "ConfigurationSection[" + getCurrentPath() + "]" + valori.keySet(); }
}
