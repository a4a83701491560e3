// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);
    void setAuthor(String author);
    void addPage(String... pages);
    List<String> getPages();
}
