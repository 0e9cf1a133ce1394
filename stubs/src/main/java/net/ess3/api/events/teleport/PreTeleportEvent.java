// Stand-in for EssentialsX's net.ess3.api.events.teleport.PreTeleportEvent: the warmup is over and the player is
// about to move (cancellable).
package net.ess3.api.events.teleport;

import com.earth2me.essentials.ITarget;
import com.earth2me.essentials.User;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class PreTeleportEvent extends Event implements Cancellable {
    private final User chi;
    private final TeleportCause causa;
    private final ITarget verso;

    public PreTeleportEvent(User chi, TeleportCause causa, ITarget verso) {
        this.chi = chi; this.causa = causa; this.verso = verso;
    }

    public User getTeleportee() { return chi; }
    public TeleportCause getTeleportCause() { return causa; }
    public ITarget getTarget() { return verso; }
}
