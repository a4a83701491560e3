package com.pelvelix.listener;

import com.pelvelix.ReportSystem;
import com.pelvelix.inventory.impl.StaffSelectGUI;
import com.pelvelix.manager.PlayerTracker;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Feeds the tracker, the database and the alert state from joins, quits and deaths. Everything
 * read from the player or the config is read on the event thread; file, database and LuckPerms
 * work runs async.
 */
public class PlayerListener implements Listener {

    private final ReportSystem plugin;
    private final PlayerTracker playerTracker;

    public PlayerListener(ReportSystem plugin, PlayerTracker playerTracker) {
        this.plugin = plugin;
        this.playerTracker = playerTracker;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        // Either part can be missing, e.g. for a player whose address never resolved; the
        // database then stores no address.
        InetSocketAddress address = player.getAddress();
        String ip = address != null && address.getAddress() != null ? address.getAddress().getHostAddress() : null;
        boolean hasAlertsPerm = player.hasPermission("reportsystem.alerts");
        List<String> staffGroups = plugin.getConfigManager().getStaffGroups();
        boolean lpEnabled = Bukkit.getPluginManager().isPluginEnabled("LuckPerms");

        // Recorded at once, so joins in quick succession are all counted.
        playerTracker.recordJoin(uuid);

        plugin.getFoliaLib().getScheduler().runAsync(t -> {
            // The tracker rewrites known_players.yml on every change, so this stays off the main
            // thread.
            playerTracker.markAsKnownPlayer(uuid, name);
            plugin.getDatabaseManager().recordPlayer(uuid, name, ip);
            plugin.loadAlertState(uuid, hasAlertsPerm);
            // With no staff groups the staff picker lists every online player and needs no
            // roster, and without LuckPerms there is nothing to check the groups against.
            if (!staffGroups.isEmpty() && lpEnabled) updateKnownStaff(uuid, name, staffGroups);
        });

        plugin.getUpdateChecker().notifyIfUpdate(player);
    }

    /**
     * Keeps the staff roster in step with LuckPerms, so staff show in the picker (with their role)
     * while offline, and a player who lost their staff group drops out of it. Runs async because
     * loadUser blocks.
     */
    private void updateKnownStaff(UUID uuid, String name, List<String> staffGroups) {
        // The catch covers LuckPerms reporting enabled while its classes cannot be loaded, and a
        // failed user load; the roster is then left as it was.
        try {
            RegisteredServiceProvider<LuckPerms> lpProvider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
            if (lpProvider == null) return;
            User lpUser = lpProvider.getProvider().getUserManager().getUser(uuid);
            if (lpUser == null) lpUser = lpProvider.getProvider().getUserManager().loadUser(uuid).get();
            if (StaffSelectGUI.isStaffMember(lpUser, staffGroups)) {
                playerTracker.markAsKnownStaff(uuid, name, StaffSelectGUI.getHighestRole(lpUser, staffGroups));
            } else {
                playerTracker.removeKnownStaff(uuid);
            }
        } catch (NoClassDefFoundError | Exception ignored) {}
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Only the in-memory state goes; the stored preference is loaded again on the next join.
        plugin.evictAlertState(event.getPlayer().getUniqueId());
        // A prompt left waiting would take the first chat line after a rejoin.
        plugin.getChatInputManager().cancel(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        // Only player kills count; they feed the "killed you" / "you killed" shortcuts of the
        // player picker.
        if (killer != null) playerTracker.recordKill(killer.getUniqueId(), victim.getUniqueId());
    }
}
