package com.pelvelix.util;

import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class SkullUtil {

    public static ItemStack buildSkull(String owner, String name, String... lore) {
        return buildSkull(owner, name, Arrays.asList(lore));
    }

    public static ItemStack buildSkull(String owner, String name, List<String> lore) {
        ItemStack item = ItemBuilder.build(XMaterial.PLAYER_HEAD, name, lore);
        // Only an online player becomes the owner: their profile is already loaded, while any
        // other name would need a profile lookup that blocks the thread drawing the screen. Names
        // that are no player at all ("[Bug Report]") simply get a plain head.
        Player online = owner != null ? Bukkit.getPlayerExact(owner) : null;
        if (online != null && item != null && item.getItemMeta() instanceof SkullMeta meta) {
            meta.setOwningPlayer(online);
            item.setItemMeta(meta);
        }
        return item;
    }
}
