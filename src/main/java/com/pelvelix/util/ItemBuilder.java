package com.pelvelix.util;

import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemBuilder {

    public static ItemStack build(XMaterial material, String name, String... lore) {
        return build(material, name, Arrays.asList(lore));
    }

    public static ItemStack build(XMaterial material, String name, List<String> lore) {
        ItemStack item = material.parseItem();
        // parseItem gives null for a material this server version lacks; the slot then stays empty
        // instead of the whole screen failing to draw.
        if (item == null) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(FontConverter.apply(name));
            List<String> coloredLore = new ArrayList<>();
            for (String line : lore) coloredLore.add(FontConverter.apply(line));
            meta.setLore(coloredLore);
            item.setItemMeta(meta);
        }
        return item;
    }

    // A blank space, not an empty name: an empty name would show the pane's default item name.
    public static ItemStack filler() {
        return build(XMaterial.GRAY_STAINED_GLASS_PANE, " ");
    }

    public static ItemStack fillerDark() {
        return build(XMaterial.BLACK_STAINED_GLASS_PANE, " ");
    }
}
