// Stand-in for EssentialsX's net.essentialsx.api.v2.events.TeleportWarmupCancelledEvent: a warmup was stopped.
package net.essentialsx.api.v2.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class TeleportWarmupCancelledEvent extends Event {
    public enum CancelReason { MOVE }

    private final Player chi;
    private final CancelReason motivo;
    private final boolean avvisato;

    public TeleportWarmupCancelledEvent(Player chi, CancelReason motivo, boolean avvisato) {
        this.chi = chi; this.motivo = motivo; this.avvisato = avvisato;
    }

    public Player getPlayer() { return chi; }
    public CancelReason getCancelReason() { return motivo; }
    public boolean isPlayerNotified() { return avvisato; }
}
