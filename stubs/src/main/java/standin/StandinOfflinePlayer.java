// Stand-in for the host server, written for this project.
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** A player who is not online; the name is null when the server has never seen the UUID. */
class StandinOfflinePlayer implements OfflinePlayer {

    private final UUID uuid;
    private final String name;

    StandinOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return Bukkit.getPlayer(uuid) != null; }
}
