// Stand-in for Bukkit's org.bukkit.event.Cancellable (the state itself lives in Event).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean annulla);
}
