// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.scheduler;

/** A scheduled task; no caller asks anything of it. */
public interface BukkitTask {
}
