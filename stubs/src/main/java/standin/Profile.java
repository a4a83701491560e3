// Stand-in for the host server, written for this project.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** What the server keeps about a player between joins: name, op, grants, group, metadata, place. */
class Profile {

    final UUID uuid;
    volatile String name;
    /** Joined at least once this run; only then does the server know the name of the UUID. */
    volatile boolean seen;
    volatile boolean op;
    /** Explicit grants (true) and denials (false) from the console. */
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    /** The LuckPerms primary group, and the only group the player inherits. */
    volatile String group = "default";
    final Set<String> metadata = ConcurrentHashMap.newKeySet();
    volatile double x = 0, y = 64, z = 0;

    Profile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }
}
