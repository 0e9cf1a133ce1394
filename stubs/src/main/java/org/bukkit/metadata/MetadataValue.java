// Stand-in for Bukkit's org.bukkit.metadata.MetadataValue: a value another plugin hung on an entity.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    Plugin getOwningPlugin();

    default boolean asBoolean() {
        Object v = value();
        return v instanceof Boolean b ? b : v instanceof Number n ? n.intValue() != 0 : Boolean.parseBoolean(String.valueOf(v));
    }
}
