/*
 * Builds a six-row staff panel about one target player, showing their active timeout, report
 * block, punishment count and report count, with buttons that lead into related panels. The static
 * open method runs every database lookup off the server thread, then on the next tick builds the
 * panel from that snapshot and hands it to the GUI manager; decorate lays out the buttons from the
 * snapshot. Block clicks read the block state from the database again before showing a
 * confirmation. After a confirmed block change, or a cancel, the panel is rebuilt through open so
 * its snapshot is fresh. Child panels get this panel as their parent, and Back reopens the stored
 * parent.
 */
package com.pelvelix.inventory.impl;

import com.pelvelix.ReportSystem;
import com.pelvelix.data.ReportPunishment;
import com.pelvelix.data.SuspiciousPlayer;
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
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Each instance holds a fixed snapshot of the target's state taken when open ran; every field is
 * final, so showing newer data means building a new instance through open.
 */
public class UserManagementGUI extends InventoryGUI {

    private final ReportSystem plugin;
    private final UUID targetUUID;
    private final String targetName;
    // Package-private so TimeoutGUI can reopen this panel through open() with the same parent.
    final InventoryGUI parentGUI;
    /**
     * Null means no active timeout was found; decorate checks for null to choose between the two
     * timeout layouts and icons.
     */
    private final ReportPunishment activeTimeout;
    /**
     * Loaded by a separate query from blockRecord; the detailed block lore needs this true and the
     * record non-null, while the icon and title depend on this flag alone.
     */
    private final boolean isBlocked;
    private final ReportPunishment blockRecord;
    /**
     * Shown as a number on the punishment history button only.
     */
    private final int histCount;
    private final int reportCount;
    /**
     * Only looked up when the tracker reports the player as suspicious at open time; otherwise it
     * stays false.
     */
    private final boolean dbDismissed;

    /**
     * Slots in a nine-wide, 54-slot grid, counting from zero: 13 is the centre of row 1, 19 to 25
     * are columns 1, 3, 5 and 7 of row 2, 31 is the centre of row 3, and 45 is the first slot of
     * the bottom row.
     */
    private static final int SLOT_HEAD          = 13;
    private static final int SLOT_SUSPICIOUS    = 31;
    private static final int SLOT_TIMEOUT       = 19;
    private static final int SLOT_BLOCK         = 21;
    private static final int SLOT_PUNISHMENTS   = 23;
    private static final int SLOT_HISTORY       = 25;
    private static final int SLOT_BACK          = 45;

    /**
     * Private so that instances only come from open, which fills every argument from the database
     * and tracker.
     */
    private UserManagementGUI(ReportSystem plugin, UUID targetUUID, String targetName,
                               InventoryGUI parentGUI, ReportPunishment activeTimeout,
                               boolean isBlocked, ReportPunishment blockRecord,
                               int histCount, int reportCount, boolean dbDismissed) {
        this.plugin        = plugin;
        this.targetUUID    = targetUUID;
        this.targetName    = targetName;
        this.parentGUI     = parentGUI;
        this.activeTimeout = activeTimeout;
        this.isBlocked     = isBlocked;
        this.blockRecord   = blockRecord;
        this.histCount     = histCount;
        this.reportCount   = reportCount;
        this.dbDismissed   = dbDismissed;
    }

    /**
     * Returns at once; the panel appears for the player a tick after the async lookups finish.
     */
    public static void open(ReportSystem plugin, Player player,
                            UUID targetUUID, String targetName,
                            InventoryGUI parent) {
        // All reads happen in this async task so database work does not run on the server thread.
        plugin.getFoliaLib().getScheduler().runAsync(t -> {
            ReportPunishment timeout  = plugin.getDatabaseManager().getActiveTimeout(targetUUID);
            boolean blocked           = plugin.getDatabaseManager().isReportBlocked(targetUUID);
            ReportPunishment blockRec = plugin.getDatabaseManager().getBlockRecord(targetUUID);
            int hist                  = plugin.getDatabaseManager().countPunishments(targetUUID);
            // Reports are counted by name, unlike the other lookups, which are keyed by UUID.
            int reports               = plugin.getDatabaseManager().countAllReportsByPlayer(targetName);
            boolean isSusp            = plugin.getPlayerTracker().isSuspicious(targetUUID);
            // The && short-circuits, so the dismissal query is skipped when the player is not
            // suspicious and dismissed is false.
            boolean dismissed         = isSusp && plugin.getDatabaseManager().isSuspiciousDismissed(targetUUID);
            // Building and opening the inventory moves back to the scheduler's next tick, because
            // Bukkit inventory work belongs on the server thread.
            plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                UserManagementGUI gui = new UserManagementGUI(
                        plugin, targetUUID, targetName, parent,
                        timeout, blocked, blockRec, hist, reports, dismissed);
                plugin.getGuiManager().openGUI(gui, player);
            });
        });
    }

    @Override
    protected Inventory createInventory() {
        // 54 slots give six rows; the title shows the target name.
        return Bukkit.createInventory(null, 54,
                FontConverter.apply("&8&lUser Management: &d" + targetName));
    }

    @Override
    public void decorate(Player player) {
        // Both the registered buttons and the items are cleared so a redraw starts from an empty
        // grid.
        clearButtons();
        getInventory().clear();

        // Every slot first gets a filler item whose click does nothing; the real buttons below are
        // added to their own slots afterwards.
        for (int s = 0; s < 54; s++)
            addButton(s, new InventoryButton()
                    .creator(p -> ItemBuilder.filler())
                    .consumer(e -> {}));

        // The timezone is passed to TimeUtil.format for the applied-at times in the timeout and
        // block lore.
        String tz = plugin.getConfigManager().getTimezone();

        // ── Player head ───────────────────────────────────────────────────────
        boolean isSusp = plugin.getPlayerTracker().isSuspicious(targetUUID);
        List<String> headLore = new ArrayList<>();
        headLore.add("&7UUID: &f" + targetUUID);
        headLore.add("&7");
        if (isSusp) headLore.add("&e This player is flagged as suspicious.");
        headLore.add("&7User Management Panel");
        // A suspicious target's name is shown in yellow followed by a space, and any other name in
        // bold light purple.
        addButton(SLOT_HEAD, new InventoryButton()
                .creator(p -> SkullUtil.buildSkull(
                        targetName,
                        (isSusp ? "&e" : "&d&l") + targetName + (isSusp ? " &e" : ""),
                        headLore))
                .consumer(e -> {}));
        // ── Suspicious flags ──────────────────────────────────────────────────
        boolean isFastRejoin       = plugin.getPlayerTracker().isFastRejoin(targetUUID);
        boolean isFrequentReporter = plugin.getPlayerTracker().isFrequentReporter(targetUUID);

        // When the player is not suspicious, slot 31 keeps its filler item.
        if (isSusp) {
            List<String> suspLore = new ArrayList<>();
            suspLore.add("&7");
            if (isFastRejoin)       suspLore.add("  &7| &eFast Rejoin detected");
            if (isFrequentReporter) suspLore.add("  &7| &eFrequent reports in short time");
            suspLore.add("&7");
            if (dbDismissed) {
                suspLore.add("&7This player has been dismissed in &f/suspicious&7.");
            } else {
                suspLore.add("&eVisible in /suspicious.");
            }
            suspLore.add("&7");
            suspLore.add("&eClick to open suspicious detail.");

            addButton(SLOT_SUSPICIOUS, new InventoryButton()
                    .creator(p -> ItemBuilder.build(
                            XMaterial.PAPER,
                            "&e&l Suspicious Flags",
                            suspLore))
                    .consumer(e -> {
                        // The cast assumes that only players click in this inventory.
                        Player clicker = (Player) e.getWhoClicked();
                        if (!clicker.hasPermission("reportsystem.suspicious")) {
                            clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                    "&cYou do not have permission to view suspicious details."));
                            return;
                        }
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                        // The suspicious list is built off the server thread, then searched one by
                        // one for the target's UUID.
                        plugin.getFoliaLib().getScheduler().runAsync(t -> {
                            List<SuspiciousPlayer> suspects = SuspiciousGUI.buildList(plugin);
                            SuspiciousPlayer found = null;
                            for (SuspiciousPlayer sp : suspects) {
                                if (sp.getPlayerUUID().equals(targetUUID)) { found = sp; break; }
                            }
                            if (found == null) {
                                // Player is not in the built list —
                                // build a minimal entry so the detail GUI can still open.
                                List<String> reasons = new ArrayList<>();
                                if (isFastRejoin)         reasons.add("Fast Rejoin detected");
                                if (isFrequentReporter)   reasons.add("Frequent Reports in short time");
                                // The fallback carries the tracker reasons, an empty list and two
                                // false flags in the constructor's last three arguments.
                                found = new SuspiciousPlayer(
                                        targetName, targetUUID, reasons,
                                        new ArrayList<>(), false, false);
                            }
                            // The copy is needed because found is reassigned above and lambdas may
                            // capture only effectively final locals.
                            final SuspiciousPlayer finalFound = found;
                            plugin.getFoliaLib().getScheduler().runNextTick(t2 ->
                                    SuspiciousDetailGUI.open(plugin, clicker, finalFound, this));
                        });
                    }));
        }

        // ── Timeout ───────────────────────────────────────────────────────────
        List<String> timeoutLore = new ArrayList<>();
        if (activeTimeout != null) {
            // The remaining time is computed once at draw time. For example, applied at 1,000,000
            // ms with a duration of 600,000 ms, drawn at 1,300,000 ms, gives 300,000 ms.
            long remaining = activeTimeout.getAppliedAt() + activeTimeout.getDurationMs()
                           - System.currentTimeMillis();
            timeoutLore.add("&e&lActive Timeout");
            timeoutLore.add("&7Applied by: &f" + activeTimeout.getAppliedBy());
            timeoutLore.add("&7Applied at: &f" + TimeUtil.format(activeTimeout.getAppliedAt(), tz));
            timeoutLore.add("&7Duration: &f" + formatDuration(activeTimeout.getDurationMs()));
            timeoutLore.add("&7Remaining: &c" + formatDuration(remaining));
            timeoutLore.add("&7");
            timeoutLore.add("&eLeft-click to add/override timeout.");
        } else {
            timeoutLore.add("&7No active timeout.");
            timeoutLore.add("&7");
            timeoutLore.add("&eLeft-click to add a timeout.");
        }
        // A clock icon with an active title marks a running timeout; otherwise a gray dye with a
        // plain title is shown.
        addButton(SLOT_TIMEOUT, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        activeTimeout != null ? XMaterial.CLOCK : XMaterial.GRAY_DYE,
                        activeTimeout != null ? "&e&l Timeout &7(Active)" : "&7Timeout",
                        timeoutLore))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    // The permission is checked before the exemption. The exemption can only be
                    // checked for an online target, because Bukkit.getPlayer returns null for a
                    // player who is offline.
                    if (!clicker.hasPermission("reportsystem.advanced.timeout")) {
                        clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                "&cYou do not have permission to do that.")); return;
                    }
                    Player targetOnline = Bukkit.getPlayer(targetUUID);
                    if (targetOnline != null && targetOnline.hasPermission("reportsystem.punishment.exempt")) {
                        clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                "&cThat player is exempt from report punishments.")); return;
                    }
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // TimeoutGUI opens straight away with this panel as parent; no database read
                    // happens first.
                    plugin.getGuiManager().openGUI(
                            new TimeoutGUI(plugin, targetUUID, targetName, this), clicker);
                }));

        // ── Block ─────────────────────────────────────────────────────────────
        List<String> blockLore = new ArrayList<>();
        // The fuller lore with the applier and time appears only when both the flag and the record
        // are present; otherwise the generic description is shown.
        if (isBlocked && blockRecord != null) {
            blockLore.add("&c&lCurrently Blocked");
            blockLore.add("&7Applied by: &f" + blockRecord.getAppliedBy());
            blockLore.add("&7Applied at: &f" + TimeUtil.format(blockRecord.getAppliedAt(), tz));
            blockLore.add("&7");
            blockLore.add("&eLeft-click to apply new block.");
            blockLore.add("&cRight-click to remove block.");
        } else {
            blockLore.add("&7Blocks this player from using &f/report &7permanently.");
            blockLore.add("&7");
            blockLore.add("&eLeft-click to block.");
            blockLore.add("&cRight-click to remove block.");
        }
        addButton(SLOT_BLOCK, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        isBlocked ? XMaterial.BARRIER : XMaterial.GRAY_DYE,
                        isBlocked ? "&c&l Blocked" : "&7Block from Reporting",
                        blockLore))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    if (!clicker.hasPermission("reportsystem.advanced.block")) {
                        clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                "&cYou do not have permission to do that.")); return;
                    }
                    Player onlineBlock = Bukkit.getPlayer(targetUUID);
                    if (onlineBlock != null && onlineBlock.hasPermission("reportsystem.punishment.exempt")) {
                        clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                "&cThat player is exempt from report punishments.")); return;
                    }
                    // The click type is read here so the async and next-tick tasks use a plain
                    // boolean instead of the event.
                    boolean rightClick = e.isRightClick();
                    // Read live block state from DB — don't trust the snapshot
                    plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        boolean currentlyBlocked = plugin.getDatabaseManager().isReportBlocked(targetUUID);
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                            // A right click removes a block and a left click applies one; each
                            // path stops with a message when the live state already matches.
                            if (rightClick) {
                                // Remove block
                                if (!currentlyBlocked) {
                                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundCancel());
                                    clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                            "&c" + targetName + " is not currently blocked."));
                                    return;
                                }
                                SoundUtil.play(clicker, plugin.getConfigManager().getSoundDelete());
                                // The arguments are a title, a description, an action for confirm
                                // and an action for cancel. Confirm writes to the database off the
                                // thread and then rebuilds this panel through open, so the new
                                // block state is shown. Cancel rebuilds it too.
                                ConfirmGUI confirm = new ConfirmGUI(plugin,
                                        "&c&lRemove Block for " + targetName + "?",
                                        "&7This will allow them to use /report again.",
                                        () -> plugin.getFoliaLib().getScheduler().runAsync(ta -> {
                                            plugin.getDatabaseManager().removeBlock(targetUUID);
                                            plugin.getFoliaLib().getScheduler().runNextTick(ta2 -> {
                                                // Reopening through open instead of reusing this
                                                // instance reloads every field from the database.
                                                open(plugin, clicker, targetUUID, targetName, parentGUI);
                                                clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                                        "&aBlock removed from &f" + targetName + "&a."));
                                            });
                                        }),
                                        () -> open(plugin, clicker, targetUUID, targetName, parentGUI));
                                plugin.getGuiManager().openGUI(confirm, clicker);
                            } else {
                                // Apply block
                                if (currentlyBlocked) {
                                    clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                            "&e" + targetName + " is already blocked. Right-click to remove."));
                                    return;
                                }
                                SoundUtil.play(clicker, plugin.getConfigManager().getSoundDelete());
                                ConfirmGUI confirm = new ConfirmGUI(plugin,
                                        "&c&lBlock " + targetName + " from /report?",
                                        "&7This is permanent until manually removed.",
                                        () -> plugin.getFoliaLib().getScheduler().runAsync(ta -> {
                                            // The clicker's name is saved as the one who applied
                                            // the block; this is the name later shown as "Applied
                                            // by".
                                            plugin.getDatabaseManager().applyBlock(targetUUID, targetName, clicker.getName());
                                            plugin.getFoliaLib().getScheduler().runNextTick(ta2 -> {
                                                open(plugin, clicker, targetUUID, targetName, parentGUI);
                                                clicker.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                                        "&c" + targetName + " has been blocked from using /report."));
                                            });
                                        }),
                                        () -> open(plugin, clicker, targetUUID, targetName, parentGUI));
                                plugin.getGuiManager().openGUI(confirm, clicker);
                            }
                        });
                    });
                }));

        // ── Punishment history ────────────────────────────────────────────────
        addButton(SLOT_PUNISHMENTS, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BOOK,
                        "&6&lPunishment History",
                        "&7Total punishments on record: &f" + histCount, "&7",
                        "&eClick to view full history."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    PunishmentHistoryGUI.open(plugin, clicker, targetUUID, targetName, this);
                }));

        // ── Report history ────────────────────────────────────────────────────
        addButton(SLOT_HISTORY, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.CHEST,
                        "&e&lReport History",
                        "&7Reports on record for &f" + targetName + "&7: &f" + reportCount,
                        "&7", "&eClick to view all reports."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    PlayerReportsGUI.open(plugin, clicker, targetName, this);
                }));

        // ── Back ──────────────────────────────────────────────────────────────
        addButton(SLOT_BACK, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&7&lBack",
                        "&7Return to previous screen."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // The stored parent is reopened as it is, without rebuilding its data.
                    plugin.getGuiManager().openGUI(parentGUI, clicker);
                }));

        // Called last so that the base class receives every button added above.
        super.decorate(player);
    }

    /**
     * Shared by the duration and remaining lines of the timeout lore and visible to other classes
     * in this package; it passes the value straight to TimeUtil.formatDuration.
     */
    static String formatDuration(long ms) { return TimeUtil.formatDuration(ms); }
}
