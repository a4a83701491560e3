/*
 * Shows one report in a six-row chest screen where moderators can read its fields, edit notes,
 * change priority and close it. decorate registers a filler in every slot and then puts the
 * report's info and control buttons over it. It hands the finished set to the base class for
 * drawing. Handlers that touch the database do that work in a runAsync task and come back with
 * runNextTick. On that later tick they update the in-memory Report, push the reread row to the
 * webhook manager, and then redraw or navigate. The chosen close reason lives in closeReasonIndex,
 * so it survives redraws of this instance but not a newly built screen.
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
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * A detail screen tied to one Report and to the screen it was opened from, which the Back button
 * and every successful close return to.
 */
public class ReportDetailGUI extends InventoryGUI {

    /**
     * Plugin handle that supplies config, the database, the scheduler, chat input, the GUI manager
     * and the webhook manager used by the handlers.
     */
    private final ReportSystem plugin;
    /**
     * The same Report object is changed in place by the notes and priority handlers, so later
     * redraws and the note book show those changes without reloading it.
     */
    private Report report;
    /**
     * Screen to return to; it is also passed on to any new ReportDetailGUI built after a notes
     * edit, so Back still leads to the same place.
     */
    private final InventoryGUI parentGUI;

    /**
     * Slots count 9 per row in the 54-slot chest, so 20 to 25 fill the third row from its second
     * column and 13 sits in the middle of the second row.
     */
    private static final int SLOT_INFO_REASON = 20;
    private static final int SLOT_INFO_REPORTER = 21;
    private static final int SLOT_INFO_DATE = 22;
    private static final int SLOT_INFO_DISCORD = 23;
    private static final int SLOT_INFO_SERVER = 24;
    private static final int SLOT_INFO_IP = 25;
    /**
     * Row four, under the date and Discord items; used for a bug elaboration or staff details, and
     * otherwise left as filler.
     */
    private static final int SLOT_INFO_ELABORATE = 31;
    private static final int SLOT_INFO_COORDS = 32;
    private static final int SLOT_REPORTED_HEAD = 13;

    /**
     * Middle of the fifth row, directly above the priority control at 49.
     */
    private static final int SLOT_NOTES_EDIT = 40;

    // Controls (bottom row)
    private static final int SLOT_BACK = 45;
    /**
     * Only given a button for non-bug reports whose player has more than one report; otherwise the
     * filler stays.
     */
    private static final int SLOT_ALL_REPORTS = 46; // player history shortcut
    private static final int SLOT_NOTE_BOOK = 47;
    /**
     * The bottom row runs from 45 to 53; slots 48 and 50 get no control and keep the filler.
     */
    private static final int SLOT_PRIORITY = 49;
    private static final int SLOT_CYCLE_REASON = 51;
    /**
     * Slots 51 to 53 are only filled while the report is open.
     */
    private static final int SLOT_CONFIRM_CLOSE = 52;
    private static final int SLOT_DELETE_PUNISHED = 53;

    /**
     * Three parallel arrays read by the same closeReasonIndex. The index wraps with
     * CLOSE_REASONS.length, so the label and description arrays must stay the same length and
     * order. The key itself is what gets stored as the close type, except for "other", which asks
     * for typed text instead.
     */
    private static final String[] CLOSE_REASONS = {
            "no_proof",
            "false_report",
            "other"
    };

    /**
     * Colour-coded labels; the confirm screen strips the codes, so "&c&lNo Proof" is shown as "No
     * Proof".
     */
    private static final String[] CLOSE_REASON_LABELS = {
            "&c&lNo Proof",
            "&e&lFalse Report",
            "&7&lOther (Custom)"
    };

    private static final String[] CLOSE_REASON_DESC = {
            "&7Not enough evidence.",
            "&7Looks like a false report.",
            "&7You'll type a custom reason."
    };

    /**
     * Ranges over 0 to 2 and starts at No Proof. A redraw of this instance keeps it, but a new
     * ReportDetailGUI starts again at 0.
     */
    private int closeReasonIndex = 0;

    /**
     * Stores references only; nothing is built until decorate runs.
     */
    public ReportDetailGUI(ReportSystem plugin, Report report, InventoryGUI parentGUI) {
        this.plugin = plugin;
        this.report = report;
        this.parentGUI = parentGUI;
    }

    /**
     * Six rows of 9 make the 54 slots that the slot constants and the filler loop assume; the
     * holder is null.
     */
    @Override
    protected Inventory createInventory() {
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lReport Details"));
    }

    /**
     * Rebuilds the whole screen from the current Report; the priority and close-reason handlers
     * call it again on this same instance to refresh.
     */
    @Override
    public void decorate(Player player) {
        // Clearing buttons and contents first means a redraw starts empty, so nothing from the
        // previous pass carries over.
        clearButtons();
        getInventory().clear();

        // Every slot gets a do-nothing filler first, so any slot not given a real button below
        // still shows filler, such as 25 when the report has no server IP.
        for (int s = 0; s < 54; s++) {
            addButton(s, new InventoryButton()
                    .creator(p -> ItemBuilder.filler())
                    .consumer(e -> {
                    }));
        }

        String timezone = plugin.getConfigManager().getTimezone();
        // A null type is treated as PLAYER; only BUG and STAFF change the layout, so any other
        // value is laid out like a player report.
        final String type = report.getReportType() != null ? report.getReportType() : "PLAYER";

        /* SLOT 13 Report info / reported player head  */

        List<String> headLore = new ArrayList<>();
        headLore.add("&7");
        headLore.add("&7Report #&f" + report.getId());
        headLore.add("&7Reported by: &f" + report.getReporterName());
        headLore.add("&7Date: &f" + TimeUtil.format(report.getTimestamp(), timezone));
        // The lore is built once here and shared by the icon creator below, so it reflects the
        // report as it was at this decorate call.
        if ("BUG".equals(type))
            headLore.add("&b Bug Report");
        if ("STAFF".equals(type))
            headLore.add("&c Staff Report");
        if (report.isPriority())
            headLore.add("&6&l HIGH PRIORITY");
        if (report.isLowPriority())
            headLore.add("&7 LOW PRIORITY");
        if (report.isDeleted()) {
            // Closed reports show their stored close type, passed through
            // TimeUtil.formatDeleteType.
            headLore.add("&c&l CLOSED (" + TimeUtil.formatDeleteType(report.getDeleteType()) + ")");
        }
        UUID reportedUUID = null;
        boolean reportedSusp = false;
        // Bug reports have no reported player, so they get no suspicious check and no management
        // hint.
        if (!"BUG".equals(type)) {
            // Lookup is by exact name among online players, so an offline reported player is never
            // shown as suspicious here.
            Player reportedOnline = Bukkit.getPlayerExact(report.getReportedName());
            if (reportedOnline != null) {
                reportedUUID = reportedOnline.getUniqueId();
                reportedSusp = plugin.getPlayerTracker().isSuspicious(reportedUUID);
            }
            if (reportedSusp)
                headLore.add("&e This player is flagged as suspicious.");
            headLore.add("&7");
            headLore.add("&eClick to open user management.");
        }
        // Effectively-final copies are needed because the creator and consumer lambdas capture
        // them.
        final boolean finalReportedSusp = reportedSusp;
        final String reportedName = report.getReportedName();
        addButton(SLOT_REPORTED_HEAD, new InventoryButton()
                .creator(p -> {
                    // Bug reports show a comparator icon instead of a player head, gold and bold
                    // when marked high priority.
                    if ("BUG".equals(type))
                        return ItemBuilder.build(XMaterial.COMPARATOR,
                                (report.isPriority() ? "&6&l" : "&b") + "Bug Report #" + report.getId(), headLore);
                    // Red for a suspicious player wins over gold for high priority; otherwise the
                    // name is white.
                    String nameCol = finalReportedSusp ? "&c" : (report.isPriority() ? "&6&l" : "&f");
                    return SkullUtil.buildSkull(
                        report.getReportedName(),
                        nameCol + report.getReportedName(), headLore);
                })
                .consumer(e -> {
                    // Clicking a bug report's icon does nothing.
                    if ("BUG".equals(type))
                        return;
                    Player clicker = (Player) e.getWhoClicked();
                    // Without the advanced permission the click is ignored with no message, unlike
                    // the moderation buttons further down.
                    if (!clicker.hasPermission("reportsystem.advanced"))
                        return;
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // Name lookups run off the main tick. The stored UUID for the name is used
                    // first and the server's offline-player UUID is the fallback. The name is
                    // corrected from the database, or kept as typed when nothing is found.
                    plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        UUID uuid = plugin.getDatabaseManager().getPlayerUUIDByName(reportedName);

                        if (uuid == null) {
                            uuid = Bukkit.getOfflinePlayer(reportedName).getUniqueId();
                        }
                        String name = plugin.getDatabaseManager().getCorrectPlayerName(reportedName);
                        String finalName = name != null ? name : reportedName;
                        UUID finalUuid = uuid;
                        // The management screen opens on the next tick, with this screen passed as
                        // its parent.
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> UserManagementGUI.open(plugin, clicker,
                                finalUuid, finalName, this));
                    });
                }));

        /* SLOT 20 Subject/reason */

        addButton(SLOT_INFO_REASON, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.PAPER,
                        "BUG".equals(type) ? "&eWhat" : "&eReason",
                        "&r" + report.getReason()))
                .consumer(e -> {
                }));

        /* SLOT 21 reporter head */
        List<String> reporterLore = new ArrayList<>();
        reporterLore.add("&7Player who filed this report.");
        // Starts as not suspicious with no UUID, which is the state kept when the stored UUID is
        // missing, empty or malformed.
        boolean reporterSusp = false;
        UUID reporterUUID = null;
        // UUID.fromString throws IllegalArgumentException on a malformed string; catching it
        // leaves reporterUUID null instead of breaking the whole redraw.
        try {
            String uuidStr = report.getReporterUUID();
            if (uuidStr != null && !uuidStr.isEmpty()) {
                reporterUUID = UUID.fromString(uuidStr);
                reporterSusp = plugin.getPlayerTracker().isSuspicious(reporterUUID);
            }
        } catch (IllegalArgumentException ignored) {
        }
        if (reporterSusp)
            reporterLore.add("&e This reporter is flagged as suspicious.");
        reporterLore.add("&7");
        reporterLore.add("&eClick to open user management.");
        final UUID finalReporterUUID = reporterUUID;
        final String finalReporterName = report.getReporterName();
        addButton(SLOT_INFO_REPORTER, new InventoryButton()
                .creator(p -> SkullUtil.buildSkull(
                        report.getReporterName(),
                        "&eReported By: &f" + report.getReporterName(),
                        reporterLore))
                .consumer(e -> {
                    // Needs the same advanced permission as the reported player's head, and is
                    // also ignored silently without it.
                    Player clicker = (Player) e.getWhoClicked();
                    if (!clicker.hasPermission("reportsystem.advanced"))
                        return;
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // A parsed reporter UUID is used directly; only when it was null does the
                    // handler fall back to the offline-player UUID for the name.
                    plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        UUID uuid = finalReporterUUID != null ? finalReporterUUID
                                : Bukkit.getOfflinePlayer(finalReporterName).getUniqueId();
                        String correctName = plugin.getDatabaseManager().getCorrectPlayerName(finalReporterName);
                        String finalName = correctName != null ? correctName : finalReporterName;
                        UUID finalUuid = uuid;
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> UserManagementGUI.open(plugin, clicker,
                                finalUuid, finalName, this));
                    });
                }));

        /* SLOT 22 submitted date */
        addButton(SLOT_INFO_DATE, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.CLOCK,
                        "&eSubmitted",
                        "&f" + TimeUtil.format(report.getTimestamp(), timezone)))
                .consumer(e -> {
                }));

        /* SLOT 23 discord */
        String discordText = (report.getDiscord() != null && !report.getDiscord().isEmpty())
                ? report.getDiscord()
                : "&7Not provided";
        // Empty and null Discord values both show as Not provided.
        addButton(SLOT_INFO_DISCORD, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BLUE_DYE, "&bContact (Discord)", discordText))
                .consumer(e -> {
                }));

        /* SLOT 24 server name */
        String serverText = (report.getServer() != null && !report.getServer().isEmpty())
                ? report.getServer()
                : "&7Not provided";
        addButton(SLOT_INFO_SERVER, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.COMPASS, "&aServer", serverText))
                .consumer(e -> {
                }));

         /* SLOT 25 IP / alias */
        if (report.getServerIp() != null && !report.getServerIp().isEmpty()) {
            // The raw IP is passed through the config's display-name lookup, and the result is
            // captured once for the creator.
            String ipDisplay = plugin.getConfigManager().getServerDisplayName(report.getServerIp());
            addButton(SLOT_INFO_IP, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.COMPASS, "&aOrigin Server", ipDisplay))
                    .consumer(e -> {
                    }));
        }

        /* SLOT 31 bug elaborate or staff elaborate, SLOT 32 coordinates */

        if ("BUG".equals(type)) {
            // Bug reports always get the elaboration item, with Not provided as the placeholder;
            // staff reports only get it when the text is non-empty.
            String elaborateText = (report.getElaborate() != null && !report.getElaborate().isEmpty())
                    ? report.getElaborate()
                    : "&7Not provided";
            addButton(SLOT_INFO_ELABORATE, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.BOOK, "&dElaboration", "&7", elaborateText))
                    .consumer(e -> {
                    }));
            // Coordinates are shown only when a world name is stored; X, Y and Z are printed as
            // stored, without any rounding.
            if (report.getReportedWorld() != null && !report.getReportedWorld().isEmpty()) {
                addButton(SLOT_INFO_COORDS, new InventoryButton()
                        .creator(p -> ItemBuilder.build(
                                XMaterial.FILLED_MAP,
                                "&aCoordinates",
                                "&7World: &f" + report.getReportedWorld(),
                                "&7X: &f" + report.getReportedX()
                                        + "  &7Y: &f" + report.getReportedY()
                                        + "  &7Z: &f" + report.getReportedZ()))
                        .consumer(e -> {
                        }));
            }
        } else if ("STAFF".equals(type) && report.getElaborate() != null && !report.getElaborate().isEmpty()) {
            addButton(SLOT_INFO_ELABORATE, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.BOOK,
                            "&dAdditional Details", "&7", report.getElaborate()))
                    .consumer(e -> {
                    }));
        }

        /* SLOT 40 moderator notes */

        String notesText = (report.getNotes() != null && !report.getNotes().isEmpty())
                ? report.getNotes()
                : "&7None";
        // Any viewer can edit notes, because no permission is checked in this handler.
        addButton(SLOT_NOTES_EDIT, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.WRITABLE_BOOK,
                        "&dModerator Notes &7(Click to edit)",
                        "&7", notesText))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundInputOpen());
                    // The screen is closed so the player can type in chat, and any earlier chat
                    // prompt for this player is cancelled before the new one is registered.
                    clicker.closeInventory();
                    plugin.getChatInputManager().cancel(clicker.getUniqueId());
                    clicker.sendMessage(FontConverter
                            .apply("&dType your notes for this report, or type &fskip &dto clear:"));
                    plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), input -> {
                        // Only the exact word skip, in any case, clears the notes to an empty
                        // string. Other input is trimmed, so "  skip" is not matched and is saved
                        // as "skip".
                        String newNotes = input.equalsIgnoreCase("skip") ? "" : input.trim();
                        plugin.getFoliaLib().getScheduler().runAsync(t -> {
                            // The database write comes first, then the in-memory copy is updated,
                            // then the row is reread so the webhook update carries what the
                            // database now holds.
                            plugin.getDatabaseManager().setReportNotes(report.getId(), newNotes);
                            report.setNotes(newNotes);
                            Report updatedReport = plugin.getDatabaseManager().getReportById(report.getId());
                            plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                if (updatedReport != null) {
                                    plugin.getDiscordWebhookManager().updateReport(updatedReport);
                                }
                                // A new screen is built over the same Report and parent, so
                                // closeReasonIndex goes back to No Proof after a notes edit.
                                plugin.getGuiManager().openGUI(new ReportDetailGUI(plugin, report, parentGUI), clicker);
                            });
                        });
                    });
                }));

        /*  CONTROLS  */

        addButton(SLOT_BACK, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&7&lBack", "&7Return to previous screen."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // Returns to the stored parent screen.
                    plugin.getGuiManager().openGUI(parentGUI, clicker);
                }));

        if (!"BUG".equals(type)) {
            // This count runs during decorate for every non-bug report, each time the screen is
            // drawn.
            int totalAllReports = plugin.getDatabaseManager().countAllReportsByPlayer(report.getReportedName());
            // With a count of 1 or less there is no history button, and slot 46 keeps its filler.
            if (totalAllReports > 1) {
                addButton(SLOT_ALL_REPORTS, new InventoryButton()
                        .creator(p -> ItemBuilder.build(XMaterial.CHEST,
                                "&e&lAll Reports for &f" + reportedName,
                                "&7This player has &c" + totalAllReports + " &7total reports.",
                                "&7Click to see all (including closed)."))
                        .consumer(e -> {
                            Player clicker = (Player) e.getWhoClicked();
                            SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                            // This screen is passed as the parent, so backing out of the history
                            // list returns here.
                            PlayerReportsGUI.open(plugin, clicker, reportedName, this);
                        }));
            }
        }

        // Get Note Book
        addButton(SLOT_NOTE_BOOK, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BOOK,
                        "&e&lGet Note Book",
                        "&7Sends a written book with the report summary."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    // Unlike the head buttons, a missing permission here gets a chat message.
                    if (!clicker.hasPermission("reportsystem.moderate.notebook")) {
                        clicker.sendMessage(FontConverter.apply("&cYou do not have permission to do that."));
                        return;
                    }
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundNoteBook());
                    // Builds the book from the report as it is in memory now, with the screen's
                    // timezone.
                    // addItem hands back what did not fit, so a full inventory gets no book.
                    if (!clicker.getInventory().addItem(buildNoteBook(timezone)).isEmpty()) {
                        // The leftover map is non-empty only when the book could not be placed, so
                        // the book is dropped from the result and not given.
                        clicker.sendMessage(FontConverter.apply("&cYour inventory is full."));
                        return;
                    }
                    clicker.sendMessage(FontConverter.apply("&aNote book added to your inventory."));
                }));

        // Priority toggle (3-state: Normal → High → Low → Normal)
        boolean curHigh = report.isPriority();
        // High and low are two separate flags. The handler never sets both at once, and high is
        // checked first, so it wins if both are ever true.
        boolean curLow  = report.isLowPriority();
        XMaterial priorityMat;
        String priorityTitle, priorityDesc;
        if (curHigh) {
            priorityMat   = XMaterial.GOLD_INGOT;
            priorityTitle = "&6&l High Priority &8(Click Low)";
            priorityDesc  = "&7This report is marked as high priority.";
        } else if (curLow) {
            priorityMat   = XMaterial.IRON_NUGGET;
            priorityTitle = "&7 Low Priority &8(Click Normal)";
            priorityDesc  = "&7This report is marked as low priority.";
        } else {
            priorityMat   = XMaterial.IRON_INGOT;
            priorityTitle = "&7Normal Priority &8(Click High)";
            priorityDesc  = "&7Click to cycle: Normal → High → Low.";
        }
        // Title and material are fixed at decorate time; each click redraws, so the icon always
        // shows the state the next click will move away from.
        addButton(SLOT_PRIORITY, new InventoryButton()
                .creator(p -> ItemBuilder.build(priorityMat, priorityTitle, priorityDesc))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    if (!clicker.hasPermission("reportsystem.moderate.priority")) {
                        clicker.sendMessage(FontConverter.apply("&cYou do not have permission to do that."));
                        return;
                    }
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundPriority());
                    // The state is read before the async task, so the database write and the later
                    // in-memory update both follow the same transition even if the report changes
                    // in between.
                    boolean wasHigh = report.isPriority();
                    boolean wasLow  = report.isLowPriority();
                    plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        if (wasHigh) {
                            // High → Low
                            plugin.getDatabaseManager().setReportPriority(report.getId(), false);
                            // High to Low clears the high flag and sets the low flag, so the two
                            // never end up true together.
                            plugin.getDatabaseManager().setReportLowPriority(report.getId(), true);
                        } else if (wasLow) {
                            // Low → Normal
                            plugin.getDatabaseManager().setReportLowPriority(report.getId(), false);
                        } else {
                            // Normal → High
                            plugin.getDatabaseManager().setReportPriority(report.getId(), true);
                            // Normal to High also clears low explicitly, keeping the two flags
                            // exclusive.
                            plugin.getDatabaseManager().setReportLowPriority(report.getId(), false);
                        }
                        Report updatedForWebhook = plugin.getDatabaseManager().getReportById(report.getId());
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                            // The in-memory flags are set to match what was written, for example
                            // wasHigh gives priority false and low true, before the redraw reads
                            // them.
                            if (wasHigh) { report.setPriority(false); report.setLowPriority(true);  }
                            else if (wasLow) { report.setLowPriority(false); }
                            else { report.setPriority(true); report.setLowPriority(false); }
                            if (updatedForWebhook != null) {
                                plugin.getDiscordWebhookManager().updateReport(updatedForWebhook);
                            }
                            // Redraws this instance in place, which also keeps the selected close
                            // reason.
                            decorate(clicker);
                        });
                    });
                }));

        // Cycle close reason
        if (!report.isDeleted()) {
            // Values are captured per redraw. Each cycle click redraws, so currentLabel always
            // matches closeReasonIndex when the confirm button is pressed.
            int currentIndex = closeReasonIndex;
            String currentLabel = CLOSE_REASON_LABELS[currentIndex];
            String currentDesc = CLOSE_REASON_DESC[currentIndex];
            // The next label wraps around. From index 2 (Other), (2 + 1) % 3 = 0 gives No Proof.
            String nextLabel = CLOSE_REASON_LABELS[(currentIndex + 1) % CLOSE_REASONS.length];
            addButton(SLOT_CYCLE_REASON, new InventoryButton()
                    .creator(p -> ItemBuilder.build(
                            XMaterial.COMPARATOR,
                            "&7Close Reason: " + currentLabel,
                            currentDesc, "&7", "&8Left-click to cycle > &7" + nextLabel))
                    .consumer(e -> {
                        // No permission check on cycling; the close permission is only checked
                        // when confirming.
                        SoundUtil.play((Player) e.getWhoClicked(),
                                plugin.getConfigManager().getSoundButtonClick());
                        closeReasonIndex = (closeReasonIndex + 1) % CLOSE_REASONS.length;
                        decorate((Player) e.getWhoClicked());
                    }));

            // Confirm close
            addButton(SLOT_CONFIRM_CLOSE, new InventoryButton()
                    .creator(p -> ItemBuilder.build(
                            XMaterial.RED_WOOL,
                            "&c&lClose Report",
                            "&7Reason: " + currentLabel,
                            "&7Click to close with the selected reason."))
                    .consumer(e -> {
                        Player clicker = (Player) e.getWhoClicked();
                        if (!clicker.hasPermission("reportsystem.moderate.close")) {
                            clicker.sendMessage(FontConverter.apply("&cYou do not have permission to do that."));
                            return;
                        }
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundDelete());

                        // The Other reason sends the player to chat first, and only the typed text
                        // is stored as the close reason.
                        if (CLOSE_REASONS[closeReasonIndex].equals("other")) {
                            clicker.closeInventory();
                            plugin.getChatInputManager().cancel(clicker.getUniqueId());
                            clicker.sendMessage(FontConverter.apply("&dType a custom close reason for this report:"));
                            plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), input -> {
                                // The text is only trimmed; an empty reply is still passed on to
                                // the confirm screen.
                                final String customReason = input.trim();
                                ConfirmGUI confirm = new ConfirmGUI(
                                        plugin,
                                        "&c&lClose Report #" + report.getId() + "?",
                                        "&7Reason: &f" + customReason,
                                        () -> plugin.getFoliaLib().getScheduler().runAsync(t -> {
                                            plugin.getDatabaseManager().softDeleteReport(
                                                    report.getId(), customReason, clicker.getName());

                                            Report closed = plugin.getDatabaseManager().getReportById(report.getId());
                                            plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                                if (closed != null) {
                                                    plugin.getDiscordWebhookManager().updateReport(closed);
                                                }
                                                plugin.getGuiManager().openGUI(parentGUI, clicker);
                                                clicker.sendMessage(
                                                        FontConverter.apply("&cReport #" + report.getId() + " closed."));
                                            });
                                        }),
                                        () -> plugin.getGuiManager().openGUI(this, clicker)
                                );
                                // The confirm screen is opened through runNextTick from inside the
                                // chat-input callback.
                                plugin.getFoliaLib().getScheduler().runNextTick(t -> plugin.getGuiManager().openGUI(confirm, clicker));
                            });
                        } else {
                            // The stored type is the reason key, for example "false_report", while
                            // the player sees the label with its colour codes removed.
                            final String deleteType = CLOSE_REASONS[closeReasonIndex];
                            final String displayLabel = ChatColor.stripColor(
                                    ChatColor.translateAlternateColorCodes('&', currentLabel));

                            ConfirmGUI confirm = new ConfirmGUI(
                                    plugin,
                                    "&c&lClose Report #" + report.getId() + "?",
                                    "&7Reason: &f" + displayLabel,
                                    () -> plugin.getFoliaLib().getScheduler().runAsync(t -> {
                                        plugin.getDatabaseManager().softDeleteReport(report.getId(), deleteType, clicker.getName());

                                        Report closed = plugin.getDatabaseManager().getReportById(report.getId());
                                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                            if (closed != null) {
                                                plugin.getDiscordWebhookManager().updateReport(closed);
                                            }
                                            plugin.getGuiManager().openGUI(parentGUI, clicker);
                                            clicker.sendMessage(FontConverter.apply("&cReport #" + report.getId() + " closed."));
                                        });
                                    }),
                                    () -> plugin.getGuiManager().openGUI(this, clicker)
                            );

                            // The preset-reason path opens the confirm screen right away, with no
                            // chat step.
                            plugin.getGuiManager().openGUI(confirm, clicker);
                        }
                    }));

            // Close Punished
            addButton(SLOT_DELETE_PUNISHED, new InventoryButton()
                    .creator(p -> ItemBuilder.build(
                            XMaterial.ORANGE_WOOL,
                            "&6&lClose &7(Punished / Confirmed)",
                            "&7Remove this report - action was taken."))
                    .consumer(e -> {
                        // Uses the same close permission as the reason-based close.
                        Player clicker = (Player) e.getWhoClicked();
                        if (!clicker.hasPermission("reportsystem.moderate.close")) {
                            clicker.sendMessage(FontConverter.apply("&cYou do not have permission to do that."));
                            return;
                        }
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundDelete());
                        ConfirmGUI confirm = new ConfirmGUI(
                                plugin,
                                "&6&lClose Report #" + report.getId() + " (Punished)?",
                                "&7Recorded as: player was punished / report confirmed.",
                                () -> plugin.getFoliaLib().getScheduler().runAsync(t -> {
                                    // Records the fixed close type "punished" no matter which
                                    // reason is selected in slot 51.
                                    plugin.getDatabaseManager().softDeleteReport(
                                            report.getId(), "punished", clicker.getName());
                                    Report closed = plugin.getDatabaseManager().getReportById(report.getId());
                                    plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                        if (closed != null) {
                                            plugin.getDiscordWebhookManager().updateReport(closed);
                                        }
                                        plugin.getGuiManager().openGUI(parentGUI, clicker);
                                        clicker.sendMessage(
                                                FontConverter.apply("&6Report #" + report.getId() + " closed - player punished."));
                                    });
                                }),
                                () -> plugin.getGuiManager().openGUI(this, clicker)
                        );
                        plugin.getGuiManager().openGUI(confirm, clicker);
                    }));
        }

        // Called only after every button is registered, so the base class draws the complete set.
        super.decorate(player);
    }

    // Note book builder

    private ItemStack buildNoteBook(String timezone) {
        // Builds a two-page written book from the Report as it is in memory now. If the item has
        // no meta the book comes back blank, with no title or pages.
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        if (meta == null)
            return book;
        meta.setTitle(report.getReportedName() + "'s Report");
        meta.setAuthor("Report System");

        // Uses the same null-to-PLAYER rule as decorate, so the page headings match the screen.
        String type = report.getReportType() != null ? report.getReportType() : "PLAYER";
        // Colour codes are removed only from the reason; Discord, notes and elaboration go into
        // the book as stored.
        String rawReason = ChatColor.stripColor(
                ChatColor.translateAlternateColorCodes('&', report.getReason()));

        // Page 1: overview
        String page1 = "Report #" + report.getId() + " [" + type + "]\n\n"
                + "Subject:\n" + report.getReportedName() + "\n\n"
                + "Reported by:\n" + report.getReporterName() + "\n\n"
                + ("BUG".equals(type) ? "What:\n" : "Reason:\n") + rawReason + "\n\n"
                + "Date:\n" + TimeUtil.format(report.getTimestamp(), timezone);

        // Page 2: details
        String discord = (report.getDiscord() != null && !report.getDiscord().isEmpty())
                ? report.getDiscord()
                : "Not provided";
        // Empty notes, including those cleared with skip, are written as None.
        String notes = (report.getNotes() != null && !report.getNotes().isEmpty()) ? report.getNotes() : "None";
        String elaborate = (report.getElaborate() != null && !report.getElaborate().isEmpty())
                ? report.getElaborate()
                : "Not provided";

        // Page two grows with the report type: bug reports add an elaboration and optional
        // coordinates, and staff reports add details only when they exist.
        StringBuilder p2 = new StringBuilder();
        p2.append("Discord:\n").append(discord).append("\n\n");

        if ("BUG".equals(type)) {
            p2.append("Elaborate:\n").append(elaborate).append("\n\n");
            if (report.getReportedWorld() != null && !report.getReportedWorld().isEmpty()) {
                p2.append("Coordinates:\n")
                        .append(report.getReportedWorld()).append("\n")
                        .append(report.getReportedX()).append(", ")
                        .append(report.getReportedY()).append(", ")
                        .append(report.getReportedZ()).append("\n\n");
            }
        } else if ("STAFF".equals(type) && report.getElaborate() != null && !report.getElaborate().isEmpty()) {
            p2.append("Details:\n").append(elaborate).append("\n\n");
        }

        // High is checked before low, matching the order used by the priority button.
        p2.append("Priority:\n").append(report.isPriority() ? "HIGH" : report.isLowPriority() ? "LOW" : "Normal").append("\n\n");
        p2.append("Status:\n").append(report.isDeleted()
                ? "Closed (" + TimeUtil.formatDeleteType(report.getDeleteType()) + ")"
                : "Open").append("\n\n");
        p2.append("Mod Notes:\n").append(notes);

        // Page order is fixed: the overview comes first and the details second.
        meta.addPage(page1);
        meta.addPage(p2.toString());
        book.setItemMeta(meta);
        return book;
    }
}
