// Stand-in for the FoliaLib library the server provides, written for this project: only the members that are called.
package com.pelvelix.libs.com.tcoded.folialib.impl;

import com.pelvelix.libs.com.tcoded.folialib.enums.EntityTaskResult;
import com.pelvelix.libs.com.tcoded.folialib.wrapper.task.WrappedTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The non-Folia behaviour, on top of the Bukkit scheduler: next-tick and entity tasks on the main
 * thread, async tasks on the pool. Each future completes when its task has run.
 */
public class BukkitPlatformScheduler implements PlatformScheduler {

    private final Plugin plugin;

    public BukkitPlatformScheduler(Plugin plugin) { this.plugin = plugin; }

    @Override
    public CompletableFuture<Void> runNextTick(Consumer<WrappedTask> consumer) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            consumer.accept(new Task());
            future.complete(null);
        });
        return future;
    }

    @Override
    public CompletableFuture<Void> runAsync(Consumer<WrappedTask> consumer) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            consumer.accept(new Task());
            future.complete(null);
        });
        return future;
    }

    @Override
    public CompletableFuture<EntityTaskResult> runAtEntity(Entity entity, Consumer<WrappedTask> consumer) {
        // Without regions every entity lives on the main thread, so this is a next-tick task.
        return runNextTick(consumer).thenApply(v -> EntityTaskResult.SUCCESS);
    }

    private static final class Task implements WrappedTask {
    }
}
