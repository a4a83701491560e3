/*
 * Checks Modrinth for a newer release of the plugin and reports it to the console and to permitted
 * players. check() fetches the project's version list on an async task, pulls the first
 * version_number out of the raw response text and, when it differs from the running version,
 * stores it, sets updateAvailable and logs a banner. notifyIfUpdate reads those two volatile
 * fields from the calling thread, so it shows nothing until a check has finished and found a
 * different version; after a failed or disabled check it stays silent.
 */
package com.pelvelix;

import com.pelvelix.util.FontConverter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

public class UpdateChecker {

    private static final String MODRINTH_API = "https://api.modrinth.com/v2/project/UELBYZcj/version";
    private static final String MODRINTH_URL = "https://modrinth.com/project/UELBYZcj";
    /**
     * Players need this permission or operator status to see the in-game notice.
     */
    private static final String NOTIFY_PERM  = "reportsystem.updates";

    private final ReportSystem plugin;

    /**
     * Written by the async check task and read by notifyIfUpdate on another thread, hence
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean updateAvailable = false;
    private volatile String  latestVersion   = null;

    public UpdateChecker(ReportSystem plugin) {
        this.plugin = plugin;
    }


    public void check() {
        // When disabled in config no request is made, so updateAvailable stays false.
        if (!plugin.getConfigManager().isUpdateCheckerEnabled()) return;

        // The HTTP call blocks for up to its timeouts, so it runs off the main thread.
        plugin.getFoliaLib().getScheduler().runAsync(task -> {
            try {
                URL url = new URL(MODRINTH_API);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent",
                        "ReportSystem/" + plugin.getDescription().getVersion()
                                + " (modrinth.com/project/UELBYZcj)");
                // Caps the connect wait and each read wait at 5 seconds so a stalled endpoint
                // cannot hold the task indefinitely.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                try {
                    // Any status other than 200 ends the check quietly; the finally block still
                    // disconnects.
                    if (conn.getResponseCode() != 200) return;

                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) sb.append(line);
                    }

                    // Take the first version_number found in the response
                    String body = sb.toString();
                    // The body is searched as plain text rather than parsed as JSON, and the
                    // marker has no space after the colon. Example: for
                    // ...,"version_number":"2.1.0","name"... start lands on '2' and end on the
                    // quote after '0', giving "2.1.0".
                    String marker = "\"version_number\":\"";
                    int start = body.indexOf(marker);
                    if (start == -1) return;
                    start += marker.length();
                    int end = body.indexOf('"', start);
                    if (end == -1) return;
                    // Stored before the comparison, so it is set even when it matches the running
                    // version.
                    latestVersion = body.substring(start, end);

                    String current = plugin.getDescription().getVersion();
                    // Only string equality is tested, ignoring case: "2.1.0" against "2.1.0" stops
                    // here, while "2.1.0" against "2.0.9" goes on to flag an update.
                    if (latestVersion.equalsIgnoreCase(current)) return;

                    updateAvailable = true;
                    logToConsole(current);

                } finally {
                    // Runs on every early return inside the try as well as on success.
                    conn.disconnect();
                }
            } catch (Exception ignored) {
            }
        });
    }

    // ── In-game notification ─────────────────────────────────────

    public void notifyIfUpdate(Player player) {
        if (!updateAvailable) return;
        if (!plugin.getConfigManager().isUpdateCheckerNotifyInGame()) return;
        // Either the permission or op status is enough.
        if (!player.hasPermission(NOTIFY_PERM) && !player.isOp()) return;

        String current = plugin.getDescription().getVersion();

        player.sendMessage(FontConverter.applyStrict(
                "&8&m          &r &6ReportSystem &8&m          "));
        player.sendMessage(FontConverter.applyStrict(
                " &eA new update is available!"));
        player.sendMessage(FontConverter.applyStrict(
                " &7Current &8\\ &cv" + current + "  &7Latest &8\\ &av" + latestVersion));
        player.sendMessage(FontConverter.applyStrict(
                " &7\\ &f" + MODRINTH_URL));
        player.sendMessage(FontConverter.applyStrict(
                "&8&m                              "));
    }

    // ── Console notification ─────────────────────────────────────

    private void logToConsole(String current) {
        // Reads the latestVersion field, so it must only be called after that field is set.
        Logger log = plugin.getLogger();
        log.info("-------------------------------------------");
        log.info("  ReportSystem — Update Available");
        log.info("  Current : v" + current);
        log.info("  Latest  : v" + latestVersion);
        log.info("  " + MODRINTH_URL);
        log.info("-------------------------------------------");
    }
}
