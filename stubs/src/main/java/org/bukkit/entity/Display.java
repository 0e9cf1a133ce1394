// Stand-in for Bukkit's org.bukkit.entity.Display: a display entity (billboard and view range are not drawn here).
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    public Display(Location dove) { super(dove); }

    public void setBillboard(Billboard b) {}
    public void setViewRange(float r) {}
}
