// Stand-in for Bukkit's org.bukkit.entity.TextDisplay: a floating text (shadow, see-through and background are not drawn here).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    private Component testo = Component.empty();

    public TextDisplay(Location dove) { super(dove); }

    public Component text() { return testo; }
    public void text(Component c) { testo = c == null ? Component.empty() : c; }
    public void setShadowed(boolean b) {}
    public void setSeeThrough(boolean b) {}
    public void setBackgroundColor(Color c) {}
}
