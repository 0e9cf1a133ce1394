// Stand-in for Bukkit's org.bukkit.event.inventory.ClickType.
package org.bukkit.event.inventory;

/**
 * Lacks some of Bukkit's constants, such as CREATIVE and the window-border clicks.
 */
public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, DROP, CONTROL_DROP,
    SWAP_OFFHAND, UNKNOWN
}
