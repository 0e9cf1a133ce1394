// Stand-in for Bukkit's org.bukkit.Location: a world and a point in it.
package org.bukkit;

public class Location implements Cloneable {
    private final World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }

    public double distanceSquared(Location o) {
        // With both worlds null this still gives a distance, where Bukkit throws for a null world
        // as well as for different worlds.
        if (o == null || o.world != world) throw new IllegalArgumentException("mondi diversi");
        double a = x - o.x, b = y - o.y, c = z - o.z;
        return a * a + b * b + c * c;
    }

    /** Nel mondo finto ogni chunk di un mondo esistente è caricato. */
    public boolean isChunkLoaded() { return world != null; }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z
                && l.yaw == yaw && l.pitch == pitch;
    }

    /**
     * Yaw and pitch stay out of this hash, unlike Bukkit's hash.
     */
    @Override public int hashCode() { return java.util.Objects.hash(world, x, y, z); }

    @Override public String toString() {
        return String.format(java.util.Locale.ROOT, "%s %.1f %.1f %.1f", world == null ? "?" : world.getName(), x, y, z);
    }
}
