// Stand-in for Bukkit's org.bukkit.Particle: the particle kinds a world can count.
package org.bukkit;

public enum Particle {
    CLOUD, DUST, END_ROD, FIREWORK, PORTAL, REVERSE_PORTAL, SMOKE, WAX_ON;

    /** Colore e grandezza della polvere. */
    public record DustOptions(Color color, float size) {}
}
