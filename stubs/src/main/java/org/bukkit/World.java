// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit;

public interface World {
    String getName();
}
