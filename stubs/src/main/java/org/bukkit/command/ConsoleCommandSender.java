// Stand-in for Bukkit's org.bukkit.command.ConsoleCommandSender: the server console, with every permission.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public class ConsoleCommandSender implements CommandSender {
    @Override public boolean hasPermission(String nodo) { return true; }
    @Override public void sendMessage(Component c) { controfigura.Server.get().scrivi("[console] " + controfigura.Server.testo(c)); }
}
