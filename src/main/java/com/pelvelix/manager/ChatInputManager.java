/*
 * Holds at most one pending callback per player UUID, waiting for that player's next input line.
 * awaitInput registers a callback and replaces any earlier one, consume hands it the text once,
 * and cancel drops it; ConcurrentHashMap lets these run from different threads.
 */
package com.pelvelix.manager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ChatInputManager {

    private final Map<UUID, Consumer<String>> pendingInputs = new ConcurrentHashMap<>();

    public void awaitInput(UUID uuid, Consumer<String> callback) {
        pendingInputs.put(uuid, callback);
    }

    public boolean hasPending(UUID uuid) {
        return pendingInputs.containsKey(uuid);
    }

    public void consume(UUID uuid, String input) {
        // Removing before invoking means a callback runs at most once, and it can register a fresh
        // wait for the same UUID without that being removed.
        Consumer<String> callback = pendingInputs.remove(uuid);
        if (callback != null) callback.accept(input);
    }

    public void cancel(UUID uuid) {
        pendingInputs.remove(uuid);
    }
}
