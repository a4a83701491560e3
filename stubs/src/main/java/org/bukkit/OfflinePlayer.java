// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null for a player the server has never seen. */
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
