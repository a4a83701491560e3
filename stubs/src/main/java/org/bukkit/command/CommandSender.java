// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
}
