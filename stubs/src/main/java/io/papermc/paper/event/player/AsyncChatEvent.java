// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent: a chat line before it reaches its viewers.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component messaggio;
    private final Set<Audience> chi;

    public AsyncChatEvent(Player p, Component messaggio, Set<Audience> chi) {
        super(p);
        this.messaggio = messaggio; this.chi = chi;
    }

    /**
     * Paper also lets listeners set message(Component) and a renderer; this stub has neither.
     */
    public Component message() { return messaggio; }
    public Set<Audience> viewers() { return chi; }
}
