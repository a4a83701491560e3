// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
