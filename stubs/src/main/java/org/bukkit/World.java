// Stand-in for Bukkit's org.bukkit.World: a named world that counts particles and sounds and holds entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String nome;
    private final List<Entity> entita = new ArrayList<>();
    /** Particelle e suoni ricevuti dall'ultimo riepilogo, per tipo. */
    private final Map<String, Integer> conteggi = new TreeMap<>();

    public World(String nome) { this.nome = nome; }

    public String getName() { return nome; }
    /**
     * This is always the fixed point 0.5, 64, 0.5, where Bukkit gives the world's stored spawn
     * point.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    /**
     * This only counts, at least one per call, and shows nothing to players, unlike Bukkit.
     */
    public void spawnParticle(Particle p, Location l, int n, double dx, double dy, double dz, double extra) {
        conta(p.name(), Math.max(1, n));
    }

    public <T> void spawnParticle(Particle p, Location l, int n, double dx, double dy, double dz, double extra, T dati) {
        conta(p.name(), Math.max(1, n));
    }

    public void playSound(Location l, Sound s, float volume, float tono) { conta("sound " + s.name(), 1); }

    public <T extends Entity> T spawn(Location l, Class<T> tipo, Consumer<? super T> prima) {
        T e;
        try {
            e = tipo.getConstructor(Location.class).newInstance(l.clone());
        } catch (ReflectiveOperationException x) {
            throw new IllegalArgumentException("entità non prevista: " + tipo.getSimpleName(), x);
        }
        if (prima != null) prima.accept(e);
        aggiungi(e);
        if (e instanceof TextDisplay td)
            controfigura.Server.get().scrivi(nome + ": text display " + td.getEntityId() + " spawned at "
                    + l + ": " + controfigura.Server.testo(td.text()));
        return e;
    }

    /**
     * The item lands exactly at the given point, without the small random offset Bukkit adds.
     */
    public Item dropItemNaturally(Location l, ItemStack oggetto) { return posa(new Item(l.clone(), oggetto)); }

    /** Un oggetto a terra: ItemSpawnEvent, e se nessuno lo annulla resta nel mondo. */
    public Item posa(Item it) {
        if (!new ItemSpawnEvent(it).callEvent()) {
            it.remove();
            return it;
        }
        aggiungi(it);
        controfigura.Server.get().scrivi(nome + ": item on the ground at " + it.getLocation() + ": "
                + controfigura.Server.oggetto(it.getItemStack()));
        return it;
    }

    public synchronized void aggiungi(Entity e) { if (!entita.contains(e)) entita.add(e); }
    public synchronized void togli(Entity e) { entita.remove(e); }

    public void conta(String tipo, int n) {
        synchronized (conteggi) { conteggi.merge(tipo, n, Integer::sum); }
    }

    /** I conteggi dall'ultima volta, azzerati. */
    public Map<String, Integer> riepilogo() {
        synchronized (conteggi) {
            var r = new TreeMap<>(conteggi);
            conteggi.clear();
            return r;
        }
    }

    @Override public String toString() { return nome; }
}
