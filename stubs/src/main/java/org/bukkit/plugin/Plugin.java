// Stand-in for Bukkit's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    boolean isEnabled();
    File getDataFolder();
    InputStream getResource(String nome);
    Logger getLogger();
}
