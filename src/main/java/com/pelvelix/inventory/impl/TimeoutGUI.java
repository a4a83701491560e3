/*
 * Lets staff set a timeout length with four counters (minutes, hours, days, weeks) in a 54-slot
 * inventory and apply it to one target player. Each counter click changes one field and redraws
 * the whole inventory through decorate, which rebuilds every button from the current field values.
 * The apply button converts the counters to milliseconds and goes through a ConfirmGUI. Confirming
 * writes the timeout to the database and reopens the user management panel; cancelling reopens
 * this same instance with its counters intact.
 */
package com.pelvelix.inventory.impl;

import com.pelvelix.ReportSystem;
import com.pelvelix.inventory.InventoryButton;
import com.pelvelix.inventory.InventoryGUI;
import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;
import com.pelvelix.util.FontConverter;
import com.pelvelix.util.ItemBuilder;
import com.pelvelix.util.SoundUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * GUI for applying a temporary timeout to a player.
 * 4 columns: Minutes (slot 20), Hours (21), Days (23), Weeks (24).
 * Click = +1, Shift = +10, Right-Click = -1, Shift+Right = -10 (min 0).
 * Apply button only active when duration > 0.
 */
public class TimeoutGUI extends InventoryGUI {

    private final ReportSystem plugin;
    private final UUID targetUUID;
    private final String targetName;
    /**
     * Reopened by Back; on a successful apply its own parentGUI is passed on, so the reopened
     * management panel keeps its way back.
     */
    private final UserManagementGUI parentGUI;

    /**
     * The counters start at 0 and never go below it; no upper bound is enforced.
     */
    private int minutes = 0;
    private int hours = 0;
    private int days = 0;
    private int weeks = 0;

    /**
     * Slots 20, 21, 23 and 24 lie in row 2, with slot 22 left as filler between hours and days.
     */
    private static final int SLOT_MINUTES = 20;
    private static final int SLOT_HOURS = 21;
    private static final int SLOT_DAYS = 23;
    private static final int SLOT_WEEKS = 24;
    private static final int SLOT_CONTROLS = 4;
    private static final int SLOT_BACK = 45;
    private static final int SLOT_APPLY = 49;

    public TimeoutGUI(ReportSystem plugin, UUID targetUUID, String targetName, UserManagementGUI parentGUI) {
        this.plugin = plugin;
        this.targetUUID = targetUUID;
        this.targetName = targetName;
        this.parentGUI = parentGUI;
    }

    @Override
    protected Inventory createInventory() {
        // The title includes the target name, fixed when the inventory is created.
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lTimeout: &d" + targetName));
    }

    @Override
    public void decorate(Player player) {
        clearButtons();
        getInventory().clear();

        // Every slot gets inert filler first; the buttons below are registered afterwards for
        // their own slots.
        for (int s = 0; s < 54; s++)
            addButton(s, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {
            }));

        // Column 1: Minutes (Green)
        final int curMin = minutes;
        addButton(SLOT_MINUTES, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.GREEN_WOOL, "&a&l" + curMin + " &aMinutes"))
                .consumer(e -> {
                    // Shift gives 10 and right-click negates, so shift plus right-click is -10.
                    // Clamping at 0 means 3 minutes minus 10 gives 0, not -7.
                    int delta = e.isShiftClick() ? 10 : 1;
                    if (e.isRightClick()) delta = -delta;
                    minutes = Math.max(0, minutes + delta);
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCycle());
                    decorate((Player) e.getWhoClicked());
                }));

        // Column 2: Hours (Yellow)
        final int curHrs = hours;
        addButton(SLOT_HOURS, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.YELLOW_WOOL, "&e&l" + curHrs + " &eHours"))
                .consumer(e -> {
                    int delta = e.isShiftClick() ? 10 : 1;
                    if (e.isRightClick()) delta = -delta;
                    hours = Math.max(0, hours + delta);
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCycle());
                    decorate((Player) e.getWhoClicked());
                }));

        // Column 3: Days (Red)
        final int curDays = days;
        addButton(SLOT_DAYS, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.RED_WOOL, "&c&l" + curDays + " &cDays"))
                .consumer(e -> {
                    int delta = e.isShiftClick() ? 10 : 1;
                    if (e.isRightClick()) delta = -delta;
                    days = Math.max(0, days + delta);
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCycle());
                    decorate((Player) e.getWhoClicked());
                }));

        // Column 4: Weeks (Black)
        final int curWeeks = weeks;
        addButton(SLOT_WEEKS, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BLACK_WOOL, "&8&l" + curWeeks + " &8Weeks"))
                .consumer(e -> {
                    int delta = e.isShiftClick() ? 10 : 1;
                    if (e.isRightClick()) delta = -delta;
                    weeks = Math.max(0, weeks + delta);
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCycle());
                    decorate((Player) e.getWhoClicked());
                }));

        // Controls info
        addButton(SLOT_CONTROLS, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.PAPER, "&f&lControls",
                        "&fLeft Click: &7+1", "&fShift + Left: &7+10",
                        "&fRight Click: &7-1", "&fShift + Right: &7-10",
                        "&7", "&7Cannot go below 0.", "&7All zeros = cannot apply."))
                .consumer(e -> {
                }));

        // Back
        addButton(SLOT_BACK, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&7&lBack", "&7Return to user management."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    plugin.getGuiManager().openGUI(parentGUI, clicker);
                }));

        // Apply button
        boolean hasDuration = minutes > 0 || hours > 0 || days > 0 || weeks > 0;
        // Each term is cast to long before multiplying, so large counts don't overflow int
        // arithmetic. Example: 1 week and 2 hours give 604800000 + 7200000 = 612000000 ms.
        long totalMs = (long) weeks * 7 * 24 * 60 * 60 * 1000
                + (long) days * 24 * 60 * 60 * 1000
                + (long) hours * 60 * 60 * 1000
                + (long) minutes * 60 * 1000;
        String totalDisplay = UserManagementGUI.formatDuration(totalMs);

        // When every counter is 0, the slot gets a disabled button that only plays the cancel
        // sound.
        if (hasDuration) {
            addButton(SLOT_APPLY, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.LIME_WOOL, "&a&lApply Timeout",
                            "&7Duration: &f" + totalDisplay, "&7", "&7Click to confirm."))
                    .consumer(e -> {
                        Player clicker = (Player) e.getWhoClicked();
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                        ConfirmGUI confirm = new ConfirmGUI(plugin,
                                "&a&lApply Timeout to " + targetName + "?",
                                "&7Duration: &f" + totalDisplay,
                                () -> {
                                    // The clicker's name is stored as the issuer. The timeout is
                                    // written before the management panel reopens through open(),
                                    // which loads a snapshot showing it, and the message is sent.
                                    plugin.getDatabaseManager().applyTimeout(targetUUID, targetName, clicker.getName(), totalMs);
                                    UserManagementGUI.open(plugin, clicker, targetUUID, targetName, parentGUI.parentGUI);
                                    clicker.sendMessage(FontConverter.apply("&a" + targetName + " has been timed out for &f" + totalDisplay + "&a."));
                                },
                                () -> plugin.getGuiManager().openGUI(this, clicker));
                        // The confirm screen's cancel action reopens this instance, so the chosen
                        // counters survive a cancel.
                        plugin.getGuiManager().openGUI(confirm, clicker);
                    }));
        } else {
            addButton(SLOT_APPLY, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.GRAY_WOOL, "&8&lCannot Apply",
                            "&7Set at least one time value."))
                    .consumer(e -> SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCancel())));
        }

        // Called last, once all buttons for this draw are registered.
        super.decorate(player);
    }
}
