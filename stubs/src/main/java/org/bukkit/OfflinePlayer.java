// Stand-in for Bukkit's org.bukkit.OfflinePlayer: a uuid and the name the server last saw with it.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {
    private final UUID id;
    private final String nome;

    public OfflinePlayer(UUID id, String nome) { this.id = id; this.nome = nome; }

    public UUID getUniqueId() { return id; }
    /** null se il server non ha mai visto questo uuid. */
    public String getName() { return nome; }
}
