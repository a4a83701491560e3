// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {

    private final Player player;

    public PlayerDeathEvent(Player player) { this.player = player; }

    /** The player who died; getKiller() on it names the killer. */
    public Player getEntity() { return player; }
}
