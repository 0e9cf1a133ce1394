// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: the plugins by name and the event handlers by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    /** Un metodo @EventHandler registrato. */
    private record Gestore(Plugin plugin, Listener ascolta, Method metodo, Class<?> tipo, EventHandler come) {}

    private final Map<String, Plugin> plugin = new LinkedHashMap<>();
    private final List<Gestore> gestori = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String nome) {
        synchronized (plugin) { return plugin.get(nome); }
    }

    /** Per il server: un plugin caricato entra nell'elenco. */
    public void aggiungi(Plugin p) { synchronized (plugin) { plugin.put(p.getName(), p); } }

    /** Per il server: un plugin spento perde i suoi gestori. */
    public void togliGestori(Plugin p) { gestori.removeIf(g -> g.plugin() == p); }

    /**
     * Registers even for a disabled plugin; Bukkit's server throws IllegalPluginAccessException
     * when the plugin is not enabled.
     */
    public void registerEvents(Listener l, Plugin p) {
        for (Class<?> c = l.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                gestori.add(new Gestore(p, l, m, m.getParameterTypes()[0], eh));
            }
    }

    /** La classe che tiene i gestori di un evento: la più vicina che dichiara getHandlerList(). */
    private static Class<?> lista(Class<?> c) { return LISTE.computeIfAbsent(c, PluginManager::cercaLista); }

    private static final Map<Class<?>, Class<?>> LISTE = new java.util.concurrent.ConcurrentHashMap<>();

    private static Class<?> cercaLista(Class<?> c) {
        for (Class<?> x = c; x != null && x != Event.class; x = x.getSuperclass()) {
            try {
                if (Modifier.isStatic(x.getDeclaredMethod("getHandlerList").getModifiers())) return x;
            } catch (NoSuchMethodException e) {
                // sale di una classe
            }
        }
        // Bukkit's server fails with IllegalPluginAccessException when no class below Event
        // declares getHandlerList; here all such events share the list keyed by Event.
        return Event.class;
    }

    public void callEvent(Event e) {
        Class<?> suaLista = lista(e.getClass());
        List<Gestore> scelti = new ArrayList<>();
        for (Gestore g : gestori)
            if (g.tipo().isInstance(e) && lista(g.tipo()) == suaLista && g.plugin().isEnabled()) scelti.add(g);
        scelti.sort(Comparator.comparing(g -> g.come().priority()));
        for (Gestore g : scelti) {
            if (g.come().ignoreCancelled() && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                g.metodo().invoke(g.ascolta(), e);
            } catch (InvocationTargetException x) {
                g.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + e.getEventName()
                        + " to " + g.plugin().getName(), x.getCause());
            } catch (IllegalAccessException x) {
                throw new IllegalStateException(x);
            }
        }
    }
}
