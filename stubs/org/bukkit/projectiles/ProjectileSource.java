// Stand-in for the Bukkit server API: whatever can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
