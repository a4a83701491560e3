/*
 * Shows one target player's punishment records in a 54-slot menu, 36 per page in slots 9 to 44.
 * The top row holds a back button and a summary, and the bottom row holds the paging controls. The
 * static open method fetches the history once, off the main thread, then builds and opens the menu
 * on the next tick; because the constructor is private, open is the only way to get one. Each
 * decorate call rebuilds every button from that cached list, so paging never queries the database
 * again. Each record is shown as active or finished based on its active flag and, for timeouts,
 * its end time.
 */
package com.pelvelix.inventory.impl;

import com.pelvelix.ReportSystem;
import com.pelvelix.data.ReportPunishment;
import com.pelvelix.inventory.InventoryButton;
import com.pelvelix.inventory.InventoryGUI;
import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;
import com.pelvelix.util.FontConverter;
import com.pelvelix.util.ItemBuilder;
import com.pelvelix.util.SoundUtil;
import com.pelvelix.util.TimeUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * GUI showing a player's full punishment history with 36 entries per page.
 */
public class PunishmentHistoryGUI extends InventoryGUI {

    private final ReportSystem plugin;
    private final UUID targetUuid;
    private final String targetName;
    private final InventoryGUI parentGUI;
    /**
     * Fetched once in open and reused by every redraw.
     */
    private final List<ReportPunishment> cachedHistory;
    /**
     * Zero-based; clamped into range at the start of each decorate.
     */
    private int page = 0;

    private static final int ENTRIES_PER_PAGE = 36;
    private static final int SLOT_PREV = 48;
    private static final int SLOT_PAGE_INFO = 49;
    private static final int SLOT_NEXT = 50;

    private PunishmentHistoryGUI(ReportSystem plugin, UUID targetUuid, String targetName,
                                  InventoryGUI parentGUI, List<ReportPunishment> history) {
        this.plugin = plugin;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.parentGUI = parentGUI;
        this.cachedHistory = history;
    }

    public static void open(ReportSystem plugin, Player player, UUID targetUuid, String targetName,
                            InventoryGUI parent) {
        // The database read runs async; building and opening the menu go back onto the next tick.
        plugin.getFoliaLib().getScheduler().runAsync(task -> {
            List<ReportPunishment> history = plugin.getDatabaseManager().getPunishmentHistory(targetUuid);
            plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                PunishmentHistoryGUI gui = new PunishmentHistoryGUI(plugin, targetUuid, targetName, parent, history);
                plugin.getGuiManager().openGUI(gui, player);
            });
        });
    }

    @Override
    protected Inventory createInventory() {
        return Bukkit.createInventory(null, 54, FontConverter.apply("&6&lPunishments: &f" + targetName));
    }

    @Override
    public void decorate(Player player) {
        clearButtons();
        getInventory().clear();

        List<ReportPunishment> all = cachedHistory;

        // Example: 40 records give ceil(40 / 36.0) = 2 pages; an empty history still gives 1 page.
        int totalPages = Math.max(1, (int) Math.ceil(all.size() / (double) ENTRIES_PER_PAGE));
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;

        // Configured timezone used to format each applied-at time.
        String tz = plugin.getConfigManager().getTimezone();

        // --- Row 0 ---
        for (int s = 0; s < 9; s++) {
            addButton(s, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));
        }
        // Slot 0 of the filled top row holds the back arrow to the parent menu.
        addButton(0, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&7&lBack", "&7Return to previous screen."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    plugin.getGuiManager().openGUI(parentGUI, clicker);
                }));
        addButton(4, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BOOK,
                        "&6Punishment History: &f" + targetName,
                        "&7Total entries: &f" + all.size()))
                .consumer(e -> {}));

        // --- Content rows 1-4 ---
        int start = page * ENTRIES_PER_PAGE;
        // On page index 1 with 40 records, start is 36 and end is 40, so four items fill slots 9
        // to 12.
        int end = Math.min(start + ENTRIES_PER_PAGE, all.size());

        int slotIndex = 9;
        for (int i = start; i < end; i++) {
            ReportPunishment p = all.get(i);
            int slot = slotIndex++;

            // Only the exact type string timeout counts as a timeout; every other type is shown as
            // a block.
            boolean isTimeout = "timeout".equals(p.getType());
            // A record is finished when inactive or, for a timeout, once its end time has passed,
            // e.g. applied at 1000 ms with 500 ms duration is expired from 1500 ms on.
            boolean isExpiredOrInactive = !p.isActive() ||
                    (isTimeout && (p.getAppliedAt() + p.getDurationMs()) <= System.currentTimeMillis());

            String title;
            if (isTimeout) {
                title = isExpiredOrInactive ? "&8Timeout &7(Expired)" : "&6&l⏱ Timeout &7(Active)";
            } else {
                title = isExpiredOrInactive ? "&8Block &7(Removed)" : "&c&l⛔ Block &7(Active)";
            }

            String[] lore;
            if (isTimeout) {
                // Only displayed while active, when the end time is still ahead, so the value
                // shown is positive.
                long remaining = p.getAppliedAt() + p.getDurationMs() - System.currentTimeMillis();
                lore = new String[]{
                    "&7",
                    "&7Applied by: &f" + p.getAppliedBy(),
                    "&7Applied at: &f" + TimeUtil.format(p.getAppliedAt(), tz),
                    "&7Duration: &f" + UserManagementGUI.formatDuration(p.getDurationMs()),
                    isExpiredOrInactive ? "&8Status: Expired" :
                    "&aStatus: Active (" + UserManagementGUI.formatDuration(remaining) + " left)"
                };
            } else {
                lore = new String[]{
                    "&7",
                    "&7Applied by: &f" + p.getAppliedBy(),
                    "&7Applied at: &f" + TimeUtil.format(p.getAppliedAt(), tz),
                    isExpiredOrInactive ? "&8Status: Removed" : "&cStatus: Active"
                };
            }

            // Clock or red concrete marks active records; grey dye or grey concrete marks finished
            // ones.
            XMaterial mat = isTimeout ? (isExpiredOrInactive ? XMaterial.GRAY_DYE : XMaterial.CLOCK)
                                      : (isExpiredOrInactive ? XMaterial.GRAY_CONCRETE : XMaterial.RED_CONCRETE);
            addButton(slot, new InventoryButton()
                    .creator(p2 -> ItemBuilder.build(mat, title, lore))
                    .consumer(e -> {}));
        }

        // Content slots after the last entry, up to 44, get the dark filler, e.g. four entries
        // leave slots 13 to 44 dark.
        for (int s = slotIndex; s <= 44; s++) {
            addButton(s, new InventoryButton().creator(p -> ItemBuilder.fillerDark()).consumer(e -> {}));
        }

        // --- Row 5 ---
        for (int s = 45; s <= 53; s++) {
            addButton(s, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));
        }

        int finalPage = page;
        // Previous and next are added only when such a page exists, so their click handlers need
        // no bounds check; otherwise the plain filler stays.
        if (page > 0) {
            addButton(SLOT_PREV, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.ARROW,
                            "&ePrevious Page",
                            "&7Page " + finalPage + " of " + totalPages))
                    .consumer(e -> {
                        SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundButtonClick());
                        page--;
                        decorate((Player) e.getWhoClicked());
                    }));
        }
        // Shows the 1-based page number, finalPage + 1, with the total record count.
        addButton(SLOT_PAGE_INFO, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BOOK,
                        "&fPage &e" + (finalPage + 1) + " &fof &e" + totalPages,
                        "&7Total: &f" + all.size()))
                .consumer(e -> {}));
        if (page < totalPages - 1) {
            addButton(SLOT_NEXT, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.ARROW,
                            "&eNext Page",
                            "&7Page " + (finalPage + 2) + " of " + totalPages))
                    .consumer(e -> {
                        SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundButtonClick());
                        page++;
                        decorate((Player) e.getWhoClicked());
                    }));
        }

        super.decorate(player);
    }
}
