// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {

    public InventoryCloseEvent(InventoryView transaction) { super(transaction); }
}
