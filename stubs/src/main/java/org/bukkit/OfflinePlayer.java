// Stand-in for Bukkit's org.bukkit.OfflinePlayer: the name the server last saw with a uuid.
package org.bukkit;

public class OfflinePlayer {
    private final String nome;

    public OfflinePlayer(String nome) { this.nome = nome; }

    /** null se il server non ha mai visto questo uuid. */
    public String getName() { return nome; }
}
