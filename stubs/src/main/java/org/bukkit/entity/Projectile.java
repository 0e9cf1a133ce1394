// Stand-in for Bukkit's org.bukkit.entity.Projectile: something shot by an entity.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile {
    ProjectileSource getShooter();
}
