// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
