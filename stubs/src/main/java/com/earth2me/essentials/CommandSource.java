// Stand-in for EssentialsX's com.earth2me.essentials.CommandSource: who sent a command, a player or the console.
package com.earth2me.essentials;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandSource {
    private final CommandSender mittente;

    public CommandSource(CommandSender mittente) { this.mittente = mittente; }

    /** Il giocatore che ha mandato il comando, null per la console. */
    public Player getPlayer() { return mittente instanceof Player p ? p : null; }
}
