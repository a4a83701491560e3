// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.plugin;

/** The name, version and main class from plugin.yml. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.main = mainClass;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
}
