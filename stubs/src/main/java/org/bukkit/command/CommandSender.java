// Stand-in for Bukkit's org.bukkit.command.CommandSender: who runs commands and reads the answers.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    boolean hasPermission(String nodo);
    void sendMessage(Component c);

    default void sendMessage(String testo) { sendMessage(Component.text(testo)); }
}
