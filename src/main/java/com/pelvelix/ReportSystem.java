/*
 * Serves as the plugin entry point. It builds the managers, loads stored reports off the main
 * thread, and then registers listeners and commands on the next tick. It also owns shared state:
 * per-player form state, cached report and suspicious-player lists, and the set of players who
 * currently receive staff alerts. The alert methods keep that set in step with the database. An
 * explicit off is stored so it survives rejoins, while a permitted player with nothing stored
 * starts with alerts on.
 */
package com.pelvelix;

import com.pelvelix.command.RSCommand;
import com.pelvelix.command.ReloadCommand;
import com.pelvelix.command.ReportCommand;
import com.pelvelix.command.ReportsCommand;
import com.pelvelix.command.SuspiciousCommand;
import com.pelvelix.data.FormState;
import com.pelvelix.data.Report;
import com.pelvelix.data.SuspiciousPlayer;
import com.pelvelix.inventory.gui.GUIListener;
import com.pelvelix.inventory.gui.GUIManager;
import com.pelvelix.inventory.impl.SuspiciousGUI;
import com.pelvelix.libs.com.tcoded.folialib.FoliaLib;
import com.pelvelix.listener.ChatListener;
import com.pelvelix.listener.PlayerListener;
import com.pelvelix.manager.ChatInputManager;
import com.pelvelix.manager.PlayerTracker;
import com.pelvelix.util.FontConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lombok generates a getter for every field except alertsEnabled, which is reachable only through
 * the alert methods below.
 */
@Getter
public class ReportSystem extends JavaPlugin {

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private GUIManager guiManager;
    private ChatInputManager chatInputManager;
    private PlayerTracker playerTracker;
    private DiscordWebhookManager discordWebhookManager;
    private SyncManager syncManager;
    private FoliaLib foliaLib;
    private UpdateChecker updateChecker;

    /**
     * This is a plain HashMap with no synchronization, so its reads and writes need to stay on a
     * single thread.
     */
    private final Map<UUID, FormState> formStates = new HashMap<>();

    // Updated asynchronously, read from other threads — must be volatile
    @Setter private volatile List<Report> cachedReports;
    @Setter private volatile List<SuspiciousPlayer> cachedSuspiciousPlayers;

    // Concurrent set of players with alerts turned on
    @Getter(AccessLevel.NONE)
    private final Set<UUID> alertsEnabled = ConcurrentHashMap.newKeySet();

    /**
     * FoliaLib is created first because every later step schedules through it, and the config is
     * loaded before the font settings because they are read from it.
     */
    @Override
    public void onEnable() {
        foliaLib = new FoliaLib(this);
        configManager = new ConfigManager(this);

        // Apply font + strict mode
        FontConverter.setFont(configManager.getFont());
        FontConverter.setStrict(configManager.isStrictFont());

        databaseManager = new DatabaseManager(this);
        guiManager = new GUIManager();
        chatInputManager = new ChatInputManager();
        playerTracker = new PlayerTracker(this, configManager);
        discordWebhookManager = new DiscordWebhookManager(this);
        syncManager = new SyncManager(this);
        updateChecker = new UpdateChecker(this);

        // Database I/O on the async thread; GUI/listener registration back on the main thread.
        foliaLib.getScheduler().runAsync(t -> {
            // init() runs before the summaries are read, and listeners and commands are registered
            // only after this async block, so no command or event handler is active before the
            // database is set up.
            databaseManager.init();
            cachedReports = databaseManager.getReportSummaries();
            cachedSuspiciousPlayers = SuspiciousGUI.buildList(this);

            // This hops to the next scheduler tick, so Redis sync, event registration and the
            // update check start only after both caches are filled.
            foliaLib.getScheduler().runNextTick(t2 -> {
                syncManager.init();
                registerListenersAndCommands();
                updateChecker.check();
                getLogger().info("ReportSystem enabled successfully.");
            });
        });
    }

    private void registerListenersAndCommands() {
        getServer().getPluginManager().registerEvents(new GUIListener(guiManager), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this, playerTracker), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this, chatInputManager), this);

        ReportCommand reportCmd = new ReportCommand(this);
        getCommand("report").setExecutor(reportCmd);
        getCommand("report").setTabCompleter(reportCmd);
        getCommand("reports").setExecutor(new ReportsCommand(this));
        getCommand("suspicious").setExecutor(new SuspiciousCommand(this));
        getCommand("rsreload").setExecutor(new ReloadCommand(this));
        RSCommand rsCmd = new RSCommand(this);
        getCommand("rs").setExecutor(rsCmd);
        getCommand("rs").setTabCompleter(rsCmd);
    }

    public void notifyAlerts(String message, UUID excludeUUID) {
        String rawPrefix = configManager.getAlertsPrefix();
        // The prefix goes through apply() when auto-convert-prefix is on and through applyStrict()
        // otherwise, while the message always uses applyStrict(). Both conversions run on the
        // calling thread, before the hop to the next tick.
        String prefix = configManager.isAutoConvertPrefix() ? FontConverter.apply(rawPrefix) : FontConverter.applyStrict(rawPrefix);
        String colored = prefix + " " + FontConverter.applyStrict(message);
        // Hop to the next tick, then runAtEntity per player to route the send
        // to that player's own region.
        foliaLib.getScheduler().runNextTick(t -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // A null excludeUUID leaves no one out. Besides not being excluded, a player needs
                // the reportsystem.alerts permission and alerts switched on to receive the
                // message.
                if (excludeUUID != null && p.getUniqueId().equals(excludeUUID)) continue;
                if (!p.hasPermission("reportsystem.alerts")) continue;
                if (!alertsEnabled.contains(p.getUniqueId())) continue;
                foliaLib.getScheduler().runAtEntity(p, task -> p.sendMessage(colored));
            }
        });
    }

    /** Synchronously toggles in-memory state and queues the DB write asynchronously. */
    public boolean toggleAlert(UUID uuid) {
        // The return value is the new state: true means alerts were just turned on. The in-memory
        // set changes at once, while the stored value is written later by an async task.
        if (alertsEnabled.contains(uuid)) {
            alertsEnabled.remove(uuid);
            // Stored as off, not deleted, so the next join does not take it for no choice.
            foliaLib.getScheduler().runAsync(t -> databaseManager.saveAlertEnabled(uuid, false));
            return false;
        } else {
            alertsEnabled.add(uuid);
            foliaLib.getScheduler().runAsync(t -> databaseManager.saveAlertEnabled(uuid, true));
            return true;
        }
    }

    /**
     * Loads the stored alert preference for a player and sets in-memory state.
     * Without the permission the stored preference is cleared.
     */
    public void loadAlertState(UUID uuid, boolean hasPerm) {
        // The database calls run on the caller's thread. There are four cases: without permission,
        // both memory and the stored value are cleared; a stored on adds the player; nothing
        // stored adds the player and saves on; a stored off leaves the player out. For example, a
        // new staff member with no stored row gets alerts on and a saved true.
        if (!hasPerm) {
            alertsEnabled.remove(uuid);
            databaseManager.removeAlertEnabled(uuid);
            return;
        }
        if (databaseManager.hasAlertEnabled(uuid)) {
            alertsEnabled.add(uuid);
        } else if (!databaseManager.hasAlertSetting(uuid)) {
            // Nothing stored — default on and persist
            alertsEnabled.add(uuid);
            databaseManager.saveAlertEnabled(uuid, true);
        }
    }

    /** Removes a player from in-memory alert state (DB row kept). */
    public void evictAlertState(UUID uuid) {
        // Only memory is cleared, so the next loadAlertState reads the stored choice again.
        alertsEnabled.remove(uuid);
    }

    @Override
    public void onDisable() {
        // Sync is shut down before the database closes, and the null check covers a disable that
        // happens before onEnable has created the sync manager.
        if (syncManager != null) syncManager.shutdown();
        databaseManager.close();
        getLogger().info("ReportSystem disabled.");
    }
}
