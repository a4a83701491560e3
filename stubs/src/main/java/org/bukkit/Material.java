// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

/** The materials the GUIs ask XMaterial for, the filler panes, and what XMaterial needs itself. */
public enum Material {
    AIR,
    ARROW, BARRIER, BLACK_WOOL, BLUE_DYE, BOOK, BUCKET, CHEST, CLOCK, COMPARATOR, COMPASS, FILLED_MAP,
    GOLD_INGOT, GOLD_NUGGET, GRAY_CONCRETE, GRAY_DYE, GRAY_WOOL, GREEN_WOOL, IRON_INGOT, IRON_NUGGET,
    IRON_SWORD, LAVA_BUCKET, LIME_DYE, LIME_WOOL, NAME_TAG, NETHER_STAR, ORANGE_WOOL, PAPER, PLAYER_HEAD,
    RED_CONCRETE, RED_DYE, RED_WOOL, REPEATER, WRITABLE_BOOK, WRITTEN_BOOK, YELLOW_WOOL,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE;

    // XMaterial reads this map by reflection, under this name, to learn which materials exist.
    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }
}
