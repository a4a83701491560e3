/*
 * Builds a 54-slot chest menu for filing a bug report around a FormState object that outlives each
 * menu instance. decorate wipes and rebuilds every button from that state, and cycle clicks change
 * the state and then call decorate again. Text fields close the menu, read one chat reply, and
 * open a new instance around the same state on the next tick. Submit checks the cooldown, the
 * description and the reasons, then builds a Report and records the cooldown. The insert runs
 * asynchronously and the player feedback runs back on a scheduled tick. The top button moves the
 * same state to the staff or player form.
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
import com.pelvelix.util.SoundUtil;

import java.net.InetAddress;
import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The form GUI used exclusively for bug reports.
 * Layout (54 slots):
 *
 * [ ][ ][ ][ ][cycle][ ][ ][ ][ ]
 * [ ][ ][server][ ][ ][ ][ ][ ][ ]
 * [ ][ ][ ][ ][reason][ ][ ][ ][ ]
 * [ ][ ][discord][ ][ ][ ][elaborate][ ][ ]
 * [ ][ ][ ][ ][ ][ ][ ][ ][ ]
 * [ ][ ][cancel][ ][ ][ ][submit][ ][ ]
 */
public class BugReportFormGUI extends InventoryGUI
{
    /**
     * Slot numbers are row times nine plus column in the six-row grid; for example 22 is row 2,
     * column 4, straight below the type button at slot 4, and 51 is row 5, column 6.
     */
    private static final int SLOT_SERVER    = 11;
    private static final int SLOT_REASON   = 22;
    private static final int SLOT_DISCORD  = 29;
    private static final int SLOT_ELABORATE = 33;
    private static final int SLOT_CANCEL   = 47;
    private static final int SLOT_SUBMIT   = 51;

    private final ReportSystem plugin;
    /**
     * The same state object is passed into every new form built from here (reopen after chat
     * input, type switch), so values the player entered carry across menus until an entry is
     * dropped from plugin.getFormStates().
     */
    private final FormState state;

    public BugReportFormGUI(final ReportSystem plugin, final FormState state)
    {
        this.plugin = plugin;
        this.state = state;
        // The report type is overwritten on construction, so arriving here from another form's
        // type button relabels the shared state as a bug report.
        this.state.reportType = "BUG";
    }

    @Override
    protected Inventory createInventory()
    {
        // A null holder means the inventory is not attached to any block or entity.
        return Bukkit.createInventory( null, 54, FontConverter.apply( "&8&lReport a Bug" ) );
    }

    @Override
    public void decorate(final Player player)
    {
        // decorate runs again after every cycle click, so old buttons and items are cleared before
        // the layout is rebuilt from the current state.
        clearButtons();
        getInventory().clear();

        final ConfigManager cfg = plugin.getConfigManager();
        final List<String> reasons = cfg.getBugReportReasons();

        // Every slot first gets a filler whose click does nothing, and the real buttons are
        // registered afterwards at their own slots.
        fillAll();
        addTypeCycleButton( player );

        // A config reload can shrink the list while the state keeps an old index; for example
        // index 5 with three reasons is reset to 0 instead of failing in get. An empty list leaves
        // the index alone and shows placeholder text.
        if( !reasons.isEmpty() && state.reasonIndex >= reasons.size() )
        {
            state.reasonIndex = 0;
        }
        final String currentReason = reasons.isEmpty() ? "&cNo reasons configured" : reasons.get( state.reasonIndex );
        addButton( SLOT_REASON, new InventoryButton()
                .creator( p -> ItemBuilder.build( XMaterial.PAPER,
                        "&c&lReason: &r" + currentReason,
                        "&7",
                        "&7Click to cycle through reasons.",
                        "&7",
                        "&c&l* Required" ) )
                .consumer( e -> {
                    final Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play( clicker, cfg.getSoundCycle() );
                    if( !reasons.isEmpty() )
                    {
                        // Wraps around: with three reasons, index 2 becomes (2 + 1) % 3 = 0. The
                        // empty check also avoids an integer remainder by zero.
                        state.reasonIndex = (state.reasonIndex + 1) % reasons.size();
                    }
                    // The label text was captured when the button was built, so a full redraw is
                    // needed to show the new reason.
                    decorate( clicker );
                } ) );

        // With the selector off, slot 11 keeps its filler and no server is put on the report.
        if( cfg.isServerSelectorEnabled() )
        {
            final List<String> servers = cfg.getServerOptions();
            if( !servers.isEmpty() && state.serverIndex >= servers.size() )
            {
                state.serverIndex = 0;
            }
            final String currentServer = servers.isEmpty() ? "&cNo servers configured" : servers.get( state.serverIndex );
            addButton( SLOT_SERVER, new InventoryButton()
                    .creator( p -> ItemBuilder.build( XMaterial.COMPASS,
                            "&aServer: &r" + currentServer,
                            "&7",
                            "&7Click to cycle through servers." ) )
                    .consumer( e -> {
                        final Player clicker = (Player) e.getWhoClicked();
                        SoundUtil.play( clicker, cfg.getSoundCycle() );
                        if( !servers.isEmpty() )
                        {
                            // Same wrap-around as the reason index, guarded against an empty list.
                            state.serverIndex = (state.serverIndex + 1) % servers.size();
                        }
                        decorate( clicker );
                    } ) );
        }

        // An empty string marks "no contact"; on submit it is turned into null on the report.
        final boolean discordSet = !state.discord.isEmpty();
        final String discordTitle = discordSet ? "&bContact: &f" + state.discord : "&7Add contact &7(Optional)";
        addButton( SLOT_DISCORD, new InventoryButton()
                .creator( p -> ItemBuilder.build( XMaterial.BLUE_DYE,
                        discordTitle,
                        "&7",
                        discordSet ? "&7Click to change." : "&7Add your Discord username.",
                        "&7Leave blank if you don't want to be contacted." ) )
                .consumer( e -> {
                    final Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play( clicker, cfg.getSoundButtonClick() );
                    clicker.closeInventory();
                    // Any pending chat prompt for this player is cancelled before a new one is
                    // registered, so a reply feeds only this field.
                    plugin.getChatInputManager().cancel( clicker.getUniqueId() );
                    clicker.sendMessage( FontConverter.apply( "&bType your Discord username, or type &fskip &bto leave blank:" ) );
                    plugin.getChatInputManager().awaitInput( clicker.getUniqueId(), input -> {
                        // "skip" in any letter case clears the contact; any other reply is stored
                        // trimmed.
                        state.discord = input.equalsIgnoreCase( "skip" ) ? "" : input.trim();
                        // The menu is reopened in a task scheduled for the next tick, not inside
                        // the input callback, as a fresh instance that reads the updated state.
                        plugin.getFoliaLib().getScheduler().runNextTick( t ->
                                plugin.getGuiManager().openGUI( new BugReportFormGUI( plugin, state ), clicker ) );
                    } );
                } ) );

        final boolean elaborateSet = !state.elaborate.isEmpty();
        // Long descriptions are cut for the item title; see truncate.
        final String elaborateTitle = elaborateSet ? "&d&lElaborate: &f" + truncate( state.elaborate, 30 ) : "&c&lElaborate &7(Required)";
        addButton( SLOT_ELABORATE, new InventoryButton()
                .creator( p -> ItemBuilder.build( XMaterial.WRITABLE_BOOK,
                        elaborateTitle,
                        "&7",
                        elaborateSet ? "&7Click to change." : "&7Describe the bug in detail.",
                        elaborateSet ? "&7" : "&c&l* Required" ) )
                .consumer( e -> {
                    final Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play( clicker, cfg.getSoundButtonClick() );
                    clicker.closeInventory();
                    plugin.getChatInputManager().cancel( clicker.getUniqueId() );
                    clicker.sendMessage( FontConverter.apply( "&dDescribe the bug in detail:" ) );
                    plugin.getChatInputManager().awaitInput( clicker.getUniqueId(), input -> {
                        // Only trimming is applied, so a reply of blank spaces leaves the
                        // description empty and submit stays blocked.
                        state.elaborate = input.trim();
                        plugin.getFoliaLib().getScheduler().runNextTick( t ->
                                plugin.getGuiManager().openGUI( new BugReportFormGUI( plugin, state ), clicker ) );
                    } );
                } ) );

        addButton( SLOT_CANCEL, new InventoryButton()
                .creator( p -> ItemBuilder.build( XMaterial.RED_WOOL,
                        "&c&lCancel",
                        "&7Back out without submitting." ) )
                .consumer( e -> {
                    final Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play( clicker, cfg.getSoundCancel() );
                    plugin.getFormStates().remove( clicker.getUniqueId() );
                    clicker.closeInventory();
                } ) );

        // The cooldown is sampled once per redraw, so the countdown shown on the item is frozen
        // until the next redraw. The click handler checks the cooldown again when the player
        // clicks.
        final boolean onCooldown = plugin.getPlayerTracker().isOnReportCooldown( player.getUniqueId() );
        final long cdRemaining   = onCooldown ? plugin.getPlayerTracker().getRemainingCooldown( player.getUniqueId() ) : 0;

        addButton( SLOT_SUBMIT, new InventoryButton()
                .creator( p -> {
                    // The checks run in the same order as in the click handler: cooldown, then
                    // missing description, then missing reasons. The first that applies decides
                    // the grey item.
                    if( onCooldown )
                    {
                        return ItemBuilder.build( XMaterial.GRAY_WOOL,
                                "&7&lSubmit Bug Report",
                                "&cWait &f" + (cdRemaining / 1000 + 1) + "s &cbefore submitting again." );
                    }
                    if( state.elaborate.isEmpty() )
                    {
                        return ItemBuilder.build( XMaterial.GRAY_WOOL,
                                "&7&lSubmit Bug Report",
                                "&cElaborate is required.",
                                "&c&l* Please describe the bug." );
                    }
                    if( reasons.isEmpty() )
                    {
                        return ItemBuilder.build( XMaterial.GRAY_WOOL,
                                "&7&lSubmit Bug Report",
                                "&cNo report reasons configured." );
                    }
                    return ItemBuilder.build( XMaterial.LIME_WOOL,
                            "&a&lSubmit Bug Report",
                            "&7Coordinates will be attached automatically." );
                } )
                .consumer( e -> {
                    final Player clicker = (Player) e.getWhoClicked();

                    // Re-checked here because the item on display may have been drawn before the
                    // cooldown started.
                    if( plugin.getPlayerTracker().isOnReportCooldown( clicker.getUniqueId() ) )
                    {
                        SoundUtil.play( clicker, cfg.getSoundCancel() );
                        long rem = plugin.getPlayerTracker().getRemainingCooldown( clicker.getUniqueId() );
                        clicker.sendMessage( FontConverter.apply( "&cWait &f" + (rem / 1000 + 1) + "s &cbefore submitting again." ) );
                        return;
                    }

                    if( state.elaborate.isEmpty() )
                    {
                        SoundUtil.play( clicker, cfg.getSoundCancel() );
                        clicker.sendMessage( FontConverter.apply( "&cYou must describe the bug before submitting." ) );
                        return;
                    }

                    // With no reasons configured, the click only plays the cancel sound and sends
                    // no message.
                    if( reasons.isEmpty() )
                    {
                        SoundUtil.play( clicker, cfg.getSoundCancel() );
                        return;
                    }

                    final Report report = new Report();
                    report.setReporterName( clicker.getName() );
                    report.setReporterUUID( clicker.getUniqueId().toString() );
                    // A bug report has no target player, so a fixed label is used. The reporter's
                    // own block position and world are stored in the "reported" location fields.
                    report.setReportedName( "[Bug Report]" );
                    report.setReportType( "BUG" );
                    // The index is capped at the last entry; for example index 4 with three
                    // reasons picks index 2.
                    report.setReason( reasons.get( Math.min( state.reasonIndex, reasons.size() - 1 ) ) );
                    report.setElaborate( state.elaborate );
                    report.setDiscord( state.discord.isEmpty() ? null : state.discord );
                    report.setTimestamp( System.currentTimeMillis() );
                    report.setNotes( "" );

                    final Location clickerLoc = clicker.getLocation();
                    if( clickerLoc != null )
                    {
                        report.setReportedX( clickerLoc.getBlockX() );
                        report.setReportedY( clickerLoc.getBlockY() );
                        report.setReportedZ( clickerLoc.getBlockZ() );
                        report.setReportedWorld( clicker.getWorld().getName() );
                    }

                    if( cfg.isServerSelectorEnabled() )
                    {
                        final List<String> servers = cfg.getServerOptions();
                        // The server list is read again from config at submit time. An index
                        // outside the current list leaves the server unset instead of resetting
                        // it.
                        if( !servers.isEmpty() && state.serverIndex < servers.size() )
                        {
                            // Colour codes are translated and then stripped, so the stored server
                            // name is plain text; for example "&aHub" becomes "Hub".
                            report.setServer( ChatColor.stripColor(
                                    ChatColor.translateAlternateColorCodes( '&', servers.get( state.serverIndex ) ) ) );
                        }
                    }

                    // Priority comes from the player's LuckPerms primary group. The high list is
                    // checked first, so a group named in both lists gets only high priority. If
                    // LuckPerms is not registered or the user is not loaded, neither flag is set.
                    if( cfg.isAutoPriorityEnabled() )
                    {
                        final RegisteredServiceProvider<LuckPerms> lpProvider =
                                Bukkit.getServicesManager().getRegistration( LuckPerms.class );
                        if( lpProvider != null )
                        {
                            // LuckPerms returns null here for a user that is not loaded in memory.
                            final User lpUser = lpProvider.getProvider().getUserManager().getUser( clicker.getUniqueId() );
                            if( lpUser != null )
                            {
                                final String pg = lpUser.getPrimaryGroup();
                                if( pg != null && cfg.getHighPriorityGroups().contains( pg ) )
                                    report.setPriority( true );
                                else if( pg != null && cfg.getLowPriorityGroups().contains( pg ) )
                                    report.setLowPriority( true );
                            }
                        }
                    }

                    if( cfg.isServerIpEnabled() )
                    {
                        // A configured override is applied now. Without one, the host address
                        // lookup happens later inside the async task.
                        final String override = cfg.getServerIpOverride();
                        if( override != null && !override.isEmpty() )
                            report.setServerIp( override );
                    }

                    // The submit cooldown is always recorded, and at once, so a second click
                    // before the insert below has finished is refused by the check above.
                    plugin.getPlayerTracker().recordSubmit( clicker.getUniqueId() );

                    // The host lookup and the database insert run off the main thread. A failed
                    // lookup is swallowed and the IP stays unset.
                    plugin.getFoliaLib().getScheduler().runAsync( t -> {
                        if( cfg.isServerIpEnabled() && (report.getServerIp() == null || report.getServerIp().isEmpty()) )
                        {
                            try { report.setServerIp( InetAddress.getLocalHost().getHostAddress() ); }
                            catch( Exception ignored ) { }
                        }
                        final int reportId = plugin.getDatabaseManager().insertReport( report );
                        // The generated id is set on the report before the scheduled task sends it
                        // to the webhook.
                        report.setId( reportId );
                        // Exempt players are left out of the counting for suspicious reporters.
                        if( !clicker.hasPermission( "reportsystem.suspicious.exempt" ) )
                            plugin.getPlayerTracker().recordReport( clicker.getUniqueId() );
                        plugin.notifyAlerts( "&f" + report.getReporterName() + " &7submitted a &bbug report&7.", clicker.getUniqueId() );
                        // This runs after recordReport, so for non-exempt players the report just
                        // filed counts toward the frequent-reporter check.
                        if( plugin.getPlayerTracker().isFrequentReporter( clicker.getUniqueId() ) )
                            plugin.notifyAlerts( "&e" + clicker.getName() + " &7was flagged as &esuspicious &7(frequent reports).", null );
                        // Player-facing steps run in a task scheduled for the next tick after the
                        // async work. They remove the form state, play the sound, close the menu,
                        // confirm the report and send the webhook.
                        plugin.getFoliaLib().getScheduler().runNextTick( t2 -> {
                            plugin.getFormStates().remove( clicker.getUniqueId() );
                            SoundUtil.play( clicker, cfg.getSoundSubmit() );
                            clicker.closeInventory();
                            clicker.sendMessage( FontConverter.apply( cfg.getConfirmationMessage() ) );
                            plugin.getDiscordWebhookManager().sendReport( report );
                        } );
                    } );
                } ) );

        super.decorate( player );
    }

    /**
     * Slot 4 switches the report type and moves the shared state into another form.
     */
    private void addTypeCycleButton(final Player player)
    {
        final ConfigManager cfg = plugin.getConfigManager();

        addButton( 4, new InventoryButton()
                .creator( p -> ItemBuilder.build( XMaterial.COMPARATOR,
                        "&a&l> Bug Report &7(Current)",
                        "&7",
                        "&7This is a &bbug report&7.",
                        "&7Click to switch report type." ) )
                .consumer( e -> {
                    final Player clicker = (Player) e.getWhoClicked();
                    // A rate-limited click is dropped silently, with no sound. Otherwise the click
                    // is counted before anything else happens.
                    if( plugin.getPlayerTracker().isCycleRateLimited( clicker.getUniqueId() ) )
                        return;
                    plugin.getPlayerTracker().recordCycleClick( clicker.getUniqueId() );
                    SoundUtil.play( clicker, cfg.getSoundCycle() );
                    // Only fields tied to the current type are reset. The contact and the server
                    // index are kept for the next form.
                    state.reportedUsername = "";
                    state.elaborate   = "";
                    state.notes       = "";
                    state.reasonIndex = 0;
                    // Players with the staff permission go to the staff form and everyone else
                    // goes to the player form.
                    if( clicker.hasPermission( "reportsystem.report.staff" ) )
                    {
                        state.reportType = "STAFF";
                        plugin.getGuiManager().openGUI( new StaffReportFormGUI( plugin, state ), clicker );
                    } else
                    {
                        state.reportType = "PLAYER";
                        plugin.getGuiManager().openGUI( new ReportFormGUI( plugin, state ), clicker );
                    }
                } ) );
    }

    /**
     * Fills all 54 slots with inert filler buttons so that slots without a real button still react
     * harmlessly to clicks.
     */
    private void fillAll()
    {
        for( int i = 0; i < 54; i++ )
        {
            addButton( i, new InventoryButton()
                    .creator( p -> ItemBuilder.filler() )
                    .consumer( e -> { } ) );
        }
    }

    /**
     * Cuts at max characters and adds an ellipsis; for example a 40-character text becomes its
     * first 30 characters plus "...", 33 in total, while text of 30 or fewer is returned
     * unchanged.
     */
    private static String truncate(final String s, final int max)
    {
        return s.length() > max ? s.substring( 0, max ) + "..." : s;
    }
}
