/*
 * Declares the three callbacks a handler supplies for a click in an inventory, for it being
 * opened, and for it being closed.
 */
package com.pelvelix.inventory;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;

/**
 * Interface to handle interactions with an Inventory.
 */
public interface InventoryHandler
{
    void onClick(final InventoryClickEvent event);
    
    void onOpen(final InventoryOpenEvent event);
    
    void onClose(final InventoryCloseEvent event);
}
