/*
 * Reloads the plugin configuration for any sender, console included, that holds
 * reportsystem.reload, and replies with either a denial or a confirmation.
 */
package com.pelvelix.command;

import com.pelvelix.ReportSystem;
import com.pelvelix.util.FontConverter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ReloadCommand implements CommandExecutor {

    private final ReportSystem plugin;

    public ReloadCommand(ReportSystem plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("reportsystem.reload")) {
            sender.sendMessage(FontConverter.applyStrict("&cYou do not have permission to reload ReportSystem."));
            return true;
        }
        // The confirmation is sent whenever reload() returns without throwing.
        plugin.getConfigManager().reload();
        sender.sendMessage(FontConverter.applyStrict("&aReportSystem config reloaded successfully."));
        return true;
    }
}
