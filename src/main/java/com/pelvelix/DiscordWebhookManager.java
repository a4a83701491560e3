package com.pelvelix;

import com.pelvelix.data.Report;
import com.pelvelix.libs.com.google.gson.JsonArray;
import com.pelvelix.libs.com.google.gson.JsonObject;
import com.pelvelix.libs.com.google.gson.JsonParser;
import com.pelvelix.util.TimeUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;

import org.bukkit.ChatColor;

/**
 * Posts one embed per report to the configured Discord webhook and edits that same message when
 * the report changes, so the channel always shows each report's current state.
 */
public class DiscordWebhookManager {

    private final ReportSystem plugin;
    // HttpURLConnection cannot send PATCH, which Discord needs for editing a message.
    private final HttpClient http = HttpClient.newHttpClient();

    public DiscordWebhookManager(ReportSystem plugin) {
        this.plugin = plugin;
    }

    /** Posts the report's embed and remembers the message id, so later changes can edit it. */
    public void sendReport(Report report) {
        send(report, null);
    }

    /** Edits the report's message; a report that was never posted has no message id and is skipped. */
    public void updateReport(Report report) {
        String messageId = report.getWebhookMessageId();
        if (messageId == null || messageId.isEmpty()) return;
        send(report, messageId);
    }

    private void send(Report report, String messageId) {
        ConfigManager cfg = plugin.getConfigManager();
        String url = cfg.getWebhookUrl();
        if (!cfg.isWebhookEnabled() || url == null || url.isEmpty()) return;
        // Callers are mostly on the main thread; the request can take seconds, so it never runs there.
        plugin.getFoliaLib().getScheduler().runAsync(t -> {
            try {
                JsonObject message = new JsonObject();
                JsonArray embeds = new JsonArray();
                embeds.add(buildEmbed(report));
                message.add("embeds", embeds);
                // ?wait=true makes Discord answer with the created message, which carries its id.
                HttpRequest request = HttpRequest.newBuilder(URI.create(messageId == null
                                ? url + "?wait=true" : url + "/messages/" + messageId))
                        .timeout(Duration.ofSeconds(15))
                        .header("Content-Type", "application/json")
                        .method(messageId == null ? "POST" : "PATCH",
                                HttpRequest.BodyPublishers.ofString(message.toString()))
                        .build();
                HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() / 100 != 2) {
                    plugin.getLogger().warning("Discord webhook for report #" + report.getId()
                            + " failed: HTTP " + response.statusCode() + " " + response.body());
                    return;
                }
                if (messageId == null) {
                    String id = JsonParser.parseString(response.body()).getAsJsonObject().get("id").getAsString();
                    report.setWebhookMessageId(id);
                    plugin.getDatabaseManager().setWebhookMessageId(report.getId(), id);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Discord webhook for report #" + report.getId() + " failed: " + e);
            }
        });
    }

    private JsonObject buildEmbed(Report report) {
        ConfigManager cfg = plugin.getConfigManager();
        JsonObject embed = new JsonObject();
        embed.addProperty("title", cfg.getWebhookTitle().replace("{id}", String.valueOf(report.getId())));
        // Closed wins over the priority flags, and high over low, the same order the GUIs use.
        String colour = report.isDeleted() ? cfg.getWebhookColorClosed()
                : report.isPriority() ? cfg.getWebhookColorPriority()
                : report.isLowPriority() ? cfg.getWebhookColorLowPriority()
                : cfg.getWebhookColorOpen();
        embed.addProperty("color", Integer.parseInt(colour.replace("#", ""), 16));

        JsonArray fields = new JsonArray();
        addField(fields, "reported-player", report.getReportedName(), true);
        addField(fields, "reporter", report.getReporterName(), true);
        addField(fields, "reason", report.getReason(), false);
        addField(fields, "discord", report.getDiscord(), true);
        addField(fields, "server", report.getServer(), true);
        addField(fields, "notes", report.getNotes(), false);
        addField(fields, "status", report.isDeleted()
                ? "Closed (" + TimeUtil.formatDeleteType(report.getDeleteType()) + ")" : "Open", true);
        addField(fields, "priority", report.isPriority() ? "High" : report.isLowPriority() ? "Low" : "Normal", true);
        if (cfg.isServerIpShowInDiscord())
            addField(fields, "server-ip", cfg.getServerDisplayName(report.getServerIp()), true);
        embed.add("fields", fields);

        // Bug reports name no player, so only player and staff reports get a head.
        String name = report.getReportedName();
        if (cfg.isWebhookThumbnailEnabled() && ("PLAYER".equals(report.getReportType()) || "STAFF".equals(report.getReportType()))
                && name != null && !name.isEmpty()) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", "https://mc-heads.net/avatar/" + name);
            embed.add("thumbnail", thumbnail);
        }
        // Discord rejects a footer without text.
        String footer = cfg.getWebhookFooter();
        if (footer != null && !footer.isEmpty()) {
            JsonObject footerObject = new JsonObject();
            footerObject.addProperty("text", footer);
            embed.add("footer", footerObject);
        }
        if (cfg.isWebhookShowTimestamp())
            embed.addProperty("timestamp", Instant.ofEpochMilli(report.getTimestamp()).toString());
        return embed;
    }

    private void addField(JsonArray fields, String key, String value, boolean inline) {
        if (value == null || !plugin.getConfigManager().webhookShowField(key)) return;
        // Reasons and notes may carry & colour codes, which Discord would show as text.
        String plain = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', value));
        // Discord rejects a field with an empty value.
        if (plain.isEmpty()) return;
        JsonObject field = new JsonObject();
        field.addProperty("name", plugin.getConfigManager().getWebhookLabel(key));
        field.addProperty("value", plain);
        field.addProperty("inline", inline);
        fields.add(field);
    }
}
