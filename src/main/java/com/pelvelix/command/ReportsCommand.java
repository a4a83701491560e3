package com.pelvelix.command;

import com.pelvelix.ReportSystem;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /reports, the short form of /rs reports. Players only, since it opens a GUI; the
 * permission check lives in RSCommand so both ways answer alike.
 */
public class ReportsCommand implements CommandExecutor {

    private final RSCommand rsCommand;

    public ReportsCommand(ReportSystem plugin) { this.rsCommand = new RSCommand(plugin); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        rsCommand.handleReports((Player) sender);
        return true;
    }
}
