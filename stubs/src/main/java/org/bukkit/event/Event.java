// Stand-in for Bukkit's org.bukkit.event.Event: the base of all events, with Paper's callEvent().
package org.bukkit.event;

public abstract class Event {
    private boolean annullato;

    public String getEventName() { return getClass().getSimpleName(); }

    /** Lo stato usato dagli eventi che implementano {@link Cancellable}. */
    public boolean isCancelled() { return annullato; }
    public void setCancelled(boolean annulla) { annullato = annulla; }

    /** Chiama i gestori; falso se l'evento è annullabile ed è stato annullato. */
    public boolean callEvent() {
        controfigura.Server.get().getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c && c.isCancelled());
    }
}
