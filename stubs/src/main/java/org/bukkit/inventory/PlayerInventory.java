// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.inventory;

/** The player's own 36 slots: hotbar 0-8, then the storage rows 9-35. */
public interface PlayerInventory extends Inventory {
}
