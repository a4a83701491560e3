// Stand-in for the FoliaLib library the server provides, written for this project: only the members that are called.
package com.pelvelix.libs.com.tcoded.folialib;

import com.pelvelix.libs.com.tcoded.folialib.impl.BukkitPlatformScheduler;
import com.pelvelix.libs.com.tcoded.folialib.impl.PlatformScheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class FoliaLib {

    private final PlatformScheduler scheduler;

    public FoliaLib(JavaPlugin plugin) {
        this.scheduler = new BukkitPlatformScheduler(plugin);
    }

    public PlatformScheduler getScheduler() { return scheduler; }
}
