// Stand-in for Bukkit's org.bukkit.entity.TextDisplay: a floating text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;

public class TextDisplay extends Display {
    private Component testo = Component.empty();
    private boolean ombra, attraverso;
    private Color sfondo;

    public TextDisplay(Location dove) { super(dove); }

    public Component text() { return testo; }
    public void text(Component c) { testo = c == null ? Component.empty() : c; }
    public boolean isShadowed() { return ombra; }
    public void setShadowed(boolean b) { ombra = b; }
    public boolean isSeeThrough() { return attraverso; }
    public void setSeeThrough(boolean b) { attraverso = b; }
    public Color getBackgroundColor() { return sfondo; }
    public void setBackgroundColor(Color c) { sfondo = c; }
}
