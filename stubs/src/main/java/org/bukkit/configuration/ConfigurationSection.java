// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Paths use '.' between nested keys. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    /** Empty, never null, when the path is missing. */
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
    void set(String path, Object value);
}
