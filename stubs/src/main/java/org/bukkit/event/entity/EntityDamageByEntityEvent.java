// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageByEntityEvent (shares EntityDamageEvent's handlers).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity autore;

    public EntityDamageByEntityEvent(Entity autore, Entity colpita) { super(colpita); this.autore = autore; }

    public Entity getDamager() { return autore; }
}
