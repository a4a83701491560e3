// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
