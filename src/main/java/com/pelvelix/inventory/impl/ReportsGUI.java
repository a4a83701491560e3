/*
 * Builds a six-row staff inventory that lists report summaries with filters, sorting and
 * pagination. `open` gets the summary list from the plugin cache or from the database off the main
 * thread, then builds and shows the GUI on the next tick. `decorate` rebuilds every button from
 * `allReports`: the filter row in slots 0–8, one entry per report in slots 9–44, and page
 * navigation in 45–53. Each button's consumer changes the instance fields `sortMode`,
 * `typeFilter`, `reasonFilterIndex` or `page` and then calls `decorate` again, so all view state
 * lives on the instance.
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
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Staff main panel showing all reports with type labels, priority, pagination, a type filter, and filtering.
 */
public class ReportsGUI extends InventoryGUI {

    /**
     * ALL and NEWEST produce the same order (newest timestamp first); PRIORITY also drops every
     * report that is not flagged priority; the slot 0 button cycles ALL, NEWEST, OLDEST, PRIORITY
     * and back to ALL.
     */
    public enum SortMode { ALL, NEWEST, OLDEST, PRIORITY }

    private final ReportSystem plugin;
    private SortMode sortMode      = SortMode.NEWEST;
    /**
     * A value of -1 means no offense filter; otherwise it indexes the configured reasons list, and
     * an index at or past that list's size is treated as no filter both in the label and in
     * `getFilteredReports`.
     */
    private int reasonFilterIndex  = -1;
    private String typeFilter      = "ALL"; // "ALL", "PLAYER", "BUG", "STAFF"
    /**
     * Zero-based page index; `decorate` clamps it into range on every rebuild, so a stale value
     * after filtering never reads past the list.
     */
    private int page               = 0;
    /**
     * Replaced by the constructor and by the Refresh button; all filtering and sorting work on
     * this list without changing it.
     */
    private List<Report> allReports = new ArrayList<>();

    /**
     * Thirty-six entries fill exactly slots 9 through 44, the four middle rows of nine.
     */
    private static final int ENTRIES_PER_PAGE = 36;

    /**
     * The previous, info and next buttons sit in the middle of the bottom row (slots 45–53).
     */
    private static final int SLOT_PREV      = 48;
    private static final int SLOT_PAGE_INFO = 49;
    private static final int SLOT_NEXT      = 50;

    /**
     * Private, so instances come only from `open`, which always supplies a report list.
     */
    private ReportsGUI(ReportSystem plugin, List<Report> preloaded) {
        this.plugin = plugin;
        this.allReports = preloaded;
    }

    /**
     * With a cached list, the GUI opens on the next tick using that snapshot, while a separate
     * async task reloads the cache; the open GUI keeps the snapshot, and the reload only affects
     * later opens or refreshes. Without a cache, the player waits for the database read before
     * anything opens.
     */
    public static void open(ReportSystem plugin, Player player) {
        List<Report> snapshot = plugin.getCachedReports();
        if (snapshot != null) {
            plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                ReportsGUI gui = new ReportsGUI(plugin, snapshot);
                SoundUtil.play(player, plugin.getConfigManager().getSoundOpen());
                plugin.getGuiManager().openGUI(gui, player);
            });
            // The fresh list goes only into the plugin cache and is never pushed into the `gui`
            // created above.
            plugin.getFoliaLib().getScheduler().runAsync(t -> {
                List<Report> fresh = plugin.getDatabaseManager().getReportSummaries();
                plugin.setCachedReports(fresh);
            });
        } else {
            plugin.getFoliaLib().getScheduler().runAsync(t -> {
                List<Report> reports = plugin.getDatabaseManager().getReportSummaries();
                plugin.setCachedReports(reports);
                // Construction and opening are handed back through `runNextTick` instead of
                // running inside the async task that did the database read.
                plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                    ReportsGUI gui = new ReportsGUI(plugin, reports);
                    SoundUtil.play(player, plugin.getConfigManager().getSoundOpen());
                    plugin.getGuiManager().openGUI(gui, player);
                });
            });
        }
    }

    @Override
    protected Inventory createInventory() {
        // Fifty-four slots give the six rows whose layout `decorate` assumes (last slot 53).
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lReports"));
    }

    @Override
    public void decorate(Player player) {
        // Both buttons and items are wiped first so entries from a previous page or filter do not
        // linger in slots the new list leaves empty.
        clearButtons();
        getInventory().clear();

        List<Report> filtered = getFilteredReports(player);
        // For example, 37 matching reports give ceil(37/36) = 2 pages; zero reports still give 1
        // page, so the info button reads "Page 1 of 1".
        int totalPages = Math.max(1, (int) Math.ceil(filtered.size() / (double) ENTRIES_PER_PAGE));
        // If a narrower filter shrinks the list, say from page index 1 down to 10 reports and one
        // page, the index falls back to 0; the second check covers a negative index.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;

        buildFilterRow(player);

        // For example, page index 1 with 50 reports gives start 36 and end 50, so 14 entries fill
        // slots 9 through 22.
        int start = page * ENTRIES_PER_PAGE;
        int end = Math.min(start + ENTRIES_PER_PAGE, filtered.size());
        int slotIndex = 9;
        for (int i = start; i < end; i++) {
            Report report = filtered.get(i);
            int slot = slotIndex++;

            // A null type is shown as a player report, matching the same default in
            // `getFilteredReports`.
            String type = report.getReportType() != null ? report.getReportType() : "PLAYER";

            String typeTag;
            String nameColor;
            // High priority overrides the type colour with bold gold, and low priority overrides
            // it with dark gray; only normal reports keep the type colour.
            switch (type) {
                case "BUG":
                    typeTag = "&b[Bug] ";
                    nameColor = report.isPriority() ? "&6&l" : report.isLowPriority() ? "&8" : "&b";
                    break;
                case "STAFF":
                    typeTag = "&c[Staff] ";
                    nameColor = report.isPriority() ? "&6&l" : report.isLowPriority() ? "&8" : "&c";
                    break;
                default:
                    typeTag = "";
                    nameColor = report.isPriority() ? "&6&l" : report.isLowPriority() ? "&8" : "&f";
                    break;
            }

            boolean reportedSuspicious = false;
            // The suspicious check runs only for non-bug reports of normal priority whose reported
            // player is online under that exact name; a match turns the name red and adds a
            // warning line to the lore.
            if (!"BUG".equals(type) && !report.isPriority() && !report.isLowPriority()) {
                Player reportedOnline = Bukkit.getPlayerExact(report.getReportedName());
                if (reportedOnline != null && plugin.getPlayerTracker().isSuspicious(reportedOnline.getUniqueId())) {
                    reportedSuspicious = true;
                    nameColor = "&c";
                }
            }

            // The reason's '&' codes are translated and then stripped, so the title shows plain
            // text; the lore line below keeps the reason's own colours.
            String rawReason = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', report.getReason()));
            // Bug reports leave out the reported name, so the title is the tag, colour and reason
            // only.
            String displayName = typeTag + nameColor +
                    ("BUG".equals(type) ? "" : report.getReportedName() + " ") +
                    "&7| &r" + rawReason;

            String timezone = plugin.getConfigManager().getTimezone();
            List<String> lore = new ArrayList<>();
            lore.add("&7");
            lore.add("&7Reported by: &f" + report.getReporterName());
            lore.add("&7Reason: &r" + report.getReason());
            if (reportedSuspicious) lore.add("&c⚠ Reported player is flagged suspicious.");
            // The Discord contact is appended to the date line only when it is neither null nor
            // empty.
            lore.add("&7Date: &f" + TimeUtil.format(report.getTimestamp(), timezone) +
                     (report.getDiscord() != null && !report.getDiscord().isEmpty() ? "  &b✉ " + report.getDiscord() : ""));
            if (report.isPriority())    lore.add("&6&l⚑ HIGH PRIORITY");
            if (report.isLowPriority()) lore.add("&7▽ LOW PRIORITY");
            if ("STAFF".equals(type))   lore.add("&c⚑ Staff Report");
            if ("BUG".equals(type))     lore.add("&b🔧 Bug Report");
            if (report.isDeleted())     lore.add("&8[Closed: " + TimeUtil.formatDeleteType(report.getDeleteType()) + " by " + report.getDeletedBy() + "]");
            lore.add("&7");
            lore.add("&eClick to view details.");

            // Each button's lambdas capture this iteration's `report`, `type`, `displayName` and
            // `lore`, so later clicks open the right report even after the loop moves on.
            addButton(slot, new InventoryButton()
                    .creator(p -> {
                        if ("BUG".equals(type)) {
                            return ItemBuilder.build(XMaterial.COMPARATOR, displayName, lore);
                        } else {
                            return SkullUtil.buildSkull(report.getReportedName(), displayName, lore);
                        }
                    })
                    .consumer(e -> {
                        Player clicker = (Player) e.getWhoClicked();
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                        // The detail GUI is given this instance, with its current filters and
                        // page, alongside the clicked report.
                        ReportDetailGUI detail = new ReportDetailGUI(plugin, report, this);
                        plugin.getGuiManager().openGUI(detail, clicker);
                    }));
        }

        // Empty entry slots are padded with dark filler from the first unused slot through 44; on
        // a full page `slotIndex` is already 45, so this loop does nothing.
        for (int s = slotIndex; s <= 44; s++)
            addButton(s, new InventoryButton().creator(p -> ItemBuilder.fillerDark()).consumer(e -> {}));

        // The whole bottom row gets plain filler first, and the navigation buttons below are added
        // afterward at slots 48–50 of the same row.
        for (int s = 45; s <= 53; s++)
            addButton(s, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));

        // `page` is a mutable field, so the lambdas capture copies that hold the page number and
        // count at build time.
        final int finalPage = page, finalSize = filtered.size();

        // The previous button's lore gives the 1-based number of the target page; on page index 2
        // it reads "Page 2 of N", because `finalPage` is already one less than the current 1-based
        // page.
        if (page > 0) {
            addButton(SLOT_PREV, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&ePrevious Page",
                            "&7Page " + finalPage + " of " + totalPages))
                    .consumer(e -> { SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundButtonClick()); page--; decorate((Player) e.getWhoClicked()); }));
        }

        addButton(SLOT_PAGE_INFO, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BOOK, "&fPage &e" + (finalPage + 1) + " &fof &e" + totalPages, "&7Total reports: &f" + finalSize))
                .consumer(e -> {}));

        // No next button is added on the last page; on page index 0 of 3 its lore reads "Page 2 of
        // 3" (`finalPage` + 2).
        if (page < totalPages - 1) {
            addButton(SLOT_NEXT, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&eNext Page",
                            "&7Page " + (finalPage + 2) + " of " + totalPages))
                    .consumer(e -> { SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundButtonClick()); page++; decorate((Player) e.getWhoClicked()); }));
        }

        // Called only after every slot above has a button registered for this rebuild.
        super.decorate(player);
    }

    /**
     * Build the filter row: sort, search, type filter, offense filter, user management and refresh.
     */
    private void buildFilterRow(Player player) {
        // Read once per rebuild; the offense consumer below cycles over this same list, not any
        // later config change.
        List<String> reasons = plugin.getConfigManager().getReasons();

        // Slot 0: Sort toggle
        XMaterial sortMat; String sortLabel;
        // ALL falls to the default branch, giving the compass label.
        switch (sortMode) {
            case NEWEST:   sortMat = XMaterial.CLOCK;       sortLabel = "&b&lSort: Newest First"; break;
            case OLDEST:   sortMat = XMaterial.CLOCK;       sortLabel = "&9&lSort: Oldest First"; break;
            case PRIORITY: sortMat = XMaterial.GOLD_NUGGET; sortLabel = "&6&lSort: Priority Only"; break;
            default:       sortMat = XMaterial.COMPASS;     sortLabel = "&f&lSort: All Reports";  break;
        }
        addButton(0, new InventoryButton()
                .creator(p -> ItemBuilder.build(sortMat, sortLabel,
                        "&7Click to cycle sort order.", "&7Current: &e" + sortMode.name().replace('_', ' ')))
                .consumer(e -> {
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCycle());
                    // Any sort change resets to the first page, because the old page index may not
                    // fit the new list.
                    switch (sortMode) {
                        case ALL:      sortMode = SortMode.NEWEST;   break;
                        case NEWEST:   sortMode = SortMode.OLDEST;   break;
                        case OLDEST:   sortMode = SortMode.PRIORITY; break;
                        default:       sortMode = SortMode.ALL;      break;
                    }
                    page = 0;
                    decorate((Player) e.getWhoClicked());
                }));

        // Slot 1: Divider
        addButton(1, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));

        // Slot 2: Search by player
        addButton(2, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.COMPASS, "&f&lSearch Player",
                        "&7Look up reports for a player."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    clicker.closeInventory();
                    // Any pending chat prompt for this player is cancelled before a new one is
                    // registered, so only the username lookup receives the next input.
                    plugin.getChatInputManager().cancel(clicker.getUniqueId());
                    clicker.sendMessage(FontConverter.apply("&eType a username to look someone up:"));
                    plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), input -> {
                        String name = input.trim();
                        // The typed name is trimmed, and this GUI is passed along with it to the
                        // player reports view.
                        PlayerReportsGUI.open(plugin, clicker, name, this);
                    });
                }));

        // Slot 3: Report type filter
        XMaterial typeMat; String typeLabel;
        switch (typeFilter) {
            case "PLAYER": typeMat = XMaterial.NAME_TAG;    typeLabel = "&f&lType: Player Reports"; break;
            case "BUG":    typeMat = XMaterial.COMPARATOR;  typeLabel = "&b&lType: Bug Reports";    break;
            case "STAFF":  typeMat = XMaterial.IRON_SWORD;  typeLabel = "&c&lType: Staff Reports";  break;
            default:       typeMat = XMaterial.BOOK;         typeLabel = "&7&lType: All Reports";   break;
        }
        addButton(3, new InventoryButton()
                .creator(p -> ItemBuilder.build(typeMat, typeLabel,
                        "&7Click to cycle report type filter.",
                        "&7Current: &e" + typeFilter))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundCycle());
                    switch (typeFilter) {
                        case "ALL":    typeFilter = "PLAYER"; break;
                        case "PLAYER": typeFilter = "BUG";    break;
                        // STAFF is reachable in the cycle only for viewers with the staff-reports
                        // permission; others go from BUG back to ALL.
                        case "BUG":    typeFilter = clicker.hasPermission("reportsystem.moderate.staffreports") ? "STAFF" : "ALL"; break;
                        default:       typeFilter = "ALL";    break;
                    }
                    page = 0;
                    decorate(clicker);
                }));

        // Slot 4: Reason filter
        boolean offenseActive = reasonFilterIndex >= 0;
        // The index is range-checked here too, so an out-of-range value shows "All" and never
        // calls `get` past the end.
        String offenseLabel = offenseActive && reasonFilterIndex < reasons.size()
                ? "&a&lBy Offense: &r" + reasons.get(reasonFilterIndex) : "&7&lBy Offense: &7All";
        addButton(4, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        offenseActive ? XMaterial.LIME_DYE : XMaterial.GRAY_DYE,
                        offenseLabel, "&7Click to cycle offense filter.",
                        offenseActive ? "&a&l✔ Filtering" : "&7No offense filter"))
                .consumer(e -> {
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCycle());
                    // Cycles through 0..n-1 and wraps, for example -1, 0, 1, 2, 0 with three
                    // reasons; it never returns to -1, which only slot 5 does. With no reasons the
                    // index stays unchanged.
                    if (!reasons.isEmpty()) reasonFilterIndex = (reasonFilterIndex + 1) % reasons.size();
                    page = 0;
                    decorate((Player) e.getWhoClicked());
                }));

        // Slot 5: Clear offense filter
        addButton(5, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        offenseActive ? XMaterial.RED_DYE : XMaterial.GRAY_DYE,
                        offenseActive ? "&c&lClear Offense Filter" : "&8No Filter Active",
                        "&7Click to show all offenses."))
                .consumer(e -> {
                    // Clicking while no filter is active does nothing, with no sound and no
                    // rebuild.
                    if (reasonFilterIndex >= 0) {
                        SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCycle());
                        reasonFilterIndex = -1;
                        page = 0;
                        decorate((Player) e.getWhoClicked());
                    }
                }));

        addButton(6, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.NETHER_STAR, "&d&lAdvanced &8(User Management)",
                        "&7Search a player to manage timeouts,",
                        "&7blocks, and punishment history."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    // The permission is checked before the inventory closes, so a refused player
                    // stays in the panel and only gets the message.
                    if (!clicker.hasPermission("reportsystem.advanced")) {
                        clicker.sendMessage(FontConverter.apply("&cYou do not have permission for advanced management."));
                        return;
                    }
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    clicker.closeInventory();
                    plugin.getChatInputManager().cancel(clicker.getUniqueId());
                    clicker.sendMessage(FontConverter.apply("&dEnter username for user management:"));
                    plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), input -> {
                        String name = input.trim();
                        plugin.getFoliaLib().getScheduler().runAsync(t -> {
                            // The UUID comes from the plugin database first and falls back to
                            // Bukkit's offline-player lookup; the display name uses the database's
                            // stored spelling when one exists.
                            UUID uuid = plugin.getDatabaseManager().getPlayerUUIDByName(name);
                            if (uuid == null) uuid = Bukkit.getOfflinePlayer(name).getUniqueId();
                            String correctName = plugin.getDatabaseManager().getCorrectPlayerName(name);
                            String finalName = correctName != null ? correctName : name;
                            UUID finalUuid = uuid;
                            // The management GUI opens on the next tick, after the async database
                            // lookups finish.
                            plugin.getFoliaLib().getScheduler().runNextTick(t2 ->
                                UserManagementGUI.open(plugin, clicker, finalUuid, finalName, this));
                        });
                    });
                }));

        // Slot 7: Divider
        addButton(7, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));

        // Slot 8: Refresh
        addButton(8, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.LIME_DYE, "&a&lRefresh", "&7Reload reports from the database."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // The reload replaces both the plugin cache and this GUI's list, then resets
                    // to page 0 and rebuilds on the next tick.
                    plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        List<Report> fresh = plugin.getDatabaseManager().getReportSummaries();
                        plugin.setCachedReports(fresh);
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                            allReports = fresh; page = 0; decorate(clicker);
                        });
                    });
                }));
    }

    private List<Report> getFilteredReports(Player viewer) {
        List<String> reasons = plugin.getConfigManager().getReasons();
        // Without this permission, STAFF reports are hidden under every type filter, including
        // ALL.
        boolean canSeeStaff = viewer.hasPermission("reportsystem.moderate.staffreports");
        String tf = typeFilter;
        // The offense filter compares the report's stored reason to the configured reason by exact
        // string equality; an out-of-range index means no offense filter.
        String target = (reasonFilterIndex >= 0 && reasonFilterIndex < reasons.size())
                ? reasons.get(reasonFilterIndex) : null;

        // Apply all filters first, then sort
        Stream<Report> stream = allReports.stream()
                .filter(r -> (!("STAFF".equals(r.getReportType())) || canSeeStaff)
                          && ("ALL".equals(tf) || tf.equals(r.getReportType() != null ? r.getReportType() : "PLAYER"))
                          && (target == null || target.equals(r.getReason())));

        switch (sortMode) {
            case OLDEST:
                // Ascending timestamps, so the oldest report comes first.
                return stream.sorted(Comparator.comparingLong(Report::getTimestamp)).collect(Collectors.toList());
            case PRIORITY:
                // Non-priority reports are dropped here, after the type and offense filters, and
                // the rest are ordered newest first.
                return stream.filter(Report::isPriority)
                             .sorted(Comparator.comparingLong(Report::getTimestamp).reversed())
                             .collect(Collectors.toList());
            default: // NEWEST and ALL
                return stream.sorted(Comparator.comparingLong(Report::getTimestamp).reversed())
                             .collect(Collectors.toList());
        }
    }
}
