/*
 * Checks cross-server sync over a Redis channel: a report stored on this server is published with
 * the server's name and id, and reports published by other servers alert moderators while reports
 * carrying this server's own name are not announced. A second subscriber, on its own thread,
 * stands in for another server listening on a random channel, so runs cannot see each other's
 * messages.
 */
package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.pelvelix.data.Report;
import com.pelvelix.libs.redis.clients.jedis.Jedis;
import com.pelvelix.libs.redis.clients.jedis.JedisPubSub;

class SyncTest {

    /**
     * Polls every 50 ms for up to five seconds; a false return lets the assertion print what
     * arrived.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    @Test
    void reportsArePublishedAndOtherServersReportsReachModerators() throws Exception {
        String channel = "rs-test-" + UUID.randomUUID();
        // Filled from the subscriber thread and read by the test thread, so it needs a thread-safe
        // list.
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch subscribed = new CountDownLatch(1);
        JedisPubSub listener = new JedisPubSub() {
            @Override public void onSubscribe(String ch, int count) { subscribed.countDown(); }
            @Override public void onMessage(String ch, String message) { received.add(message); }
        };
        // subscribe blocks until the listener unsubscribes, so it runs on its own thread.
        Thread sub = new Thread(() -> {
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.subscribe(listener, channel);
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the unsubscribe never reaches it.
        sub.setDaemon(true);
        sub.start();
        // The plug-in's publish is only caught if this subscription is already in place.
        assertTrue(subscribed.await(5, TimeUnit.SECONDS));

        try (Host host = new Host("sync.server-name", "Here", "sync.redis.enabled", true,
                "sync.redis.host", "127.0.0.1", "sync.redis.port", 6379, "sync.redis.channel", channel);
             Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            host.run("join Mod", "op Mod");
            Report r = new Report();
            r.setReporterName("Alice");
            r.setReportedName("Bob");
            int id = host.plugin().getDatabaseManager().insertReport(r);
            // The publish for a stored report carries its type, the new id and this server's name.
            String expected = "{\"type\":\"new_report\",\"reportId\":" + id + ",\"server\":\"Here\"}";
            assertTrue(waitFor(() -> received.contains(expected)), received.toString());

            // Both this test's and the plug-in's subscribers must be listening before the test publishes.
            assertTrue(waitFor(() -> jedis.pubsubNumSub(channel).get(channel) >= 2));
            // The message from this server's own name goes out first, so once #77 has been
            // announced, #78 would already have been handled had it not been ignored.
            jedis.publish(channel, "{\"type\":\"new_report\",\"server\":\"Here\",\"reportId\":78}");
            jedis.publish(channel, "{\"type\":\"new_report\",\"server\":\"Other\",\"reportId\":77}");
            assertTrue(waitFor(() -> host.out.contains("[to Mod] [ReportSystem] New report #77 submitted on Other.")),
                    String.join("\n", host.out));
            String out = String.join("\n", host.out);
            // The space after the id keeps a small id, such as 7, from matching #77.
            assertFalse(out.contains("New report #78") || out.contains("New report #" + id + " "), out);
        } finally {
            // Unsubscribing ends the blocking subscribe call and so the subscriber thread.
            listener.unsubscribe();
        }
    }
}
