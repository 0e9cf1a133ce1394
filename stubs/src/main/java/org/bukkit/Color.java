// Stand-in for Bukkit's org.bukkit.Color: an ARGB colour.
package org.bukkit;

public record Color(int alpha, int red, int green, int blue) {
    public static Color fromRGB(int r, int g, int b) { return new Color(255, r, g, b); }
    public static Color fromARGB(int a, int r, int g, int b) { return new Color(a, r, g, b); }
}
