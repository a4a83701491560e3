package com.pelvelix.command;

import com.pelvelix.ReportSystem;
import com.pelvelix.inventory.impl.SuspiciousGUI;
import com.pelvelix.util.FontConverter;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /suspicious, the short form of /rs suspicious. Players only, since it opens a GUI.
 */
public class SuspiciousCommand implements CommandExecutor {

    private final ReportSystem plugin;

    public SuspiciousCommand(ReportSystem plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("reportsystem.suspicious")) {
            player.sendMessage(FontConverter.applyStrict("&cYou do not have permission to view suspicious players."));
            return true;
        }
        SuspiciousGUI.open(plugin, player);
        return true;
    }
}
