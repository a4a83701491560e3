/*
 * Gives typed, read-only access to the plugin's config.yml. Most getters read one path from the
 * plugin's in-memory Bukkit configuration on each call and return a built-in default when the path
 * is absent, so new values show up as soon as the file is reloaded. The constructor writes the
 * default file if none exists. reload() re-reads the file and then pushes the font choice and
 * strict flag into FontConverter, which holds its own copy of those two settings. A few getters
 * add logic on top: enum parsing with a fallback, reason lists that fall back to the general list,
 * per-key label defaults, and an IP-to-name lookup.
 */
package com.pelvelix;

import com.pelvelix.util.FontConverter;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public class ConfigManager {

    /**
     * The owning plugin's getConfig() is the only source of values, so nothing is cached here and
     * each read reflects the last load or reload.
     */
    private final ReportSystem plugin;

    public ConfigManager(ReportSystem plugin) {
        this.plugin = plugin;
        // This copies the bundled config.yml into the data folder only when no file exists yet, so
        // edits to an existing file are kept.
        plugin.saveDefaultConfig();
    }

    public void reload() {
        // The file must be re-read before the font settings are pushed, because getFont() and
        // isStrictFont() read the in-memory config; in the other order FontConverter would get the
        // old values.
        plugin.reloadConfig();
        FontConverter.setFont(getFont());
        FontConverter.setStrict(isStrictFont());
    }

    // --- General ---

    public String getTimezone() {
        // The value is returned as a raw zone id string, and nothing here checks that the zone is
        // valid.
        return plugin.getConfig().getString("timezone", "America/New_York");
    }

    // --- Font ---

    public FontConverter.Font getFont() {
        String raw = plugin.getConfig().getString("font", "MOJANGLES");
        try {
            // Upper-casing makes the match case-insensitive, so font: mojangles resolves to
            // MOJANGLES. An unknown name such as foo makes valueOf throw, and the method falls
            // back to MOJANGLES instead of failing.
            return FontConverter.Font.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException e) {
            return FontConverter.Font.MOJANGLES;
        }
    }

    /** Returns whether strict font conversion is enabled. */
    public boolean isStrictFont() {
        return plugin.getConfig().getBoolean("font-strict", false);
    }

    public boolean isAutoConvertPrefix() {
        return plugin.getConfig().getBoolean("auto-convert-prefix", false);
    }

    // --- Alerts ---

    public String getAlertsPrefix() {
        return plugin.getConfig().getString("alerts.prefix", "&6[ReportSystem]");
    }

    // --- Reports ---

    public String getConfirmationMessage() {
        return plugin.getConfig().getString("confirmation-message", "&aYour report has been submitted!");
    }

    public List<String> getReasons() {
        // Bukkit returns an empty list rather than null when the path is missing, and the
        // isEmpty() fallbacks in the reason getters below depend on that.
        return plugin.getConfig().getStringList("reasons");
    }

    // --- Server Selector ---

    public boolean isServerSelectorEnabled() {
        return plugin.getConfig().getBoolean("server-selector.enabled", false);
    }

    /**
     * Only the display text of each child under server-selector.options is collected, in the
     * section's key order. Children without a display entry are skipped, and a missing section
     * gives an empty list. For example, keys lobby (display Lobby) and test (no display) give
     * [Lobby].
     */
    public List<String> getServerOptions() {
        List<String> options = new ArrayList<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("server-selector.options");
        if (section == null) return options;
        // Passing false keeps the loop to direct children, so a nested path such as lobby.display
        // is not treated as an option of its own.
        for (String key : section.getKeys(false)) {
            String display = section.getString(key + ".display");
            if (display != null) options.add(display);
        }
        return options;
    }

    // --- Priority ---

    public boolean isAutoPriorityEnabled() {
        return plugin.getConfig().getBoolean("auto-priority.enabled", false);
    }

    public List<String> getHighPriorityGroups() {
        return plugin.getConfig().getStringList("auto-priority.high-priority-groups");
    }

    public List<String> getLowPriorityGroups() {
        return plugin.getConfig().getStringList("auto-priority.low-priority-groups");
    }

    // --- Suspicious detection ---

    public boolean isFastRejoinEnabled() {
        return plugin.getConfig().getBoolean("suspicious.fast-rejoin.enabled", true);
    }

    /**
     * No range check is made, so zero or negative numbers in the file reach callers unchanged; the
     * same holds for every other int getter in this class.
     */
    public int getFastRejoinTimes() {
        return plugin.getConfig().getInt("suspicious.fast-rejoin.times", 4);
    }

    public int getFastRejoinSeconds() {
        return plugin.getConfig().getInt("suspicious.fast-rejoin.seconds", 60);
    }

    public boolean isSameIPEnabled() {
        return plugin.getConfig().getBoolean("suspicious.same-ip.enabled", true);
    }

    public boolean isFrequentReportsEnabled() {
        return plugin.getConfig().getBoolean("suspicious.frequent-reports.enabled", true);
    }

    public int getFrequentReportCount() {
        return plugin.getConfig().getInt("suspicious.frequent-reports.count", 5);
    }

    public int getFrequentReportSeconds() {
        return plugin.getConfig().getInt("suspicious.frequent-reports.seconds", 300);
    }

    public List<String> getExemptFromSuspicion() {
        return plugin.getConfig().getStringList("suspicious.exempt-groups");
    }

    // --- Staff ---

    public List<String> getStaffGroups() {
        return plugin.getConfig().getStringList("staff.groups");
    }

    /**
     * An empty or missing bug-report-reasons list falls back to getReasons(), so an empty list
     * here cannot be told apart from an unset one.
     */
    public List<String> getBugReportReasons() {
        List<String> r = plugin.getConfig().getStringList("bug-report-reasons");
        return r.isEmpty() ? getReasons() : r;
    }

    /**
     * This uses the same fallback: an empty or missing staff.report-reasons list means the general
     * reasons are returned.
     */
    public List<String> getStaffReportReasons() {
        List<String> r = plugin.getConfig().getStringList("staff.report-reasons");
        return r.isEmpty() ? getReasons() : r;
    }

    /** Returns whether all offline players should be shown to staff. */
    public boolean isStaffShowAllOffline() {
        return plugin.getConfig().getBoolean("staff.show-all-offline", false);
    }

    // --- Sounds ---

    public String getSoundButtonClick() { return plugin.getConfig().getString("sounds.button-click", "UI_BUTTON_CLICK"); }
    /**
     * Sound values are returned as plain names; turning a name into a sound, and handling a bad
     * name, is left to the caller.
     */
    public String getSoundCycle()        { return plugin.getConfig().getString("sounds.cycle", "ITEM_BOOK_PAGE_TURN"); }
    public String getSoundSubmit()       { return plugin.getConfig().getString("sounds.submit", "ENTITY_PLAYER_LEVELUP"); }
    public String getSoundCancel()       { return plugin.getConfig().getString("sounds.cancel", "BLOCK_NOTE_BLOCK_BASS"); }
    public String getSoundPriority()     { return plugin.getConfig().getString("sounds.priority", "BLOCK_ANVIL_USE"); }
    public String getSoundDelete()       { return plugin.getConfig().getString("sounds.delete", "ENTITY_ITEM_BREAK"); }
    public String getSoundOpen()         { return plugin.getConfig().getString("sounds.open", "BLOCK_CHEST_OPEN"); }
    /**
     * These three aliases have no config keys of their own. Input-open follows sounds.open, and
     * note-book and page follow sounds.button-click, so changing those keys changes the aliases
     * too.
     */
    public String getSoundInputOpen()    { return getSoundOpen(); }
    public String getSoundNoteBook()     { return getSoundButtonClick(); }
    public String getSoundPage()         { return getSoundButtonClick(); }

    // --- Discord Webhook ---

    public boolean isWebhookEnabled() {
        return plugin.getConfig().getBoolean("discord-webhook.enabled", false);
    }

    public String getWebhookUrl() {
        // A missing key yields an empty string, not null.
        return plugin.getConfig().getString("discord-webhook.url", "");
    }

    /**
     * Colour values are returned as written, for example #44BB44, without any parsing; the same
     * holds for the other colour getters.
     */
    public String getWebhookColorOpen() {
        return plugin.getConfig().getString("discord-webhook.color-open", "#FFFFFF");
    }

    public String getWebhookColorClosed() {
        return plugin.getConfig().getString("discord-webhook.color-closed", "#44BB44");
    }

    public String getWebhookColorPriority() {
        return plugin.getConfig().getString("discord-webhook.color-priority", "#FFAA00");
    }

    public String getWebhookColorLowPriority() {
        return plugin.getConfig().getString("discord-webhook.color-low-priority", "#AAAAAA");
    }

    public boolean isWebhookThumbnailEnabled() {
        return plugin.getConfig().getBoolean("discord-webhook.thumbnail-enabled", true);
    }

    public String getWebhookTitle() {
        // The {id} token in the default title is left as is; no substitution happens in this
        // class.
        return plugin.getConfig().getString("discord-webhook.title", "Report #{id}");
    }

    public String getWebhookFooter() {
        return plugin.getConfig().getString("discord-webhook.footer", "ReportSystem");
    }

    public boolean isWebhookShowTimestamp() {
        return plugin.getConfig().getBoolean("discord-webhook.show-timestamp", true);
    }

    /** Returns whether a specific embed field should be shown. */
    public boolean webhookShowField(String fieldKey) {
        // The key is built by prefixing show-, so fieldKey reporter reads
        // discord-webhook.fields.show-reporter. Any field not listed in the file counts as shown.
        return plugin.getConfig().getBoolean("discord-webhook.fields.show-" + fieldKey, true);
    }

    /** Returns the configured label for a webhook field, falling back to a sensible default. */
    public String getWebhookLabel(String labelKey) {
        String def;
        // Each known key has a built-in English default, and an unknown key defaults to itself.
        // For example, getWebhookLabel("foo") returns foo unless discord-webhook.labels.foo is
        // set.
        switch (labelKey) {
            case "reported-player" -> def = "Reported Player";
            case "reporter"        -> def = "Reporter";
            case "reason"          -> def = "Reason";
            case "discord"         -> def = "Discord Contact";
            case "server"          -> def = "Server";
            case "notes"           -> def = "Notes";
            case "status"          -> def = "Status";
            case "priority"        -> def = "Priority";
            case "server-ip"       -> def = "Origin Server";
            default                -> def = labelKey;
        }
        return plugin.getConfig().getString("discord-webhook.labels." + labelKey, def);
    }

    // --- Server IP display ---

    public boolean isServerIpEnabled() {
        return plugin.getConfig().getBoolean("server-ip.enabled", false);
    }

    public String getServerIpOverride() {
        return plugin.getConfig().getString("server-ip.ip-override", "");
    }

    /** Returns the friendly name for a raw IP, or the IP itself if no mapping exists. */
    public String getServerDisplayName(String ip) {
        // Null and empty input are returned before any lookup, so the caller gets back exactly
        // what it passed.
        if (ip == null || ip.isEmpty()) return ip;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("server-ip.server-names");
        if (section != null) {
            String mapped = section.getString(ip);
            // An empty mapped name counts as no mapping, so the raw IP is shown rather than a
            // blank name.
            if (mapped != null && !mapped.isEmpty()) return mapped;
        }
        return ip;
    }

    public boolean isServerIpShowInDiscord() {
        return plugin.getConfig().getBoolean("server-ip.show-in-discord", true);
    }

    public String getServerIpLabel() {
        return plugin.getConfig().getString("server-ip.label", "Origin Server");
    }

    // --- Sync ---

    public String getServerName() {
        // SyncManager adds this name to each message it publishes and drops incoming messages that
        // carry it. Two servers that both keep the default Server-1 would therefore ignore each
        // other's events.
        return plugin.getConfig().getString("sync.server-name", "Server-1");
    }

    public String getDatabaseType() {
        // The type is returned as written, with no case folding or validation here.
        return plugin.getConfig().getString("sync.database.type", "sqlite");
    }

    public String getMySQLHost() {
        return plugin.getConfig().getString("sync.database.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return plugin.getConfig().getInt("sync.database.mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return plugin.getConfig().getString("sync.database.mysql.database", "reportsystem");
    }

    public String getMySQLUsername() {
        return plugin.getConfig().getString("sync.database.mysql.username", "root");
    }

    public String getMySQLPassword() {
        return plugin.getConfig().getString("sync.database.mysql.password", "");
    }

    public int getMySQLPoolSize() {
        return plugin.getConfig().getInt("sync.database.mysql.pool-size", 5);
    }

    /**
     * SyncManager.init() reads this flag when it runs; reload() does not re-run init, so flipping
     * the flag does not start or stop sync by itself.
     */
    public boolean isSyncRedisEnabled() {
        return plugin.getConfig().getBoolean("sync.redis.enabled", false);
    }

    public String getRedisHost() {
        return plugin.getConfig().getString("sync.redis.host", "localhost");
    }

    public int getRedisPort() {
        return plugin.getConfig().getInt("sync.redis.port", 6379);
    }

    public String getRedisPassword() {
        return plugin.getConfig().getString("sync.redis.password", "");
    }

    public String getRedisChannel() {
        // Publishing and subscribing both use this value, so every server that should share events
        // needs the same channel name.
        return plugin.getConfig().getString("sync.redis.channel", "reportsystem-sync");
    }

    // --- Update Checker ---

    public boolean isUpdateCheckerEnabled() {
        return plugin.getConfig().getBoolean("update-checker.enabled", true);
    }

    public boolean isUpdateCheckerNotifyInGame() {
        return plugin.getConfig().getBoolean("update-checker.notify-in-game", true);
    }
}
