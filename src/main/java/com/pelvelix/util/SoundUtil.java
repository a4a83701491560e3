package com.pelvelix.util;

import java.util.Locale;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class SoundUtil {

    /**
     * The name comes from config, so an empty value turns the sound off and a typo or a sound this
     * server version lacks plays nothing rather than failing the click that triggered it.
     */
    public static void play(Player player, String soundName) {
        if (soundName == null || soundName.trim().isEmpty()) return;
        Sound sound;
        try {
            sound = Sound.valueOf(soundName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return;
        }
        player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
    }
}
