// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: a configuration that reads and writes text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {
    public abstract String saveToString();
    public abstract void loadFromString(String testo) throws InvalidConfigurationException;

    public void setDefaults(ConfigurationSection d) { predefiniti = d; }

    public void save(File f) throws IOException {
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File f) throws IOException, InvalidConfigurationException {
        // A missing file throws NoSuchFileException here, where Bukkit's load(File) throws
        // FileNotFoundException.
        loadFromString(Files.readString(f.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader r) throws IOException, InvalidConfigurationException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
        loadFromString(sb.toString());
    }
}
