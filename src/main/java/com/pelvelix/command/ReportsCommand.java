package com.pelvelix.command;

import com.pelvelix.ReportSystem;
import com.pelvelix.inventory.impl.ReportsGUI;
import com.pelvelix.util.FontConverter;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /reports, the short form of /rs reports. Players only, since it opens a GUI.
 */
public class ReportsCommand implements CommandExecutor {

    private final ReportSystem plugin;

    public ReportsCommand(ReportSystem plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("reportsystem.moderate")) {
            player.sendMessage(FontConverter.applyStrict("&cYou do not have permission to view reports."));
            return true;
        }
        ReportsGUI.open(plugin, player);
        return true;
    }
}
