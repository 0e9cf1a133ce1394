// Stand-in for Bukkit's org.bukkit.entity.Display: a display entity with billboard and view range.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private float raggio = 1f;

    public Display(Location dove) { super(dove); }

    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard b) { billboard = b; }
    public float getViewRange() { return raggio; }
    public void setViewRange(float r) { raggio = r; }
}
