/*
 * Keeps in-memory records of player behaviour plus two name lists persisted as YAML. Join and
 * report times are stored per UUID in sliding windows whose length, threshold and on/off switch
 * come from ConfigManager: record calls prune old entries and append, and the checks count entries
 * still inside the window at call time. The kill maps keep only the latest killer per victim and
 * the latest victim per killer. Known staff (with role) and known players are loaded from the
 * plugin data folder at construction, and the whole file is rewritten on each change. Fixed
 * cooldowns of 30 s for submissions and 800 ms for cycle clicks are checked against stored
 * timestamps.
 */
package com.pelvelix.manager;

import com.pelvelix.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tracker for suspicious player behavior.
 * Tracks rapid rejoins and frequent reporters.
 */
public class PlayerTracker {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;

    /** Timestamps of last joins per player (UUID → list of join times) */
    private final Map<UUID, List<Long>> joinTimes = new ConcurrentHashMap<>();

    /** Timestamps of last reports per player (UUID → list of report times) */
    private final Map<UUID, List<Long>> reportTimes = new ConcurrentHashMap<>();

    /** Last PvP kill: victim UUID → killer UUID */
    private final Map<UUID, UUID> killedBy = new ConcurrentHashMap<>();

    /** Last PvP kill: killer UUID → victim UUID (dead player) */
    private final Map<UUID, UUID> lastKillOf = new ConcurrentHashMap<>();

    /**
     * UUID to name of known staff; kept in step with knownStaffRole, and both are written together
     * to known_staff.yml.
     */
    private final Map<UUID, String> knownStaff  = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownStaffRole = new ConcurrentHashMap<>(); // UUID → role name
    /**
     * UUID to name of known players, persisted to known_players.yml.
     */
    private final Map<UUID, String> knownPlayers = new ConcurrentHashMap<>();

    // Anti-spam tracking
    private final Map<UUID, Long> lastSubmitTime = new ConcurrentHashMap<>();
    /**
     * Time of the last cycle click per player, compared against an 800 ms limit.
     */
    private final Map<UUID, Long> lastCycleTime  = new ConcurrentHashMap<>();

    /**
     * Both YAML lists load right away, so the plugin data folder must be usable when the tracker
     * is built; missing files leave the maps empty.
     */
    public PlayerTracker(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        loadKnownStaff();
        loadKnownPlayers();
    }

    // ── Join tracking ──────────────────────────────────────────────

    public void recordJoin(UUID uuid) {
        long now = System.currentTimeMillis();
        // The 1000L literal makes the multiplication long, so 30 seconds becomes 30000 ms.
        long windowMs = configManager.getFastRejoinSeconds() * 1000L;
        long cutoff = now - windowMs;

        // computeIfAbsent on a ConcurrentHashMap creates the list atomically, so two first joins
        // for one UUID share the same list.
        List<Long> times = joinTimes.computeIfAbsent(uuid, k -> Collections.synchronizedList(new ArrayList<>()));
        // Locking the list makes prune and append one step; a synchronized list guards single
        // calls only.
        synchronized (times) {
            // Pruning happens only here, on the player's next join, so stale entries can linger
            // and the checks filter by time again.
            times.removeIf(t -> t < cutoff);
            times.add(now);
        }
    }

    public boolean isFastRejoin(UUID uuid) {
        if (!configManager.isFastRejoinEnabled()) return false;
        List<Long> times = joinTimes.get(uuid);
        if (times == null) return false;

        long windowMs = configManager.getFastRejoinSeconds() * 1000L;
        long cutoff = System.currentTimeMillis() - windowMs;

        // Streaming over a synchronized list must hold its lock, or a concurrent recordJoin could
        // break the iteration.
        synchronized (times) {
            long recentCount = times.stream().filter(t -> t >= cutoff).count();
            // Example: window 60 s, threshold 3, joins at 0, 20 and 50 s; checked at 55 s all
            // three count (true), checked at 70 s the cutoff is 10 s and only two remain (false).
            return recentCount >= configManager.getFastRejoinTimes();
        }
    }

    public Set<UUID> getFastRejoinSuspects() {
        Set<UUID> suspects = new HashSet<>();
        // Copying the keys gives a fixed snapshot to iterate; when the feature is disabled every
        // check is false and the set comes back empty.
        for (UUID uuid : new ArrayList<>(joinTimes.keySet())) {
            if (isFastRejoin(uuid)) suspects.add(uuid);
        }
        return suspects;
    }

    // ── Report frequency tracking ──────────────────────────────────

    public void recordReport(UUID uuid) {
        long now = System.currentTimeMillis();
        // Same sliding-window scheme as joins, using the frequent-report window seconds and count.
        long windowMs = configManager.getFrequentReportSeconds() * 1000L;
        long cutoff = now - windowMs;

        List<Long> times = reportTimes.computeIfAbsent(uuid, k -> Collections.synchronizedList(new ArrayList<>()));
        synchronized (times) {
            times.removeIf(t -> t < cutoff);
            times.add(now);
        }
    }

    public boolean isFrequentReporter(UUID uuid) {
        if (!configManager.isFrequentReportsEnabled()) return false;
        List<Long> times = reportTimes.get(uuid);
        if (times == null) return false;

        long windowMs = configManager.getFrequentReportSeconds() * 1000L;
        long cutoff = System.currentTimeMillis() - windowMs;

        synchronized (times) {
            // Counts only reports at or after the cutoff, because the list was pruned only at the
            // last recordReport.
            long count = times.stream().filter(t -> t >= cutoff).count();
            return count >= configManager.getFrequentReportCount();
        }
    }

    public Set<UUID> getFrequentReporterSuspects() {
        Set<UUID> suspects = new HashSet<>();
        // Snapshot of keys as in getFastRejoinSuspects; empty result when frequent-report tracking
        // is disabled.
        for (UUID uuid : new ArrayList<>(reportTimes.keySet())) {
            if (isFrequentReporter(uuid)) suspects.add(uuid);
        }
        return suspects;
    }

    // ── Kill tracking ─────────────────────────────────────────────

    public void recordKill(UUID killer, UUID victim) {
        // Each map keeps only the latest pair: a new death of the same victim overwrites killedBy
        // and a new kill by the same killer overwrites lastKillOf; nothing in this class removes
        // entries.
        killedBy.put(victim, killer);
        lastKillOf.put(killer, victim);
    }

    /**
     * Null when no kill involving that player has been recorded.
     */
    public UUID getLastKilledBy(UUID victim)       { return killedBy.get(victim); }
    public UUID getLastKilledPlayer(UUID killer)   { return lastKillOf.get(killer); }

    // ── Suspicion check ───────────────────────────────────────────

    /** True if player is flagged for any suspicious behavior. */
    public boolean isSuspicious(UUID uuid) {
        // Short-circuits, so the report check is skipped once fast rejoin is true; each part is
        // false when its feature is disabled.
        return isFastRejoin(uuid) || isFrequentReporter(uuid);
    }

    // ── Membership tagging ────────────────────────────────────────

    public void markAsKnownStaff(UUID uuid, String name, String role) {
        // Both maps are filled before saving so the written entry pairs name and role.
        knownStaff.put(uuid, name);
        knownStaffRole.put(uuid, role);
        saveKnownStaff();
    }

    public void removeKnownStaff(UUID uuid) {
        // Saves only when an entry existed, so removing an unknown UUID causes no disk write.
        if (knownStaff.remove(uuid) != null) {
            knownStaffRole.remove(uuid);
            saveKnownStaff();
        }
    }

    /**
     * Synchronized on the tracker so concurrent saves write the file one at a time; each save
     * rewrites every entry.
     */
    private synchronized void saveKnownStaff() {
        File file = knownStaffFile();
        YamlConfiguration cfg = new YamlConfiguration();
        for (Map.Entry<UUID, String> e : knownStaff.entrySet())
            cfg.set(e.getKey().toString(), e.getValue() + "|" + knownStaffRole.getOrDefault(e.getKey(), "Staff"));
        try { cfg.save(file); }
        catch (IOException ex) { plugin.getLogger().warning("Could not save known_staff.yml: " + ex.getMessage()); }
    }

    private void loadKnownStaff() {
        File file = knownStaffFile();
        // No file yet means no known staff; the maps stay empty.
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        for (String key : cfg.getKeys(false)) {
            // Keys that are not valid UUIDs make UUID.fromString throw IllegalArgumentException
            // and are skipped.
            try {
                String raw = cfg.getString(key, "");
                // Splitting on the last pipe keeps pipes inside the name: "a|b|Mod" gives name
                // "a|b" and role "Mod".
                int sep = raw.lastIndexOf('|');
                if (sep >= 0) {
                    knownStaff.put(UUID.fromString(key), raw.substring(0, sep));
                    knownStaffRole.put(UUID.fromString(key), raw.substring(sep + 1));
                } else {
                    // Values without a pipe are treated as a bare name and get the default role
                    // "Staff".
                    knownStaff.put(UUID.fromString(key), raw);
                    knownStaffRole.put(UUID.fromString(key), "Staff");
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private File knownStaffFile() {
        // mkdirs on every lookup lets the first save work before the data folder exists; when it
        // already exists nothing changes.
        plugin.getDataFolder().mkdirs();
        return new File(plugin.getDataFolder(), "known_staff.yml");
    }

    /**
     * Read-only view of the live map, so later changes show through but callers cannot modify it.
     */
    public Map<UUID, String> getKnownStaff()            { return Collections.unmodifiableMap(knownStaff); }
    /**
     * Unknown UUIDs get "Staff", the same default used when saving and loading.
     */
    public String getKnownStaffRole(UUID uuid)           { return knownStaffRole.getOrDefault(uuid, "Staff"); }

    /**
     * Replaces any earlier name for the UUID and rewrites known_players.yml in full.
     */
    public void markAsKnownPlayer(UUID uuid, String name) {
        knownPlayers.put(uuid, name);
        saveKnownPlayers();
    }

    private synchronized void saveKnownPlayers() {
        File file = knownPlayersFile();
        YamlConfiguration cfg = new YamlConfiguration();
        // One plain name per UUID key, unlike the name and role pair in the staff file.
        for (Map.Entry<UUID, String> e : knownPlayers.entrySet())
            cfg.set(e.getKey().toString(), e.getValue());
        try { cfg.save(file); }
        catch (IOException ex) { plugin.getLogger().warning("Could not save known_players.yml: " + ex.getMessage()); }
    }

    private void loadKnownPlayers() {
        File file = knownPlayersFile();
        if (!file.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        for (String key : cfg.getKeys(false)) {
            // Keys that are not valid UUIDs are skipped via the caught IllegalArgumentException.
            try { knownPlayers.put(UUID.fromString(key), cfg.getString(key)); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    private File knownPlayersFile() {
        plugin.getDataFolder().mkdirs();
        return new File(plugin.getDataFolder(), "known_players.yml");
    }

    public Map<UUID, String> getKnownPlayers() { return Collections.unmodifiableMap(knownPlayers); }

    // ── Anti-spam ─────────────────────────────────────────────────

    public void recordSubmit(UUID uuid) {
        lastSubmitTime.put(uuid, System.currentTimeMillis());
    }

    public boolean isOnReportCooldown(UUID uuid) {
        Long last = lastSubmitTime.get(uuid);
        // True while under 30 s have passed since the last recordSubmit; a player who never
        // submitted is never on cooldown.
        return last != null && System.currentTimeMillis() - last < 30_000;
    }

    public long getRemainingCooldown(UUID uuid) {
        Long last = lastSubmitTime.get(uuid);
        if (last == null) return 0;
        // Milliseconds left, floored at 0: submit at 0 and ask at 12000 ms gives 18000; after 30 s
        // it gives 0.
        return Math.max(0, 30_000 - (System.currentTimeMillis() - last));
    }

    public void recordCycleClick(UUID uuid) {
        lastCycleTime.put(uuid, System.currentTimeMillis());
    }

    public boolean isCycleRateLimited(UUID uuid) {
        Long last = lastCycleTime.get(uuid);
        // Checking does not update the time, only recordCycleClick does; clicks at 0 and 500 ms
        // are limited, at 800 ms no longer.
        return last != null && System.currentTimeMillis() - last < 800;
    }
}
