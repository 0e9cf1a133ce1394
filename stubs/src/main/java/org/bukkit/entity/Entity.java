// Stand-in for Bukkit's org.bukkit.entity.Entity: an entity with an id, a place and a life.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private static final AtomicInteger PROSSIMO = new AtomicInteger(1);

    private final int id = PROSSIMO.getAndIncrement();
    private final UUID uuid;
    protected Location posizione;
    private boolean valida = true;

    public Entity(Location dove) { this(dove, UUID.randomUUID()); }

    protected Entity(Location dove, UUID uuid) { this.posizione = dove; this.uuid = uuid; }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public Location getLocation() { return posizione.clone(); }
    public World getWorld() { return posizione.getWorld(); }
    /**
     * This turns false only through remove(), while Bukkit's also turns false when the entity dies
     * or is unloaded.
     */
    public boolean isValid() { return valida; }
    /** Il mondo finto non si salva: tutte le entità spariscono con lui. */
    public void setPersistent(boolean p) {}
    public String getName() { return getClass().getSimpleName(); }

    public boolean teleport(Location dove) {
        if (!valida) return false;
        if (dove.getWorld() != getWorld()) { getWorld().togli(this); dove.getWorld().aggiungi(this); }
        posizione = dove.clone();
        return true;
    }

    public void remove() {
        if (!valida) return;
        valida = false;
        if (getWorld() != null) getWorld().togli(this);
        // Removing a text display also prints a line on the console, which Bukkit does not do.
        if (this instanceof TextDisplay)
            controfigura.Server.get().scrivi(getWorld().getName() + ": text display " + id + " removed");
    }
}
