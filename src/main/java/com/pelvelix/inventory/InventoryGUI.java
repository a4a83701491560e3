package com.pelvelix.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

/**
 * Base of every chest screen. Buttons are bound to slots, not to the items in them, so a screen
 * may swap a slot's item later (async skull loading) and the click still reaches its button.
 */
public abstract class InventoryGUI implements InventoryHandler {

    private Inventory inventory;
    private final Map<Integer, InventoryButton> buttonMap = new HashMap<>();

    /**
     * Created on first use rather than in the constructor: several screens build the title from
     * their own fields, which are still unset while this base constructor runs.
     */
    public Inventory getInventory() {
        if (inventory == null) inventory = createInventory();
        return inventory;
    }

    protected abstract Inventory createInventory();

    protected void addButton(int slot, InventoryButton button) {
        buttonMap.put(slot, button);
    }

    protected void clearButtons() {
        buttonMap.clear();
    }

    /**
     * Screens override this to register their buttons and then call super, so a redraw in place is
     * just another call.
     */
    public void decorate(Player player) {
        Inventory inv = getInventory();
        buttonMap.forEach((slot, button) -> inv.setItem(slot, button.getIconCreator().apply(player)));
    }

    @Override
    public void onClick(InventoryClickEvent event) {
        // Cancelled for clicks anywhere in the view, so no item can be taken out of or shift-clicked
        // into the screen.
        event.setCancelled(true);
        Inventory clicked = event.getClickedInventory();
        if (clicked == null || !clicked.equals(event.getView().getTopInventory())) return;
        InventoryButton button = buttonMap.get(event.getRawSlot());
        if (button != null && button.getEventConsumer() != null) button.getEventConsumer().accept(event);
    }

    @Override
    public void onOpen(InventoryOpenEvent event) {
        decorate((Player) event.getPlayer());
    }

    @Override
    public void onClose(InventoryCloseEvent event) {
    }
}
