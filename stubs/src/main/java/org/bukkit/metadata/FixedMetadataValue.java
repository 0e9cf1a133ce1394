// Stand-in for Bukkit's org.bukkit.metadata.FixedMetadataValue.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public record FixedMetadataValue(Plugin plugin, Object value) implements MetadataValue {
    public Plugin getOwningPlugin() { return plugin; }
}
