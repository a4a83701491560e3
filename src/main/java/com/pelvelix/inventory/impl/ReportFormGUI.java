/*
 * Builds the 54-slot chest menu where a player fills in and submits a report against another
 * player: the target's name, a reason, an optional server, contact and notes. Every button is
 * rebuilt from the shared FormState each time decorate runs. The reason and server buttons advance
 * an index and call decorate again. The name, contact, notes and type buttons hand off to another
 * menu or to chat input, then open a fresh form on the same state. Submit validates on the main
 * thread and starts the cooldown, then saves and raises alerts in an async task, and clears the
 * state and notifies on the next tick.
 */
package com.pelvelix.inventory.impl;

import com.pelvelix.ConfigManager;
import com.pelvelix.ReportSystem;
import com.pelvelix.data.FormState;
import com.pelvelix.data.Report;
import com.pelvelix.inventory.InventoryButton;
import com.pelvelix.inventory.InventoryGUI;
import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;
import com.pelvelix.util.FontConverter;
import com.pelvelix.util.ItemBuilder;
import com.pelvelix.util.SkullUtil;
import com.pelvelix.util.SoundUtil;

import java.net.InetAddress;
import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Main form tab for player reports.
 *
 * Layout (54-slot):
 *   Row 0 (0-8)  : slot 4 = cycle to next report type
 *   Row 1 (9-17) : slot 11 = username input, slot 15 = reason cycle, slot 13 = server selector (if enabled)
 *   Row 2 (18-26): spacer
 *   Row 3 (27-35): slot 29 = discord input, slot 33 = notes input
 *   Row 4 (36-44): spacer
 *   Row 5 (45-53): slot 47 = cancel, slot 51 = submit
 */
public class ReportFormGUI extends InventoryGUI {

    /**
     * Slot indexes into the grid are counted as row * 9 + column, so 11 is row 1, column 2, and 51
     * is row 5, column 6.
     */
    private static final int SLOT_USERNAME = 11;
    private static final int SLOT_REASON   = 15;
    private static final int SLOT_SERVER   = 13;
    private static final int SLOT_DISCORD  = 29;
    private static final int SLOT_NOTES    = 33;
    private static final int SLOT_CANCEL   = 47;
    private static final int SLOT_SUBMIT   = 51;

    /**
     * Gives access to config, the GUI, chat-input and tracker managers, the scheduler, the
     * database and alerts.
     */
    private final ReportSystem plugin;
    /**
     * Mutable form data that outlives this menu: the picker, the bug form and the chat callbacks
     * keep writing to it, and each reopened form is built on this same object.
     */
    private final FormState state;

    /**
     * Takes the existing state rather than a fresh one, so values typed earlier survive reopening
     * the form.
     */
    public ReportFormGUI(ReportSystem plugin, FormState state) {
        this.plugin = plugin;
        this.state  = state;
        // Forcing the type here means state arriving from the bug form, which set it to BUG, is
        // labelled PLAYER again whenever this form is built.
        state.reportType = "PLAYER";
    }

    @Override
    protected Inventory createInventory() {
        // The inventory has no holder, and the title's colour codes are converted by
        // FontConverter.
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lReport a Player"));
    }

    @Override
    public void decorate(Player player) {
        // Clearing both buttons and items first lets decorate be called again after each cycle
        // click and rebuild from scratch.
        clearButtons();
        getInventory().clear();

        // The click handlers below use the config and reason list captured here, not fresh reads
        // at click time.
        ConfigManager cfg = plugin.getConfigManager();
        List<String> reasons = cfg.getReasons();

        // ── filler ────────────────────────────────────────────────────────────────
        fillAll();

        // ── type cycle button (slot 4) ────────────────────────────────────────────
        // reflects which type is currently shown; clicking moves to the next type
        addTypeCycleButton(player);

        // ── username / player selector (slot 11) ─────────────────────────────────
        boolean usernameSet = (state.reportedUsername != null && !state.reportedUsername.isEmpty());
        // usernameSet is fixed at render time, so the skull or name tag shown only changes on the
        // next decorate.
        String usernameTitle = usernameSet
            ? "&aWho are you reporting: &f" + state.reportedUsername
            : "&c&lWho are you reporting";
        addButton(SLOT_USERNAME, new InventoryButton()
            .creator(p -> usernameSet
                ? SkullUtil.buildSkull(state.reportedUsername, usernameTitle,
                    "&7Click to change.", "&7", "&aPlayer selected.")
                : ItemBuilder.build(XMaterial.NAME_TAG,
                    usernameTitle,
                    "&7",
                    "&7Click to browse online players.",
                    "&c&l* Required"))
            .consumer(e -> {
                // The menu only ever opens for players, so the clicker is cast to Player.
                Player clicker = (Player) e.getWhoClicked();
                SoundUtil.play(clicker, cfg.getSoundButtonClick());
                // The picker gets the same state plus this menu as its last argument.
                PlayerSelectGUI picker = new PlayerSelectGUI(plugin, clicker, state, this);
                plugin.getGuiManager().openGUI(picker, clicker);
            })
        );

        // ── reason cycle (slot 15) ─────────────────────────────────────────────────
        if (!reasons.isEmpty() && state.reasonIndex >= reasons.size()) state.reasonIndex = 0;
        // The clamp just above resets a stale index: with index 5 and only 3 reasons it becomes 0.
        // With no reasons at all, a warning label is shown instead of calling get.
        String currentReason = reasons.isEmpty() ? "&cNo reasons configured" : reasons.get(state.reasonIndex);
        addButton(SLOT_REASON, new InventoryButton()
            .creator(p -> ItemBuilder.build(XMaterial.PAPER,
                "&c&lReason: &r" + currentReason,
                "&7",
                "&7Click to cycle through reasons.",
                "&7",
                "&c&l* Required"))
            .consumer(e -> {
                Player clicker = (Player) e.getWhoClicked();
                SoundUtil.play(clicker, cfg.getSoundCycle());
                if (!reasons.isEmpty()) {
                    // Wraps around: with 3 reasons, index 2 becomes (2 + 1) % 3 = 0. The isEmpty
                    // guard avoids a modulo by zero, which would throw ArithmeticException.
                    state.reasonIndex = (state.reasonIndex + 1) % reasons.size();
                }
                // Redraws this same menu so the new reason shows at once without reopening it.
                decorate(clicker);
            })
        );

        // ── server selector (slot 13, only when enabled) ──────────────────────────
        if (cfg.isServerSelectorEnabled()) {
            // Mirrors the reason cycle: clamp a stale index, show a warning when the list is
            // empty, and wrap on click.
            List<String> servers = cfg.getServerOptions();
            if (!servers.isEmpty() && state.serverIndex >= servers.size()) state.serverIndex = 0;
            String currentServer = servers.isEmpty() ? "&cNo servers configured" : servers.get(state.serverIndex);
            addButton(SLOT_SERVER, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.COMPASS,
                    "&aServer: &r" + currentServer,
                    "&7",
                    "&7Click to cycle through servers."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, cfg.getSoundCycle());
                    if (!servers.isEmpty()) {
                        state.serverIndex = (state.serverIndex + 1) % servers.size();
                    }
                    decorate(clicker);
                })
            );
        }

        // ── discord (slot 29) — optional ──────────────────────────────────────────
        boolean discordSet = !state.discord.isEmpty();
        // With no contact set, the title shows an optional hint. Otherwise it shows the stored
        // value.
        String discordTitle = discordSet ? "&bContact: &f" + state.discord : "&7Add contact &7(Optional)";
        addButton(SLOT_DISCORD, new InventoryButton()
            .creator(p -> ItemBuilder.build(XMaterial.BLUE_DYE,
                discordTitle,
                "&7",
                discordSet ? "&7Click to change." : "&7Add your Discord username.",
                "&7Leave blank if you don't want to be contacted."))
            .consumer(e -> {
                Player clicker = (Player) e.getWhoClicked();
                SoundUtil.play(clicker, cfg.getSoundButtonClick());
                // The menu is closed so the player can type in chat.
                clicker.closeInventory();
                // Any earlier pending input for this player is cancelled first, so only this
                // callback receives the next chat line.
                plugin.getChatInputManager().cancel(clicker.getUniqueId());
                clicker.sendMessage(FontConverter.apply("&bType your Discord username, or type &fskip &bto leave blank:"));
                plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), input -> {
                    // Typing "skip" in any case clears the field. Any other input is trimmed, so "
                    // name  " is stored as "name".
                    state.discord = input.equalsIgnoreCase("skip") ? "" : input.trim();
                    // A new ReportFormGUI is built over the same state on the next tick, so its
                    // labels reflect the value just entered.
                    plugin.getFoliaLib().getScheduler().runNextTick(t ->
                        plugin.getGuiManager().openGUI(new ReportFormGUI(plugin, state), clicker));
                });
            })
        );

        // ── notes (slot 33) — optional ────────────────────────────────────────────
        boolean notesSet = !state.notes.isEmpty();
        // Works the same way as the contact button, but writes to state.notes.
        String notesTitle = notesSet ? "&dAdditional Info: &f" + state.notes : "&7Additional Info &7(Optional)";
        addButton(SLOT_NOTES, new InventoryButton()
            .creator(p -> ItemBuilder.build(XMaterial.WRITABLE_BOOK,
                notesTitle,
                "&7",
                notesSet ? "&7Click to change." : "&7Add any extra context.",
                "&7Optional — any extra details."))
            .consumer(e -> {
                Player clicker = (Player) e.getWhoClicked();
                SoundUtil.play(clicker, cfg.getSoundButtonClick());
                clicker.closeInventory();
                plugin.getChatInputManager().cancel(clicker.getUniqueId());
                clicker.sendMessage(FontConverter.apply("&dType any additional info, or type &fskip &dto leave blank:"));
                plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), input -> {
                    // As with contact, "skip" clears the field, and anything else is trimmed and
                    // stored.
                    state.notes = input.equalsIgnoreCase("skip") ? "" : input.trim();
                    plugin.getFoliaLib().getScheduler().runNextTick(t ->
                        plugin.getGuiManager().openGUI(new ReportFormGUI(plugin, state), clicker));
                });
            })
        );

        // ── cancel (slot 47) ───────────────────────────────────────────────────────
        addButton(SLOT_CANCEL, new InventoryButton()
            .creator(p -> ItemBuilder.build(XMaterial.RED_WOOL,
                "&c&lCancel",
                "&7Back out without submitting."))
            .consumer(e -> {
                Player clicker = (Player) e.getWhoClicked();
                SoundUtil.play(clicker, cfg.getSoundCancel());
                // Dropping the player's entry from the plugin's form-state map discards everything
                // entered so far.
                plugin.getFormStates().remove(clicker.getUniqueId());
                clicker.closeInventory();
            })
        );

        // ── submit (slot 51) ───────────────────────────────────────────────────────
        boolean onCooldown = plugin.getPlayerTracker().isOnReportCooldown(player.getUniqueId());
        // The remaining time is only fetched while on cooldown. It is reported in milliseconds and
        // shown as whole seconds plus one.
        long cdRemaining = onCooldown ? plugin.getPlayerTracker().getRemainingCooldown(player.getUniqueId()) : 0;
        addButton(SLOT_SUBMIT, new InventoryButton()
            .creator(p -> {
                // The cooldown label takes precedence over the missing-player label. For example,
                // 2500 ms remaining shows as 2500 / 1000 + 1 = 3s, and 400 ms shows as 1s.
                if (onCooldown) {
                    return ItemBuilder.build(XMaterial.GRAY_WOOL,
                        "&7&lSubmit Report",
                        "&cWait &f" + (cdRemaining / 1000 + 1) + "s &cbefore submitting again.");
                }
                if (state.reportedUsername.isEmpty()) {
                    return ItemBuilder.build(XMaterial.GRAY_WOOL,
                        "&7&lSubmit Report",
                        "&cSelect a player first.",
                        "&c&l* Player is required.");
                }
                // The green submit button only appears when there is no cooldown and a name has
                // been chosen.
                return ItemBuilder.build(XMaterial.LIME_WOOL,
                    "&a&lSubmit Report",
                    "&7Click to submit your report.");
            })
            .consumer(e -> {
                // Checks run in order, and the first one that fails plays the cancel sound, sends
                // a message and stops: cooldown, no name, self-report, exempt target.
                Player clicker = (Player) e.getWhoClicked();

                // cooldown check
                if (plugin.getPlayerTracker().isOnReportCooldown(clicker.getUniqueId())) {
                    // Runs when the menu was drawn before the cooldown started, or when a second
                    // click arrives after recordSubmit.
                    SoundUtil.play(clicker, cfg.getSoundCancel());
                    long rem = plugin.getPlayerTracker().getRemainingCooldown(clicker.getUniqueId());
                    clicker.sendMessage(FontConverter.apply(
                        "&cWait &f" + (rem / 1000 + 1) + "s &cbefore submitting again."));
                    return;
                }

                // validation
                if (state.reportedUsername.isEmpty()) {
                    SoundUtil.play(clicker, cfg.getSoundCancel());
                    clicker.sendMessage(FontConverter.apply("&cYou need to select a player before submitting."));
                    return;
                }
                // The self-report comparison ignores case, so "Steve" reporting "steve" is
                // refused.
                if (state.reportedUsername.equalsIgnoreCase(clicker.getName())) {
                    SoundUtil.play(clicker, cfg.getSoundCancel());
                    clicker.sendMessage(FontConverter.apply("&cYou cannot report yourself."));
                    return;
                }
                Player targetPlayer = Bukkit.getPlayerExact(state.reportedUsername);
                // The exemption can only be checked while the target is online. For an offline
                // name, getPlayerExact returns null and the report goes through.
                if (targetPlayer != null && targetPlayer.hasPermission("reportsystem.report.exempt")) {
                    SoundUtil.play(clicker, cfg.getSoundCancel());
                    clicker.sendMessage(FontConverter.apply("&cThat player cannot be reported."));
                    return;
                }

                // build report
                Report report = new Report();
                // The reporter's name and UUID come from whoever clicked, not from the state.
                report.setReporterName(clicker.getName());
                report.setReporterUUID(clicker.getUniqueId().toString());
                // A name of only spaces passes the isEmpty check above. Trimming here catches it
                // before the cooldown is started further down.
                if (state.reportedUsername == null || state.reportedUsername.trim().isEmpty()) {
                    clicker.sendMessage(FontConverter.apply("&cNo player name entered."));
                    return;
                }
                report.setReportedName(state.reportedUsername.trim());
                report.setReportType("PLAYER");
                // Math.min keeps the index inside the list: with index 4 and 3 reasons it picks
                // reasons.get(2). An empty list stores "Unknown".
                report.setReason(reasons.isEmpty() ? "Unknown"
                    : reasons.get(Math.min(state.reasonIndex, reasons.size() - 1)));
                // An empty contact is stored as null, while empty notes stay as an empty string.
                report.setDiscord(state.discord.isEmpty() ? null : state.discord);
                report.setNotes(state.notes.isEmpty() ? "" : state.notes);
                // The timestamp is wall-clock milliseconds since the epoch, taken at click time.
                report.setTimestamp(System.currentTimeMillis());

                // server selector
                if (cfg.isServerSelectorEnabled()) {
                    // The server list is read again and clamped at click time. Colour codes are
                    // then translated and stripped, so "&aLobby" is stored as "Lobby".
                    List<String> servers = cfg.getServerOptions();
                    if (!servers.isEmpty() && state.serverIndex >= servers.size()) state.serverIndex = 0;
                    report.setServer(servers.isEmpty() ? null
                        : ChatColor.stripColor(
                            ChatColor.translateAlternateColorCodes('&',
                                servers.get(state.serverIndex))));
                }

                // Auto-priority based on reporter's LuckPerms group
                if (cfg.isAutoPriorityEnabled()) {
                    // LuckPerms is looked up through the Bukkit services manager. With no
                    // registration, no priority flag is set.
                    RegisteredServiceProvider<LuckPerms> lpProvider =
                        Bukkit.getServicesManager().getRegistration(LuckPerms.class);
                    if (lpProvider != null) {
                        LuckPerms lp = lpProvider.getProvider();
                        // getUser only returns users LuckPerms has loaded. A null result leaves
                        // both priority flags unset.
                        User lpUser = lp.getUserManager().getUser(clicker.getUniqueId());
                        if (lpUser != null) {
                            String pg = lpUser.getPrimaryGroup();
                            // The high-priority list is checked first, so a group in both lists
                            // marks the report high priority only.
                            if (pg != null && cfg.getHighPriorityGroups().contains(pg)) {
                                report.setPriority(true);
                            } else if (pg != null && cfg.getLowPriorityGroups().contains(pg)) {
                                report.setLowPriority(true);
                            }
                        }
                    }
                }

                // Server IP display (config override, otherwise local IP resolved async below)
                if (cfg.isServerIpEnabled()) {
                    // A non-empty override is used as is. Otherwise the IP is left unset for the
                    // async task to fill in.
                    String override = cfg.getServerIpOverride();
                    if (override != null && !override.isEmpty()) {
                        report.setServerIp(override);
                    }
                }

                // recordSubmit always runs and starts the cooldown, at once, so a second click
                // before the insert below has finished is refused by the check above.
                plugin.getPlayerTracker().recordSubmit(clicker.getUniqueId());

                // async: save + record + notify
                plugin.getFoliaLib().getScheduler().runAsync(t -> {
                    // Resolve local IP if no override was set
                    if (cfg.isServerIpEnabled() && (report.getServerIp() == null || report.getServerIp().isEmpty())) {
                        // Any lookup failure is swallowed, and the report is saved without a
                        // server IP.
                        try {
                            // InetAddress.getLocalHost can involve a hostname lookup, which is why
                            // it runs inside the async task.
                            report.setServerIp(InetAddress.getLocalHost().getHostAddress());
                        } catch (Exception ignored) {}
                    }
                    // The id returned by the insert is copied onto the report, so alerts and the
                    // webhook see the saved id.
                    int reportId = plugin.getDatabaseManager().insertReport(report);
                    report.setId(reportId);
                    // recordReport is skipped for exempt reporters, so they never count toward
                    // the frequent-reporter flag checked below.
                    if (!clicker.hasPermission("reportsystem.suspicious.exempt")) {
                        plugin.getPlayerTracker().recordReport(clicker.getUniqueId());
                    }
                    // The alert text is built from the report itself, with the reporter's UUID
                    // passed as the second argument.
                    plugin.notifyAlerts("&f" + report.getReporterName()
                        + " &7reported &f" + report.getReportedName()
                        + " &7for: &r" + report.getReason(), clicker.getUniqueId());
                    // Checked after recordReport, so the report just made already counts toward
                    // the flag.
                    if (plugin.getPlayerTracker().isFrequentReporter(clicker.getUniqueId())) {
                        plugin.notifyAlerts("&e" + clicker.getName()
                            + " &7was flagged as &esuspicious &7(frequent reports).", null);
                    }
                    // The closing steps are sent back through runNextTick: removing the form
                    // state, playing the sound, closing the menu, sending the confirmation and
                    // sending to the webhook.
                    plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                        plugin.getFormStates().remove(clicker.getUniqueId());
                        SoundUtil.play(clicker, cfg.getSoundSubmit());
                        clicker.closeInventory();
                        clicker.sendMessage(FontConverter.apply(cfg.getConfirmationMessage()));
                        plugin.getDiscordWebhookManager().sendReport(report);
                    });
                });
            })
        );

        // Runs after every addButton call above, so the base decorate works on the finished set of
        // buttons.
        super.decorate(player);
    }

    /** Slot 4 — shows the current type; clicking cycles to Bug Report form. */
    private void addTypeCycleButton(Player player) {
        // Config is read here only for the cycle sound.
        ConfigManager cfg = plugin.getConfigManager();

        addButton(4, new InventoryButton()
            .creator(p -> ItemBuilder.build(XMaterial.NAME_TAG,
                "&a&l> Player Report &7(Current)",
                "&7",
                "&7This is a &aplayer report&7.",
                "&7Click to switch report type."))
            .consumer(e -> {
                Player clicker = (Player) e.getWhoClicked();
                // While rate limited, the click is ignored silently: no sound and no state change.
                if (plugin.getPlayerTracker().isCycleRateLimited(clicker.getUniqueId())) return;
                // The click is recorded only after passing the limit check, so ignored clicks do
                // not extend the limit.
                plugin.getPlayerTracker().recordCycleClick(clicker.getUniqueId());
                SoundUtil.play(clicker, cfg.getSoundCycle());
                // reset state so the bug report form starts fresh
                state.reportedUsername = "";
                state.elaborate        = "";
                state.notes            = "";
                state.reasonIndex      = 0;
                state.reportType       = "BUG";
                // Opens the bug form on the same state object rather than a copy.
                plugin.getGuiManager().openGUI(new BugReportFormGUI(plugin, state), clicker);
            })
        );
    }

    /**
     * Every slot first gets a filler button with a no-op click handler. Slots that get no real
     * button afterwards therefore show filler, and clicking them does nothing.
     */
    private void fillAll() {
        // 54 matches the inventory size from createInventory. A larger count would address slots
        // that do not exist.
        for (int i = 0; i < 54; i++) {
            addButton(i, new InventoryButton()
                .creator(p -> ItemBuilder.filler())
                .consumer(e -> {})
            );
        }
    }
}
