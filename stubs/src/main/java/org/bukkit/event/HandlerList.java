// Stand-in for Bukkit's org.bukkit.event.HandlerList: only marks an event class with its own handler list.
package org.bukkit.event;

/**
 * Un evento che dichiara {@code static HandlerList getHandlerList()} ha i suoi gestori; gli altri
 * li condividono con la classe di sopra che lo dichiara (come EntityDamageByEntityEvent).
 */
public final class HandlerList {}
