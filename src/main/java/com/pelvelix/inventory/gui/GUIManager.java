package com.pelvelix.inventory.gui;

import com.pelvelix.inventory.InventoryGUI;
import com.pelvelix.inventory.InventoryHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/**
 * Routes inventory events to the screen that owns the inventory. Concurrent maps because on Folia
 * players in different regions open and close screens on different threads.
 */
public class GUIManager {

    private final Map<Inventory, InventoryHandler> activeInventories = new ConcurrentHashMap<>();
    /**
     * Inventories inside openGUI right now. Opening fires the close of the viewer's current
     * inventory first, and when a screen reopens itself (Back buttons, confirm dialogs) that is the
     * very inventory just registered, so that close must not unregister it.
     */
    private final Set<Inventory> opening = ConcurrentHashMap.newKeySet();

    public void openGUI(InventoryGUI gui, Player player) {
        Inventory inventory = gui.getInventory();
        activeInventories.put(inventory, gui);
        opening.add(inventory);
        try {
            player.openInventory(inventory);
        } finally {
            opening.remove(inventory);
        }
    }

    void handleClick(InventoryClickEvent event) {
        InventoryHandler handler = activeInventories.get(event.getView().getTopInventory());
        if (handler != null) handler.onClick(event);
    }

    void handleOpen(InventoryOpenEvent event) {
        InventoryHandler handler = activeInventories.get(event.getInventory());
        if (handler != null) handler.onOpen(event);
    }

    void handleClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();
        InventoryHandler handler = activeInventories.get(inventory);
        if (handler == null) return;
        handler.onClose(event);
        if (!opening.contains(inventory)) activeInventories.remove(inventory);
    }
}
