package com.pelvelix.listener;

import com.pelvelix.ReportSystem;
import com.pelvelix.manager.ChatInputManager;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Hands a chat line to the player's pending prompt instead of broadcasting it. Every prompt
 * callback reschedules its own follow-up, so consuming on the chat thread is safe.
 */
public class ChatListener implements Listener {

    private final ChatInputManager chatInputManager;

    public ChatListener(ReportSystem plugin, ChatInputManager chatInputManager) {
        this.chatInputManager = chatInputManager;
    }

    // LOWEST runs first, so chat formatters and loggers later in the chain already see the
    // message cancelled.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        if (!chatInputManager.hasPending(uuid)) return;
        event.setCancelled(true);
        chatInputManager.consume(uuid, event.getMessage());
    }
}
