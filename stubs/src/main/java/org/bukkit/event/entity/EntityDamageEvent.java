// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause { CUSTOM, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, DROWNING, VOID }

    private static final HandlerList GESTORI = new HandlerList();

    /**
     * No cause or damage amount is stored, unlike Bukkit's, which has getCause and getDamage.
     */
    public EntityDamageEvent(Entity e) { super(e); }

    public static HandlerList getHandlerList() { return GESTORI; }
}
