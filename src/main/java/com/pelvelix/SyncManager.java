package com.pelvelix;

import com.pelvelix.libs.com.google.gson.JsonObject;
import com.pelvelix.libs.com.google.gson.JsonParser;
import com.pelvelix.libs.redis.clients.jedis.Jedis;
import com.pelvelix.libs.redis.clients.jedis.JedisPool;
import com.pelvelix.libs.redis.clients.jedis.JedisPoolConfig;
import com.pelvelix.libs.redis.clients.jedis.JedisPubSub;
import com.pelvelix.util.FontConverter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Redis Pub/Sub sync manager.
 *
 * <p>When {@code sync.redis.enabled} is {@code true} in config.yml, this class
 * uses a {@link JedisPool} for outbound {@code PUBLISH} calls and for a
 * dedicated blocking subscriber that listens for events from all instances
 * and notifies moderators about events from <em>other</em> servers
 * (own-server events are ignored).
 *
 * <p>Messages are JSON with the schema:
 * <pre>{@code {"type":"new_report","server":"Lobby","reportId":42}}</pre>
 */
public class SyncManager {

    private final ReportSystem plugin;
    private JedisPool pool;
    private volatile boolean running = false;
    private ExecutorService subscriberExecutor;

    /** Holds a reference to the active subscriber PubSub so shutdown() can unblock it. */
    private volatile JedisPubSub activePubSub;

    public SyncManager(ReportSystem plugin) {
        this.plugin = plugin;
    }

    // ── Lifecycle ──

    public void init() {
        if (!plugin.getConfigManager().isSyncRedisEnabled()) return;

        ConfigManager cfg = plugin.getConfigManager();
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // The subscriber holds one connection for as long as its subscription lasts, leaving up to
        // three for concurrent publishes.
        poolConfig.setMaxTotal(4);

        String host = cfg.getRedisHost();
        int port = cfg.getRedisPort();
        String password = cfg.getRedisPassword();
        // The 3000 is the connection timeout in milliseconds. With no password configured, the
        // pool is built without one.
        pool = password.isEmpty()
            ? new JedisPool(poolConfig, host, port, 3000)
            : new JedisPool(poolConfig, host, port, 3000, password);

        running = true;
        // A single daemon thread for the blocking subscribe, so it never holds the JVM open at
        // shutdown.
        subscriberExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ReportSync-Subscriber");
            t.setDaemon(true);
            return t;
        });
        subscriberExecutor.submit(this::runSubscriber);

        plugin.getLogger().info("Redis sync enabled \u2014 connected to " + host + ":" + port);
    }

    private void runSubscriber() {
        String channel = plugin.getConfigManager().getRedisChannel();
        String ownServer = plugin.getConfigManager().getServerName();

        // Each pass borrows a fresh connection and subscribes again, so a dropped link recovers
        // while running stays true.
        while (running) {
            try (Jedis jedis = pool.getResource()) {
                JedisPubSub pubSub = new JedisPubSub() {
                    @Override
                    public void onMessage(String ch, String message) {
                        String type;
                        int id;
                        String fromServer;
                        try {
                            JsonObject obj = JsonParser.parseString(message).getAsJsonObject();
                            // Messages lacking type or reportId, or with either one null, are
                            // dropped. A missing server becomes "unknown".
                            if (obj == null || !obj.has("type") || !obj.has("reportId")) return;
                            if (obj.get("type").isJsonNull() || obj.get("reportId").isJsonNull()) return;
                            type = obj.get("type").getAsString();
                            id = obj.get("reportId").getAsInt();
                            fromServer = (obj.has("server") && !obj.get("server").isJsonNull())
                                ? obj.get("server").getAsString() : "unknown";
                        } catch (Exception parseEx) {
                            // Silently ignore malformed messages
                            return;
                        }

                        // Skip our own publishes
                        if (fromServer.equals(ownServer)) return;

                        // Build a human-readable notification for staff on this server
                        String notif;
                        switch (type) {
                            case "new_report" ->
                                notif = "&e[ReportSystem] &7New report &f#" + id + " &7submitted on &f" + fromServer + "&7.";
                            case "report_updated" ->
                                notif = "&e[ReportSystem] &7Report &f#" + id + " &7was updated on &f" + fromServer + "&7.";
                            case "report_deleted" ->
                                notif = "&e[ReportSystem] &7Report &f#" + id + " &7was closed on &f" + fromServer + "&7.";
                            // Unknown event types are ignored.
                            default -> { return; }
                        }

                        String finalNotif = FontConverter.applyStrict(notif);
                        // Player sends hop to the next tick, then to each moderator's own region.
                        plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                if (player.hasPermission("reportsystem.moderate")) {
                                    plugin.getFoliaLib().getScheduler().runAtEntity(player, task ->
                                        player.sendMessage(finalNotif));
                                }
                            }
                        });
                    }
                };
                activePubSub = pubSub; // expose for immediate unsubscription on shutdown
                // Blocks this thread until unsubscribe() is called or the connection fails.
                jedis.subscribe(pubSub, channel); // blocks until unsubscribed or exception
                activePubSub = null;
            } catch (Exception e) {
                // After shutdown, the exception caused by unsubscribing or closing the pool ends
                // the loop instead of starting a reconnect.
                if (!running) break;
                plugin.getLogger().warning("[ReportSync] Redis subscriber disconnected, " +
                    "reconnecting in 5s...");
                // Fixed 5 s between attempts. The interrupt from shutdownNow() ends the loop
                // during the wait.
                try { Thread.sleep(5_000); } catch (InterruptedException ignored) { break; }
            }
        }
    }

    // ── Publish ──

    /**
     * Publishes a report-changed event to the Redis channel.
     *
     * @param type     one of {@code new_report}, {@code report_updated},
     *                 {@code report_deleted}
     * @param reportId the DB id of the affected report
     */
    public void publish(String type, int reportId) {
        // A no-op when sync is disabled or after shutdown.
        if (pool == null || !running) return;
        String channel = plugin.getConfigManager().getRedisChannel();
        String serverName = plugin.getConfigManager().getServerName();

        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        obj.addProperty("reportId", reportId);
        obj.addProperty("server", serverName);

        // A failed publish is logged and not retried, so other servers miss that event.
        try (Jedis jedis = pool.getResource()) {
            jedis.publish(channel, obj.toString());
        } catch (Exception e) {
            plugin.getLogger().warning("[ReportSync] Failed to publish Redis event: " + e.getMessage());
        }
    }

    // ── Shutdown ──

    public void shutdown() {
        // Cleared first so the subscriber loop exits instead of reconnecting once it is unblocked.
        running = false;
        // Unblock the blocking subscriber read before shutting down the executor.
        synchronized (this) {
            JedisPubSub pubSub = activePubSub;
            if (pubSub != null) {
                try { pubSub.unsubscribe(); } catch (Exception ignored) {}
            }
        }
        // Interrupts the subscriber thread if it is sleeping between reconnects.
        if (subscriberExecutor != null) subscriberExecutor.shutdownNow();
        // Closed last, after the subscriber has been told to stop.
        if (pool != null && !pool.isClosed()) pool.close();
    }
}
