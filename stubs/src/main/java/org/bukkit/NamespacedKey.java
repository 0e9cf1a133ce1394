// Stand-in for Bukkit's org.bukkit.NamespacedKey: a namespace:key pair.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** "ns:chiave" o "chiave" (minecraft); null se non è valida. */
    public static NamespacedKey fromString(String s) {
        // Null or empty input gives null here, where Bukkit throws an IllegalArgumentException.
        if (s == null || s.isEmpty() || !s.matches("([a-z0-9._-]*:)?[a-z0-9._/-]+")) return null;
        int i = s.indexOf(':');
        return i < 0 ? minecraft(s) : new NamespacedKey(i == 0 ? "minecraft" : s.substring(0, i), s.substring(i + 1));
    }

    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
}
