// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods are registered with PluginManager.registerEvents. */
public interface Listener {
}
