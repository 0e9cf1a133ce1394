// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause { CUSTOM, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, DROWNING, VOID }

    private static final HandlerList GESTORI = new HandlerList();
    private final DamageCause causa;
    private double danno;

    public EntityDamageEvent(Entity e, DamageCause causa, double danno) { super(e); this.causa = causa; this.danno = danno; }

    public DamageCause getCause() { return causa; }
    public double getDamage() { return danno; }
    public void setDamage(double d) { danno = d; }
    public static HandlerList getHandlerList() { return GESTORI; }
}
