/*
 * Lets a moderator browse, page through and close the reports tied to one player name, either
 * reports filed against them or reports they submitted. open loads the first list off the main
 * thread and builds the GUI on the next tick. asyncRefresh follows the same pattern whenever the
 * view changes or reports are closed, replacing cachedReports and redrawing. decorate is the only
 * renderer: it clamps page, then lays out a header row, up to 36 report heads and a navigation
 * row, capturing snapshots for item text while click handlers read the live page, view mode and
 * bulk-delete fields.
 */
package com.pelvelix.inventory.impl;

import com.pelvelix.ReportSystem;
import com.pelvelix.data.Report;
import com.pelvelix.inventory.InventoryButton;
import com.pelvelix.inventory.InventoryGUI;
import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;
import com.pelvelix.util.FontConverter;
import com.pelvelix.util.ItemBuilder;
import com.pelvelix.util.SkullUtil;
import com.pelvelix.util.SoundUtil;
import com.pelvelix.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class PlayerReportsGUI extends InventoryGUI {

    private final ReportSystem plugin;
    private final String playerName;
    private final InventoryGUI parentGUI;
    /**
     * Picks the query that fills cachedReports: REPORTED_ON uses getReportsByPlayer, REPORTED_BY
     * uses getReportsByReporter.
     */
    public enum ViewMode { REPORTED_ON, REPORTED_BY }
    /**
     * Zero-based page index; decorate clamps it into range on each redraw, so between redraws it
     * may be out of range.
     */
    private int page = 0;
    private ViewMode viewMode = ViewMode.REPORTED_ON;
    /**
     * Off on every new instance; switching it on always passes through a ConfirmGUI, switching it
     * off is immediate.
     */
    private boolean bulkDeleteMode = false;

    /**
     * Holds closed reports as well as active ones; asyncRefresh replaces the whole list rather
     * than editing it, and the constructor overwrites the initial empty list.
     */
    private List<Report> cachedReports = new ArrayList<>();

    /**
     * Matches slots 9 through 44, the four rows between the header row and the navigation row.
     */
    private static final int ENTRIES_PER_PAGE = 36;
    /**
     * Previous, page info and next sit at the centre of the bottom row, slots 45 to 53.
     */
    private static final int SLOT_PREV = 48;
    private static final int SLOT_PAGE_INFO = 49;
    private static final int SLOT_NEXT = 50;

    /**
     * open passes the getReportsByPlayer result, which matches the starting REPORTED_ON mode;
     * decorate draws this list directly, so it must not be null.
     */
    private PlayerReportsGUI(ReportSystem plugin, String playerName, InventoryGUI parentGUI, List<Report> preloaded) {
        this.plugin = plugin;
        this.playerName = playerName;
        this.parentGUI = parentGUI;
        this.cachedReports = preloaded;
    }

    /**
     * The database read runs on an async task, and the GUI is built and opened on the next tick,
     * so the screen appears only after the data is loaded; parent is what the Back button reopens.
     */
    public static void open(ReportSystem plugin, Player player, String playerName, InventoryGUI parent) {
        plugin.getFoliaLib().getScheduler().runAsync(t -> {
            List<Report> reports = plugin.getDatabaseManager().getReportsByPlayer(playerName);
            plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                PlayerReportsGUI gui = new PlayerReportsGUI(plugin, playerName, parent, reports);
                plugin.getGuiManager().openGUI(gui, player);
            });
        });
    }

    // Reloads the reports for the current view mode off the main thread, then redraws.
    private void asyncRefresh(Player player) {
        plugin.getFoliaLib().getScheduler().runAsync(t -> {
            // The query follows viewMode as it stands when the async task runs.
            List<Report> fresh = viewMode == ViewMode.REPORTED_ON
                    ? plugin.getDatabaseManager().getReportsByPlayer(playerName)
                    : plugin.getDatabaseManager().getReportsByReporter(playerName);
            plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                // The new list is swapped in and drawn in the same next-tick task, after the
                // database call has finished.
                cachedReports = fresh;
                decorate(player);
            });
        });
    }

    @Override protected Inventory createInventory() {
        // 54 slots give six rows: header, four rows of reports, navigation.
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lReport Lookup: &f" + playerName));
    }

    @Override
    public void decorate(Player player) {
        clearButtons();
        getInventory().clear();
        List<Report> all = cachedReports;
        // Example: 37 reports give ceil(37/36) = 2 pages; 0 reports give max(1, 0) = 1 page, so
        // page 0 is always valid.
        int totalPages = Math.max(1, (int) Math.ceil((double) all.size() / ENTRIES_PER_PAGE));
        // Covers a shorter list after a mode switch or refresh; with 2 pages, a stored page of 5
        // becomes 1.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;
        // The header row gets filler first; the buttons below then set slots 0 to 4.
        for (int i = 0; i < 9; i++) {
            addButton(i, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));
        }

        addButton(0, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&7&lBack", "&7Return to previous screen."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // Reopens the same parent instance passed to open, without reloading anything
                    // here.
                    plugin.getGuiManager().openGUI(parentGUI, clicker);
                }));
        addButton(1, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        viewMode == ViewMode.REPORTED_ON ? XMaterial.LIME_DYE : XMaterial.BLUE_DYE,
                        viewMode == ViewMode.REPORTED_ON ? "&a&lShowing: Reports On Them" : "&b&lShowing: Reports Made By Them",
                        "&7Click to toggle view."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundCycle());
                    // The other mode uses a different query, so the page resets to the first and
                    // the list is reloaded; the old list stays on screen until the refresh lands.
                    viewMode = viewMode == ViewMode.REPORTED_ON ? ViewMode.REPORTED_BY : ViewMode.REPORTED_ON;
                    page = 0;
                    asyncRefresh(clicker);
                }));
        // Checked against the viewer at render time only to decide whether slots 2 and 3 are
        // drawn.
        boolean hasPerm = player.hasPermission("reportsystem.moderate.close");
        // Snapshot of the mode used for rendering; click handlers read the live field.
        final boolean bulkModeActive = bulkDeleteMode;

        if (hasPerm) addButton(2, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        bulkModeActive ? XMaterial.RED_DYE : XMaterial.GRAY_DYE,
                        bulkModeActive ? "&c&lBulk Delete: ON" : "&7Bulk Delete: OFF",
                        "&7When on, clicking a report closes it immediately.",
                        bulkModeActive ? "&cClick to turn off." : "&7Click to enable."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundCycle());
                    // Reads the live field rather than the render snapshot.
                    if (!bulkDeleteMode) {
                        ConfirmGUI confirm = new ConfirmGUI(plugin,
                                "&c&lEnable Bulk Delete?",
                                "&7Clicking reports will close them immediately.",
                                () -> {
                                    // Both callbacks reopen this same instance, so page, view mode
                                    // and cached list survive the trip through the confirm screen.
                                    bulkDeleteMode = true;
                                    plugin.getGuiManager().openGUI(this, clicker);
                                },
                                () -> plugin.getGuiManager().openGUI(this, clicker));
                        plugin.getGuiManager().openGUI(confirm, clicker);
                    } else {
                        bulkDeleteMode = false;
                        decorate(clicker);
                    }
                }));
        if (hasPerm) {
            // Counts reports not yet closed in the list as last loaded; the label, the zero check
            // and the confirm text all use this render-time value, while the close itself acts on
            // the database.
            long activeCount = all.stream().filter(r -> !r.isDeleted()).count();
            addButton(3, new InventoryButton()
                    .creator(p -> activeCount > 0
                            ? ItemBuilder.build(XMaterial.LAVA_BUCKET,
                            "&c&lDelete All &7(" + activeCount + " active)",
                            "&7Close all active reports in current view.",
                            "&cThis cannot be undone easily.")
                            : ItemBuilder.build(XMaterial.BUCKET, "&8Delete All", "&7No active reports to delete."))
                    .consumer(e -> {
                        Player clicker = (Player) e.getWhoClicked();
                        // With no active reports the click is ignored, without a sound.
                        if (activeCount <= 0) return;
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundDelete());
                        final String confirmTitle = viewMode == ViewMode.REPORTED_ON
                                ? "&c&lClose all reports against &f" + playerName + "&c?"
                                : "&c&lClose all reports by &f" + playerName + "&c?";
                        ConfirmGUI confirm = new ConfirmGUI(plugin,
                                confirmTitle,
                                "&7" + activeCount + " active report(s) will be closed.",
                                () -> plugin.getFoliaLib().getScheduler().runAsync(t -> {
                                    // viewMode is read when the close task runs and chooses
                                    // target-side or reporter-side deletion; the returned count
                                    // comes from the database and can differ from activeCount.
                                    int count = viewMode == ViewMode.REPORTED_ON
                                            ? plugin.getDatabaseManager().deleteAllReportsByTarget(playerName, clicker.getName())
                                            : plugin.getDatabaseManager().deleteAllReportsByReporter(playerName, clicker.getName());
                                    plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                        clicker.sendMessage(FontConverter.apply("&c" + count + " report(s) closed."));
                                        // The confirm screen closed this one, so it is reopened
                                        // before the refresh redraws it.
                                        plugin.getGuiManager().openGUI(this, clicker);
                                        asyncRefresh(clicker);
                                    });
                                }),
                                () -> plugin.getGuiManager().openGUI(this, clicker));
                        plugin.getGuiManager().openGUI(confirm, clicker);
                    }));
        }

        // This count includes closed reports, as does the total on the page info book.
        addButton(4, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.PLAYER_HEAD,
                        "&f" + playerName,
                        viewMode == ViewMode.REPORTED_ON
                                ? "&7Reports filed &cagainst &7this player: &f" + all.size()
                                : "&7Reports &bsubmitted by &7this player: &f" + all.size()))
                .consumer(e -> {}));
        // Example: page 1 with 37 reports gives start 36 and end min(72, 37) = 37, so one head
        // goes in slot 9.
        int start = page * ENTRIES_PER_PAGE;
        int end   = Math.min(start + ENTRIES_PER_PAGE, all.size());
        int slotIndex = 9;
        String timezone = plugin.getConfigManager().getTimezone();
        for (int i = start; i < end; i++) {
            Report r = all.get(i);
            final int slot = slotIndex++;
            // Codes are translated and then stripped so the title shows the reason as plain text
            // after its own colour prefix; the lore line below keeps the reason's colours.
            String rawReason = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', r.getReason()));
            String nameColor;
            // In bulk mode every active report is red; otherwise closed reports are dark grey,
            // then priority is gold bold, then low priority is grey, else white. A report flagged
            // both ways therefore shows as priority.
            if (bulkModeActive && !r.isDeleted()) nameColor = "&c";
            else nameColor = r.isDeleted()      ? "&8"
                    : r.isPriority()     ? "&6&l"
                    : r.isLowPriority()  ? "&8"
                    : "&f";
            String displayName = nameColor + "Report #" + r.getId() + " &7| &eOffense: &r" + rawReason;
            List<String> lore = new ArrayList<>();
            lore.add("&7");
            lore.add("&7Date: &f" + TimeUtil.format(r.getTimestamp(), timezone));
            lore.add("&7Reason: &r" + r.getReason());
            lore.add("&7Reported by: &f" + r.getReporterName());
            if (r.isPriority() && !r.isDeleted())      lore.add("&6&l HIGH PRIORITY");
            if (r.isLowPriority() && !r.isDeleted())   lore.add("&7 LOW PRIORITY");
            if (r.isDeleted()) lore.add("&c&l Closed: &7"
                    + TimeUtil.formatDeleteType(r.getDeleteType())
                    + " &7by &f" + r.getDeletedBy());
            lore.add("&7");
            if (bulkModeActive && !r.isDeleted()) lore.add("&c&l BULK MODE: &7Click to close this report.");
            else lore.add(r.isDeleted() ? "&8Click to view (read-only)." : "&eClick to view details.");

            // Each button captures this render's Report object, so its closed flag is as loaded,
            // not as the database holds it now.
            addButton(slot, new InventoryButton()
                    .creator(p -> SkullUtil.buildSkull(r.getReportedName(), displayName, lore))
                    .consumer(e -> {
                        Player clicker = (Player) e.getWhoClicked();
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                        if (bulkDeleteMode && !r.isDeleted()) {
                            // The permission is checked against the clicker itself, not the
                            // hasPerm value computed at render.
                            if (!clicker.hasPermission("reportsystem.moderate.close")) {
                                clicker.sendMessage(FontConverter.apply("&cYou do not have permission to close reports."));
                                return;
                            }
                            plugin.getFoliaLib().getScheduler().runAsync(t -> {
                                // Soft-deletes with close type "Bulk Delete", then reads the
                                // report back by id so the webhook update sees its closed state;
                                // the update is skipped if the read returns null.
                                plugin.getDatabaseManager().softDeleteReport(
                                        r.getId(), "Bulk Delete", clicker.getName());
                                Report closed = plugin.getDatabaseManager().getReportById(r.getId());
                                if (closed != null) plugin.getDiscordWebhookManager().updateReport(closed);
                                // The message and refresh return through the next tick; the
                                // refresh reloads the list so the closed report redraws grey.
                                plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                    clicker.sendMessage(FontConverter.apply(
                                            "&cReport #" + r.getId() + " closed."));
                                    asyncRefresh(clicker);
                                });
                            });
                        } else {
                            // This instance becomes the detail screen's parent, so going back
                            // returns to the same page and mode.
                            ReportDetailGUI detail = new ReportDetailGUI(plugin, r, this);
                            plugin.getGuiManager().openGUI(detail, clicker);
                        }
                    }));
        }

        // Pads the rest of slots 9–44 with the darker filler; a full page leaves slotIndex at 45,
        // so the loop is skipped.
        for (int i = slotIndex; i <= 44; i++) {
            addButton(i, new InventoryButton().creator(p -> ItemBuilder.fillerDark()).consumer(e -> {}));
        }
        // Navigation row filler is added before the three navigation buttons, which then set slots
        // 48–50.
        for (int i = 45; i <= 53; i++) {
            addButton(i, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));
        }

        // Labels use this captured page; the click handlers below check and change the live field.
        final int finalPage = page;
        // The label gives the target page in one-based numbering: from index 2, shown as page 3,
        // it reads "Page 2".
        addButton(SLOT_PREV, new InventoryButton()
                .creator(p -> finalPage > 0
                        ? ItemBuilder.build(XMaterial.ARROW, "&ePrevious Page",
                        "&7Page " + finalPage + " of " + totalPages)
                        : ItemBuilder.build(XMaterial.GRAY_DYE, "&8Previous Page", "&7Already on first page."))
                .consumer(e -> {
                    // Guards the live page, so clicking the grey button on the first page does
                    // nothing.
                    if (page <= 0) return;
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    page--;
                    decorate(clicker);
                }));

        addButton(SLOT_PAGE_INFO, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BOOK,
                        "&fPage &e" + (finalPage + 1) + " &fof &e" + totalPages,
                        "&7Total reports: &f" + all.size()))
                .consumer(e -> {}));

        // From index 0 the label reads "Page 2", since index + 1 is the current page and index + 2
        // the next.
        addButton(SLOT_NEXT, new InventoryButton()
                .creator(p -> finalPage < totalPages - 1
                        ? ItemBuilder.build(XMaterial.ARROW, "&eNext Page",
                        "&7Page " + (finalPage + 2) + " of " + totalPages)
                        : ItemBuilder.build(XMaterial.GRAY_DYE, "&8Next Page", "&7Already on last page."))
                .consumer(e -> {
                    // Compares against totalPages from this render; a later redraw recomputes it.
                    if (page >= totalPages - 1) return;
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    page++;
                    // Paging redraws from the cached list without querying the database.
                    decorate(clicker);
                }));

        super.decorate(player);
    }
}
