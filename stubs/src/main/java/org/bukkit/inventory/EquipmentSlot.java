// Stand-in for Bukkit's org.bukkit.inventory.EquipmentSlot, with the player-inventory slot of each.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
