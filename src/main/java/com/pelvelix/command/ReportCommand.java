package com.pelvelix.command;

import com.pelvelix.ReportSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /report [player|bug|staff], the short form of /rs report. Both go through
 * RSCommand.handleReport, so the permission, block and timeout checks exist once.
 */
public class ReportCommand implements CommandExecutor, TabCompleter {

    private final RSCommand rsCommand;

    public ReportCommand(ReportSystem plugin) { this.rsCommand = new RSCommand(plugin); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        rsCommand.handleReport((Player) sender, args.length >= 1 ? args[0] : "");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player)) return Collections.emptyList();
        Player player = (Player) sender;

        // Same suggestions as the second argument of /rs report; "staff" is hidden from players
        // without reportsystem.report.staff.
        if (args.length == 1) {
            return Arrays.asList("player", "bug", "staff").stream()
                    .filter(s -> !s.equals("staff") || player.hasPermission("reportsystem.report.staff"))
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
