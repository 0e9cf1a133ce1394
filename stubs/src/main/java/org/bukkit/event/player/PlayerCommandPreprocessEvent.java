// Stand-in for Bukkit's org.bukkit.event.player.PlayerCommandPreprocessEvent: a "/..." line before it runs.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private final String messaggio;

    public PlayerCommandPreprocessEvent(Player p, String messaggio) { super(p); this.messaggio = messaggio; }

    /**
     * Read-only here; Bukkit also has setMessage to rewrite the command before it runs.
     */
    public String getMessage() { return messaggio; }
}
