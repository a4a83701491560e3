// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();
    Logger getLogger();
    boolean isEnabled();
}
