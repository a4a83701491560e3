/*
 * Handles /rs, a player-only command whose first argument chooses help, the report form, the
 * reports or suspicious-player GUIs, or an alert toggle. It also supplies tab completion filtered
 * by the player's permissions. handleReport, handleReports and handleSuspicious are
 * package-private and each does its own permission check. Opening a report form is split across
 * threads: the block and timeout lookups run asynchronously against the database, then
 * openReportForm runs on the next tick. It reuses or creates the player's FormState in the
 * plugin's shared map, sets its reportType and opens the matching GUI.
 */
package com.pelvelix.command;

import com.pelvelix.ReportSystem;
import com.pelvelix.data.FormState;
import com.pelvelix.data.ReportPunishment;
import com.pelvelix.inventory.impl.BugReportFormGUI;
import com.pelvelix.inventory.impl.ReportFormGUI;
import com.pelvelix.inventory.impl.ReportsGUI;
import com.pelvelix.inventory.impl.StaffReportFormGUI;
import com.pelvelix.inventory.impl.SuspiciousGUI;
import com.pelvelix.util.FontConverter;
import com.pelvelix.util.SoundUtil;
import com.pelvelix.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RSCommand implements CommandExecutor, TabCompleter {

    private final ReportSystem plugin;

    public RSCommand(ReportSystem plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true keeps Bukkit from printing the command's usage text to console or
        // command-block senders.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        Player player = (Player) sender;

        if (args.length == 0) { sendHelp(player); return true; }

        // Lower-cased so "REPORT" matches; "help" and unknown words both fall to the default
        // branch.
        switch (args[0].toLowerCase()) {
            // A missing type is passed as "", which openReportForm routes to the player form.
            case "report": handleReport(player, args.length >= 2 ? args[1] : ""); break;
            case "suspicious": handleSuspicious(player); break;
            case "reports": handleReports(player); break;
            case "alert": handleAlert(player); break;
            default: sendHelp(player); break;
        }
        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage(FontConverter.applyStrict("&8&m-------- &e&lReportSystem &8&m--------"));
        player.sendMessage(FontConverter.applyStrict("&e/rs &7- Show this help menu"));
        // The help lists only subcommands the player may use; the /rs line and the borders are
        // always shown.
        if (player.hasPermission("reportsystem.report"))
            player.sendMessage(FontConverter.applyStrict("&e/rs report &8[player|bug|staff] &7- Open the report form"));
        if (player.hasPermission("reportsystem.moderate"))
            player.sendMessage(FontConverter.applyStrict("&e/rs reports &7- Open the reports management GUI"));
        if (player.hasPermission("reportsystem.suspicious"))
            player.sendMessage(FontConverter.applyStrict("&e/rs suspicious &7- Open the suspicious players GUI"));
        if (player.hasPermission("reportsystem.alerts"))
            player.sendMessage(FontConverter.applyStrict("&e/rs alert &7- Toggle report alert notifications"));
        player.sendMessage(FontConverter.applyStrict("&8&m-------------------------------"));
    }

    private void handleAlert(Player player) {
        if (!player.hasPermission("reportsystem.alerts")) {
            player.sendMessage(FontConverter.applyStrict("&cYou do not have permission to use alerts."));
            return;
        }
        String prefix = FontConverter.applyStrict(plugin.getConfigManager().getAlertsPrefix());
        // toggleAlert returns the state after toggling, which picks the message.
        boolean nowEnabled = plugin.toggleAlert(player.getUniqueId());
        if (nowEnabled) {
            player.sendMessage(prefix + FontConverter.applyStrict(" &r&anotifications &lenabled&r&a."));
        } else {
            player.sendMessage(prefix + FontConverter.applyStrict(" &r&cnotifications &ldisabled&r&c."));
        }
    }

    /**
     * Shared with /report, so a block or timeout stops both ways of opening a form.
     */
    void handleReport(Player player, String typeArg) {
        if (!player.hasPermission("reportsystem.report")) {
            player.sendMessage(FontConverter.applyStrict("&cYou do not have permission to submit reports."));
            return;
        }
        // With no type argument the type is empty and falls through to the player form.
        String type = typeArg.toLowerCase();
        // Captured before going async so the lookups use a plain UUID rather than reading it from
        // the player on the worker thread.
        UUID uuid = player.getUniqueId();

        // Blocks and timeouts live in the database, so they are read off the main thread; the
        // reply or the form goes back to the next tick.
        plugin.getFoliaLib().getScheduler().runAsync(t -> {
            // Checked before the timeout, so a blocked player gets the block message even if a
            // timeout is also active.
            if (plugin.getDatabaseManager().isReportBlocked(uuid)) {
                plugin.getFoliaLib().getScheduler().runNextTick(t2 ->
                        player.sendMessage(FontConverter.applyStrict("&cYou are blocked from submitting reports.")));
                return;
            }
            ReportPunishment timeout = plugin.getDatabaseManager().getActiveTimeout(uuid);
            if (timeout != null) {
                // Example: appliedAt 1,000,000 ms, duration 600,000 ms, now 1,300,000 ms gives
                // 300,000 ms left to format.
                long remaining = timeout.getAppliedAt() + timeout.getDurationMs() - System.currentTimeMillis();
                plugin.getFoliaLib().getScheduler().runNextTick(t2 ->
                        player.sendMessage(FontConverter.applyStrict("&cYou are timed out from submitting reports for &f"
                                + TimeUtil.formatDuration(remaining) + "&c.")));
                return;
            }
            // The form is opened back on the scheduler's next tick so inventory work is not done
            // from the async worker.
            plugin.getFoliaLib().getScheduler().runNextTick(t2 -> openReportForm(player, type));
        });
    }

    private void openReportForm(Player player, String type) {
        // computeIfAbsent keeps an existing state, so fields entered earlier survive reopening;
        // only reportType is overwritten below.
        FormState state = plugin.getFormStates().computeIfAbsent(player.getUniqueId(), k -> new FormState());
        SoundUtil.play(player, plugin.getConfigManager().getSoundOpen());

        switch (type) {
            case "bug":
                state.reportType = "BUG";
                plugin.getGuiManager().openGUI(new BugReportFormGUI(plugin, state), player);
                break;
            case "staff":
                // Staff reports need a permission beyond reportsystem.report, and it is checked
                // only here, after the async lookups.
                if (!player.hasPermission("reportsystem.report.staff")) {
                    player.sendMessage(FontConverter.applyStrict("&cYou do not have permission to submit staff reports."));
                    return;
                }
                state.reportType = "STAFF";
                plugin.getGuiManager().openGUI(new StaffReportFormGUI(plugin, state), player);
                break;
            // Also catches any unrecognised word, so "/rs report foo" opens the player form.
            default: // "player" or no arg
                state.reportType = "PLAYER";
                plugin.getGuiManager().openGUI(new ReportFormGUI(plugin, state), player);
                break;
        }
    }

    /** Shared with /reports. */
    void handleReports(Player player) {
        if (!player.hasPermission("reportsystem.moderate")) {
            player.sendMessage(FontConverter.applyStrict("&cYou do not have permission to view reports."));
            return;
        }
        ReportsGUI.open(plugin, player);
    }

    /** Shared with /suspicious. */
    void handleSuspicious(Player player) {
        if (!player.hasPermission("reportsystem.suspicious")) {
            player.sendMessage(FontConverter.applyStrict("&cYou do not have permission to view suspicious players."));
            return;
        }
        SuspiciousGUI.open(plugin, player);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-players get no suggestions, matching onCommand's rejection of them.
        if (!(sender instanceof Player)) return Collections.emptyList();
        Player player = (Player) sender;

        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            // Offered to everyone because an unrecognised argument, "help" included, shows the
            // help menu.
            subs.add("help");
            if (player.hasPermission("reportsystem.report"))     subs.add("report");
            if (player.hasPermission("reportsystem.moderate"))    subs.add("reports");
            if (player.hasPermission("reportsystem.suspicious")) subs.add("suspicious");
            if (player.hasPermission("reportsystem.alerts")) subs.add("alert");
            // Prefix match, case-insensitive on the typed text: "re" yields "report" and "reports"
            // for a player holding both permissions.
            return subs.stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("report")) {
            // "staff" is suggested only with reportsystem.report.staff; typing "b" yields just
            // "bug".
            return Arrays.asList("player", "bug", "staff").stream()
                    .filter(s -> !s.equals("staff") || player.hasPermission("reportsystem.report.staff"))
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
