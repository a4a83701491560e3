package com.pelvelix.util;

import org.bukkit.ChatColor;

/**
 * Translates & colour codes and renders letters in the configured font. GUI text goes through
 * apply; chat messages go through applyStrict, which changes the font only in strict mode.
 */
public class FontConverter {

    public enum Font { MOJANGLES, SMALL_CAPS }

    // Lower-case a to z. There is no common small capital x, so it stays as it is.
    private static final String SMALL_CAPS_LETTERS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘꞯʀꜱᴛᴜᴠᴡxʏᴢ";

    // Volatile because async tasks (database callbacks, sync messages) format text while a reload
    // may change these on the main thread.
    private static volatile Font font = Font.MOJANGLES;
    private static volatile boolean strict = false;

    public static void setFont(Font font) {
        FontConverter.font = font;
    }

    public static void setStrict(boolean strict) {
        FontConverter.strict = strict;
    }

    public static String apply(String text) {
        if (text == null) return "";
        String colored = ChatColor.translateAlternateColorCodes('&', text);
        return font == Font.SMALL_CAPS ? toSmallCaps(colored) : colored;
    }

    public static String applyStrict(String text) {
        if (text == null) return "";
        return strict ? apply(text) : ChatColor.translateAlternateColorCodes('&', text);
    }

    private static String toSmallCaps(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                // The character after § is a colour or format code; converting it would break it.
                sb.append(c).append(text.charAt(++i));
            } else if (c >= 'a' && c <= 'z') {
                sb.append(SMALL_CAPS_LETTERS.charAt(c - 'a'));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
