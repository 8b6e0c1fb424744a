// Stand-in for the Bukkit server API: a key owned by a plug-in.
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keys compare by plugin object here, not by Bukkit's namespace string.
 */
public record NamespacedKey(JavaPlugin plugin, String key) {
}
