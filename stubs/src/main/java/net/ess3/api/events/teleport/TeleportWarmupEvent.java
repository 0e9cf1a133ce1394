// Stand-in for EssentialsX's net.ess3.api.events.teleport.TeleportWarmupEvent: a teleport's warmup about to start;
// listeners may change its delay or cancel it.
package net.ess3.api.events.teleport;

import com.earth2me.essentials.ITarget;
import com.earth2me.essentials.User;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class TeleportWarmupEvent extends Event implements Cancellable {
    private final User chi, autore;
    private final ITarget verso;
    private final TeleportCause causa;
    private double attesa;

    public TeleportWarmupEvent(User chi, User autore, ITarget verso, TeleportCause causa, double attesa) {
        this.chi = chi; this.autore = autore; this.verso = verso; this.causa = causa; this.attesa = attesa;
    }

    public User getTeleportee() { return chi; }
    public User getTeleporter() { return autore; }
    public ITarget getTarget() { return verso; }
    public TeleportCause getTeleportCause() { return causa; }
    /** In secondi. */
    public double getDelay() { return attesa; }
    public void setDelay(double secondi) { attesa = secondi; }
}
