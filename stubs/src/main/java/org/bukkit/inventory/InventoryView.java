// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player sees: the open top inventory above the player's own. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    /** The inventory a raw slot lies in, or null outside the window. */
    Inventory getInventory(int rawSlot);
}
