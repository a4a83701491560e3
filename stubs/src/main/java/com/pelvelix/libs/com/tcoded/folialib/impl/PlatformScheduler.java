// Stand-in for the FoliaLib library the server provides, written for this project: only the members that are called.
package com.pelvelix.libs.com.tcoded.folialib.impl;

import com.pelvelix.libs.com.tcoded.folialib.enums.EntityTaskResult;
import com.pelvelix.libs.com.tcoded.folialib.wrapper.task.WrappedTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;

public interface PlatformScheduler {
    CompletableFuture<Void> runNextTick(Consumer<WrappedTask> consumer);
    CompletableFuture<Void> runAsync(Consumer<WrappedTask> consumer);
    CompletableFuture<EntityTaskResult> runAtEntity(Entity entity, Consumer<WrappedTask> consumer);
}
