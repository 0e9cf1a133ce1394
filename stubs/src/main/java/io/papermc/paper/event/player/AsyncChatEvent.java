// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent: a chat line before it reaches its viewers.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component originale;
    private Component messaggio;
    private final Set<Audience> chi;

    public AsyncChatEvent(Player p, Component messaggio, Set<Audience> chi) {
        super(p, true);
        this.originale = messaggio; this.messaggio = messaggio; this.chi = chi;
    }

    public Component message() { return messaggio; }
    public void message(Component c) { messaggio = c; }
    public Component originalMessage() { return originale; }
    public Set<Audience> viewers() { return chi; }
}
