// Stand-in for the host's API (Bukkit), written for this project: only the members that are called.
package org.bukkit;

/** The sounds config.yml names by default. */
public enum Sound {
    UI_BUTTON_CLICK, ITEM_BOOK_PAGE_TURN, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_BASS, BLOCK_ANVIL_USE,
    ENTITY_ITEM_BREAK, BLOCK_CHEST_OPEN
}
