// Stand-in for the host server, written for this project.
package standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

class StandinScheduler implements BukkitScheduler {

    private final StandinServer server;

    StandinScheduler(StandinServer server) { this.server = server; }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        server.runSync(plugin, task);
        return new BukkitTask() {};
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        server.runAsync(plugin, task);
        return new BukkitTask() {};
    }

    // The real scheduler refuses tasks from a disabled plug-in, which includes one inside onDisable.
    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }
}
