/*
 * Shows a three-row yes/no prompt that describes one action and returns the choice to the caller
 * through two callbacks. decorate fills every slot with inert filler, then sets the description
 * item and the two wool buttons. Each button plays a sound, closes the inventory for the clicker
 * and schedules its callback for the next tick. The GUI keeps no state beyond what the constructor
 * receives, so it can be redrawn any number of times.
 */
package com.pelvelix.inventory.impl;

import com.pelvelix.ReportSystem;
import com.pelvelix.inventory.InventoryButton;
import com.pelvelix.inventory.InventoryGUI;
import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;
import com.pelvelix.util.FontConverter;
import com.pelvelix.util.ItemBuilder;
import com.pelvelix.util.SoundUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class ConfirmGUI extends InventoryGUI {

    private final ReportSystem plugin;
    private final String title, description;
    /**
     * These run only from the Confirm and Cancel buttons, never both for one click.
     */
    private final Runnable onConfirm, onCancel;

    public ConfirmGUI(ReportSystem plugin, String title, String description, Runnable onConfirm, Runnable onCancel) {
        this.plugin = plugin;
        this.title = title;
        this.description = description;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected Inventory createInventory() {
        // 27 slots make three rows of nine; the header is fixed, and the caller's title goes on
        // the paper item instead.
        return Bukkit.createInventory(null, 27, FontConverter.apply("&8&lConfirm Action"));
    }

    @Override
    public void decorate(Player player) {
        clearButtons();
        getInventory().clear();
        // Every slot first gets a button that ignores clicks, so anything outside the three
        // working slots does nothing.
        for (int i = 0; i < 27; i++) {
            addButton(i, new InventoryButton()
                    .creator(p -> ItemBuilder.filler())
                    .consumer(e -> {}));
        }
        // Slot 4 is the top-row centre; Confirm at 11 and Cancel at 15 sit two columns either side
        // of the middle-row centre, 13.
        addButton(4, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.PAPER, title, "&7", description))
                .consumer(e -> {}));
        // The callback runs on the next tick so the inventory is fully closed before it acts.
        addButton(11, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.LIME_WOOL, "&a&lConfirm", "&7Click to proceed."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    clicker.closeInventory();
                    plugin.getFoliaLib().getScheduler().runNextTick(t -> onConfirm.run());
                }));
        addButton(15, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.RED_WOOL, "&c&lCancel", "&7Click to go back."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundCancel());
                    clicker.closeInventory();
                    plugin.getFoliaLib().getScheduler().runNextTick(t -> onCancel.run());
                }));
        super.decorate(player);
    }
}
