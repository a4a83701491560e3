// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** The player who killed this one last, or null. */
    Player getKiller();
}
