/*
 * Builds a six-row chest menu in which a player fills in a staff report (staff member, reason,
 * optional server, optional contact, required description) and submits it. Every decorate call
 * clears and rebuilds all buttons from the shared FormState, so clicks change that state and then
 * either call decorate again or open a fresh form on the same state. Text fields close the menu,
 * wait for chat input and reopen a new form on the next tick. Submission checks the cooldown,
 * required fields and exemption, builds a Report on the click, starts the cooldown, then inserts
 * it asynchronously and finishes on the next tick.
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

public class StaffReportFormGUI extends InventoryGUI {

    private final ReportSystem plugin;
    /**
     * Shared form state that every button reads and writes; it is handed to StaffSelectGUI and to
     * each new instance of this form, so choices survive the menu being closed and reopened.
     */
    private final FormState state;

    /**
     * Slots in the 54-slot grid (row = slot / 9): 11, 13 and 15 sit on the second row, 29 and 33
     * on the fourth, 47 and 51 on the bottom row, and slot 4 holds the type switch.
     */
    private static final int SLOT_USERNAME  = 11;
    private static final int SLOT_REASON    = 15;
    private static final int SLOT_SERVER    = 13;
    private static final int SLOT_DISCORD   = 29;
    private static final int SLOT_ELABORATE = 33;
    private static final int SLOT_CANCEL    = 47;
    private static final int SLOT_SUBMIT    = 51;
    public StaffReportFormGUI(ReportSystem plugin, FormState state) {
        this.plugin = plugin;
        this.state  = state;
        // Forcing the type here keeps the state marked as a staff report whenever this form is
        // built, whatever type it held before.
        state.reportType  = "STAFF";
    }

    @Override
    protected Inventory createInventory() {
        // The 54 slots here must match the loop bound in fillAll and the slot constants above.
        return Bukkit.createInventory(null, 54,
                FontConverter.apply("&8&lReport a Staff Member"));
    }

    @Override
    public void decorate(Player player) {
        // decorate runs again after every cycle click, so buttons and items are cleared first and
        // each rebuild starts empty.
        clearButtons();
        getInventory().clear();

        ConfigManager cfg = plugin.getConfigManager();
        List<String> reasons = cfg.getStaffReportReasons();

        // Every slot first gets a filler with an empty click action; the form buttons are then
        // added at their own slots.
        fillAll();
        addTypeCycleButton(player);
        // This flag and the title are captured once per decorate, so the item only reflects a new
        // username after the next rebuild or a new form.
        boolean usernameSet = !state.reportedUsername.isEmpty();
        String usernameTitle = usernameSet
                ? "&aReporting Staff Member: &f" + state.reportedUsername
                : "&c&lWho are you reporting";
        addButton(SLOT_USERNAME, new InventoryButton()
                .creator(p -> usernameSet
                        ? SkullUtil.buildSkull(
                                state.reportedUsername, usernameTitle,
                                "&7Click to change.", "&7",
                                "&aStaff member selected.")
                        : ItemBuilder.build(
                                XMaterial.IRON_SWORD,
                                usernameTitle,
                                "&7",
                                "&7Click to select a staff member.",
                                "&c&l* Required"))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, cfg.getSoundButtonClick());
                    // The picker gets the shared state and this menu, so the chosen staff member
                    // lands in the same FormState.
                    StaffSelectGUI picker = new StaffSelectGUI(
                            plugin, clicker, state, this);
                    plugin.getGuiManager().openGUI(picker, clicker);
                }));
        // Resets a stored index that is out of range for the current reason list, for example
        // index 4 with 3 reasons becomes 0; with no reasons the index is left alone and a
        // placeholder is shown.
        if (!reasons.isEmpty() && state.reasonIndex >= reasons.size())
            state.reasonIndex = 0;
        String currentReason = reasons.isEmpty()
                ? "&cNo reasons configured"
                : reasons.get(state.reasonIndex);

        addButton(SLOT_REASON, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        XMaterial.PAPER,
                        "&c&lReason: &r" + currentReason,
                        "&7",
                        "&7Click to cycle through reasons.",
                        "&7",
                        "&c&l* Required"))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, cfg.getSoundCycle());
                    // Cycles with wrap-around: with 3 reasons the index goes 0, 1, 2, 0. With an
                    // empty list the index stays put but the menu still redraws.
                    if (!reasons.isEmpty())
                        state.reasonIndex =
                                (state.reasonIndex + 1) % reasons.size();
                    decorate(clicker);
                }));
        // The server button exists only when the selector is enabled; otherwise slot 13 keeps the
        // filler.
        if (cfg.isServerSelectorEnabled()) {
            List<String> servers = cfg.getServerOptions();
            // Same range reset as for reasons, applied to the server list.
            if (!servers.isEmpty() && state.serverIndex >= servers.size())
                state.serverIndex = 0;
            String currentServer = servers.isEmpty()
                    ? "&cNo servers configured"
                    : servers.get(state.serverIndex);

            addButton(SLOT_SERVER, new InventoryButton()
                    .creator(p -> ItemBuilder.build(
                            XMaterial.COMPASS,
                            "&aServer: &r" + currentServer,
                            "&7",
                            "&7Click to cycle through servers."))
                    .consumer(e -> {
                        Player clicker = (Player) e.getWhoClicked();
                        SoundUtil.play(clicker, cfg.getSoundCycle());
                        if (!servers.isEmpty())
                            state.serverIndex =
                                    (state.serverIndex + 1) % servers.size();
                        decorate(clicker);
                    }));
        }
        boolean discordSet = !state.discord.isEmpty();
        String discordTitle = discordSet
                ? "&bContact: &f" + state.discord
                : "&7Add contact &7(Optional)";
        addButton(SLOT_DISCORD, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        XMaterial.BLUE_DYE,
                        discordTitle,
                        "&7",
                        discordSet
                                ? "&7Click to change."
                                : "&7Add your Discord username.",
                        "&7Leave blank if you don't want to be contacted."
                ))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, cfg.getSoundButtonClick());
                    // The menu is closed so the player can type, and any pending prompt for this
                    // player is cancelled so only this callback receives the next message.
                    clicker.closeInventory();
                    plugin.getChatInputManager().cancel(clicker.getUniqueId());
                    clicker.sendMessage(FontConverter.apply(
                            "&bType your Discord username, or type &fskip &bto leave blank:"));
                    plugin.getChatInputManager().awaitInput(
                            clicker.getUniqueId(),
                            input -> {
                                // Typing skip in any letter case clears the contact; any other
                                // text is stored trimmed.
                                state.discord = input.equalsIgnoreCase("skip")
                                        ? "" : input.trim();
                                // Reopening is scheduled for the next tick instead of happening
                                // inside the input callback, and a new form is built on the same
                                // state so the entered value shows.
                                plugin.getFoliaLib().getScheduler()
                                        .runNextTick(t ->
                                                plugin.getGuiManager().openGUI(
                                                        new StaffReportFormGUI(
                                                                plugin, state),
                                                        clicker));
                            });
                }));
        boolean elaborateSet = !state.elaborate.isEmpty();
        // Long descriptions are cut to 30 characters in the title; the full text stays in the
        // state.
        String elaborateTitle = elaborateSet
                ? "&d&lElaborate: &f" + truncate(state.elaborate, 30)
                : "&c&lElaborate &7(Required)";

        addButton(SLOT_ELABORATE, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        XMaterial.WRITABLE_BOOK,
                        elaborateTitle,
                        "&7",
                        elaborateSet
                                ? "&7Click to change."
                                : "&7Describe the issue in detail.",
                        elaborateSet ? "&7" : "&c&l* Required"))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, cfg.getSoundButtonClick());
                    clicker.closeInventory();
                    plugin.getChatInputManager().cancel(clicker.getUniqueId());
                    clicker.sendMessage(FontConverter.apply(
                            "&dDescribe the issue in detail:"));
                    plugin.getChatInputManager().awaitInput(clicker.getUniqueId(),
                            input -> {
                                // Input is trimmed, so a reply of only spaces leaves elaborate
                                // empty and submit stays blocked.
                                state.elaborate = input.trim();
                                plugin.getFoliaLib().getScheduler()
                                        .runNextTick(t ->
                                                plugin.getGuiManager().openGUI(
                                                        new StaffReportFormGUI(
                                                                plugin, state),
                                                        clicker));
                            });
                }));
        addButton(SLOT_CANCEL, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        XMaterial.RED_WOOL,
                        "&c&lCancel",
                        "&7Back out without submitting."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, cfg.getSoundCancel());
                    // Dropping the stored state for this player means a later form starts without
                    // the current choices.
                    plugin.getFormStates().remove(clicker.getUniqueId());
                    clicker.closeInventory();
                }));
        // The cooldown is read once when decorate runs, so the countdown shown on the item does
        // not update by itself; the click handler checks again.
        boolean onCooldown = plugin.getPlayerTracker()
                .isOnReportCooldown(player.getUniqueId());
        long cdRemaining = onCooldown
                ? plugin.getPlayerTracker()
                        .getRemainingCooldown(player.getUniqueId()) : 0;

        addButton(SLOT_SUBMIT, new InventoryButton()
                .creator(p -> {
                    // The three checks run in the same order as in the click handler, and the
                    // first that fails picks the grey item. Milliseconds are shown as whole
                    // seconds plus one: 4500 ms gives 5s and 4000 ms also gives 5s, so the shown
                    // value is never 0.
                    if (onCooldown)
                        return ItemBuilder.build(
                                XMaterial.GRAY_WOOL,
                                "&7&lSubmit Staff Report",
                                "&cWait &f"
                                        + (cdRemaining / 1000 + 1)
                                        + "s &cbefore submitting again.");
                    if (state.reportedUsername.isEmpty())
                        return ItemBuilder.build(
                                XMaterial.GRAY_WOOL,
                                "&7&lSubmit Staff Report",
                                "&cSelect a staff member first.",
                                "&c&l* Staff member is required.");
                    if (state.elaborate.isEmpty())
                        return ItemBuilder.build(
                                XMaterial.GRAY_WOOL,
                                "&7&lSubmit Staff Report",
                                "&cElaborate is required.",
                                "&c&l* Please describe the issue.");
                    return ItemBuilder.build(
                            XMaterial.LIME_WOOL,
                            "&a&lSubmit Staff Report",
                            "&7Click to submit your staff report.");
                })
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    // Live re-check, since the item may be stale and recordSubmit below starts a
                    // new cooldown.
                    if (plugin.getPlayerTracker()
                            .isOnReportCooldown(clicker.getUniqueId())) {
                        SoundUtil.play(clicker, cfg.getSoundCancel());
                        long rem = plugin.getPlayerTracker()
                                .getRemainingCooldown(clicker.getUniqueId());
                        clicker.sendMessage(FontConverter.apply(
                                "&cWait &f" + (rem / 1000 + 1)
                                        + "s &cbefore submitting again."));
                        return;
                    }
                    if (state.reportedUsername.isEmpty()) {
                        SoundUtil.play(clicker, cfg.getSoundCancel());
                        clicker.sendMessage(FontConverter.apply(
                                "&cYou need to select a staff member before submitting."));
                        return;
                    }
                    if (state.elaborate.isEmpty()) {
                        SoundUtil.play(clicker, cfg.getSoundCancel());
                        clicker.sendMessage(FontConverter.apply(
                                "&cYou must elaborate before submitting."));
                        return;
                    }
                    // Exemption can only be checked when the target is online under that exact
                    // name; an offline target passes this check.
                    Player targetPlayer = Bukkit.getPlayerExact(state.reportedUsername);
                    if (targetPlayer != null
                            && targetPlayer.hasPermission("reportsystem.report.exempt")) {
                        SoundUtil.play(clicker, cfg.getSoundCancel());
                        clicker.sendMessage(FontConverter.apply("&cThat player cannot be reported."));
                        return;
                    }
                    Report report = new Report();
                    report.setReporterName(clicker.getName());
                    report.setReporterUUID(clicker.getUniqueId().toString());
                    report.setReportedName(state.reportedUsername);
                    report.setReportType("STAFF");
                    // Math.min keeps the index in range if the list shrank after the last
                    // decorate, for example index 5 with 3 reasons picks the third reason; an
                    // empty list records "Unknown".
                    report.setReason(reasons.isEmpty()
                            ? "Unknown"
                            : reasons.get(Math.min(
                                    state.reasonIndex, reasons.size() - 1)));
                    report.setElaborate(state.elaborate);
                    // An empty contact is stored as null, not as an empty string.
                    report.setDiscord(state.discord.isEmpty() ? null : state.discord);
                    report.setNotes("");
                    report.setTimestamp(System.currentTimeMillis());
                    // The server list is read again at submit time, and the & colour codes are
                    // translated and then stripped so the report stores plain text; an
                    // out-of-range index leaves the server unset.
                    if (cfg.isServerSelectorEnabled()) {
                        List<String> servers = cfg.getServerOptions();
                        if (!servers.isEmpty()
                                && state.serverIndex < servers.size())
                            report.setServer(
                                    ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&',
                                    servers.get(state.serverIndex))));
                    }
                    // Priority comes from the reporter's LuckPerms primary group. The high list is
                    // checked first, so a group in both lists only sets high priority. Nothing is
                    // set if LuckPerms is not registered or the user is not loaded.
                    if (cfg.isAutoPriorityEnabled()) {
                        RegisteredServiceProvider<LuckPerms>
                                lpProvider = Bukkit.getServicesManager()
                                        .getRegistration(LuckPerms.class);
                        if (lpProvider != null) {
                            User lpUser =
                                    lpProvider.getProvider().getUserManager()
                                            .getUser(clicker.getUniqueId());
                            if (lpUser != null) {
                                String pg = lpUser.getPrimaryGroup();
                                if (pg != null && cfg.getHighPriorityGroups().contains(pg))
                                    report.setPriority(true);
                                else if (pg != null && cfg.getLowPriorityGroups().contains(pg))
                                    report.setLowPriority(true);
                            }
                        }
                    }
                    // A non-empty override is set here; otherwise the async step below fills in
                    // the local address.
                    if (cfg.isServerIpEnabled()) {
                        String override = cfg.getServerIpOverride();
                        if (override != null && !override.isEmpty())
                            report.setServerIp(override);
                    }
                    // recordSubmit starts the cooldown for every submitter, at once, so a second
                    // click before the insert below has finished is refused by the check above.
                    plugin.getPlayerTracker().recordSubmit(clicker.getUniqueId());
                    // Lookup, insert, alerts and tracking run off the main thread; everything
                    // after the insert uses the report with its new id.
                    plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        // Without an override, fall back to the local host address (resolved off the main thread)
                        if (cfg.isServerIpEnabled() && (report.getServerIp() == null || report.getServerIp().isEmpty())) {
                            // If the lookup throws, the exception is ignored and the server IP
                            // stays unset.
                            try { report.setServerIp(InetAddress.getLocalHost().getHostAddress()); }
                            catch (Exception ignored) {}
                        }
                        // The id returned by insertReport is stored on the report before the
                        // alerts and the webhook use it.
                        int reportId = plugin.getDatabaseManager().insertReport(report);
                        report.setId(reportId);
                        // recordReport is skipped for suspicious-exempt players, so they never
                        // count toward the frequent-reporter flag.
                        if (!clicker.hasPermission("reportsystem.suspicious.exempt"))
                            plugin.getPlayerTracker().recordReport(clicker.getUniqueId());
                        // The alert includes the reporter's UUID as a second argument; the
                        // suspicious alert below passes null there.
                        plugin.notifyAlerts(
                                "&f" + report.getReporterName()
                                        + " &7submitted a &cstaff report&7.",
                                clicker.getUniqueId());
                        // This check runs after recordReport, so the report just made counts
                        // toward the frequent-reporter test.
                        if (plugin.getPlayerTracker()
                                .isFrequentReporter(clicker.getUniqueId()))
                            plugin.notifyAlerts(
                                    "&e" + clicker.getName()
                                            + " &7was flagged as &esuspicious &7(frequent reports).",
                                    null);
                        // Player-facing steps are scheduled back for the next tick: drop the
                        // stored state, play the sound, close the menu, confirm and send the
                        // webhook.
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                            plugin.getFormStates().remove(clicker.getUniqueId());
                            SoundUtil.play(clicker, cfg.getSoundSubmit());
                            clicker.closeInventory();
                            clicker.sendMessage(FontConverter.apply(cfg.getConfirmationMessage()));
                            plugin.getDiscordWebhookManager().sendReport(report);
                        });
                    });
                }));

        super.decorate(player);
    }
    /**
     * Slot 4 shows this form as the current type; a click switches the same state to the player
     * report form.
     */
    private void addTypeCycleButton(Player player) {
        ConfigManager cfg = plugin.getConfigManager();
        addButton(4, new InventoryButton()
                .creator(p -> ItemBuilder.build(
                        XMaterial.IRON_SWORD,
                        "&a&l> Staff Report &7(Current)",
                        "&7",
                        "&7This is a &cstaff report&7.",
                        "&7Click to switch report type."
                ))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    // Rate-limited clicks are dropped silently, with no sound and no recorded
                    // click.
                    if (plugin.getPlayerTracker()
                            .isCycleRateLimited(clicker.getUniqueId()))
                        return;
                    plugin.getPlayerTracker()
                            .recordCycleClick(clicker.getUniqueId());
                    SoundUtil.play(clicker, cfg.getSoundCycle());
                    // Username, description, notes and reason index are reset before switching,
                    // but contact and server index are kept for the other form.
                    state.reportedUsername = "";
                    state.elaborate        = "";
                    state.notes            = "";
                    state.reasonIndex      = 0;
                    state.reportType       = "PLAYER";
                    plugin.getGuiManager().openGUI(
                            new ReportFormGUI(plugin, state), clicker);
                }));
    }
    /**
     * Loops over all 54 slots to match the inventory size from createInventory.
     */
    private void fillAll() {
        for (int i = 0; i < 54; i++)
            addButton(i, new InventoryButton()
                    .creator(p -> ItemBuilder.filler())
                    .consumer(e -> {}));
    }
    private static String truncate(String s, int max) {
        // Strings longer than max are cut and get "..." added: a 35-character text becomes 30
        // characters plus "..." (33 in all), while a text of exactly 30 is returned unchanged.
        return s.length() > max ? s.substring(0, max) + "..." : s;
    }
}
