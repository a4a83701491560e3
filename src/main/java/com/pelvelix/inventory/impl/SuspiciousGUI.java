/*
 * Builds and shows a paged 54-slot inventory of players flagged by three detectors: fast rejoin,
 * shared IP and frequent reports. The static open method takes the list from the plugin's cache,
 * or builds it off the tick thread, and then opens the GUI in a next-tick task.
 * buildSuspiciousList merges detector hits per UUID, attaches dismissed and priority flags from
 * one database batch, and sorts the result. decorate redraws the whole inventory from cachedList
 * through filterList. Every page, filter and refresh button calls decorate again, so page, filter
 * and cachedList are the state carried between redraws.
 */
package com.pelvelix.inventory.impl;

import com.pelvelix.ReportSystem;
import com.pelvelix.data.SuspiciousPlayer;
import com.pelvelix.inventory.InventoryButton;
import com.pelvelix.inventory.InventoryGUI;
import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;
import com.pelvelix.util.FontConverter;
import com.pelvelix.util.ItemBuilder;
import com.pelvelix.util.SkullUtil;
import com.pelvelix.util.SoundUtil;
import com.pelvelix.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Suspicious Players List.
 * Shows all auto-flagged suspicious players with filter & pagination.
 * Clicking a player opens SuspiciousDetailGUI.
 */
public class SuspiciousGUI extends InventoryGUI {

    private final ReportSystem plugin;

    /**
     * Decides which subset filterList keeps; the filter button steps through these in declaration
     * order and wraps from PRIORITY back to ALL.
     */
    public enum SuspiciousFilter {
        ALL, FAST_REJOIN, SAME_IP, FREQUENT_REPORTER, PRIORITY
    }

    /**
     * Current filter; page is reset to 0 whenever it changes, because page indexes the filtered
     * list, not the full one.
     */
    private SuspiciousFilter filter = SuspiciousFilter.ALL;

    /**
     * Zero-based page into the filtered list; decorate clamps it to the valid range before use, so
     * a value left over from a longer list is tolerated.
     */
    private int page = 0;
    /**
     * The full, unfiltered list on screen; only the refresh button replaces it, while the plugin's
     * shared cache can be replaced separately by background rebuilds.
     */
    private List<SuspiciousPlayer> cachedList = new ArrayList<>();

    /**
     * Rows 1 to 4 of the six-row inventory, slots 9 to 44.
     */
    private static final int ENTRIES_PER_PAGE = 36;

    /**
     * Bottom-row navigation slots, registered after the row-5 filler for the same slots.
     */
    private static final int SLOT_PREV = 48;
    private static final int SLOT_PAGE_INFO = 49;
    private static final int SLOT_NEXT = 50;

    /**
     * Private, so instances come only from open or buildList; preloaded is kept by reference.
     */
    private SuspiciousGUI(ReportSystem plugin, List<SuspiciousPlayer> preloaded) {
        this.plugin = plugin;
        this.cachedList = preloaded;
    }

    /** Build a fresh suspicious list */
    public static List<SuspiciousPlayer> buildList(ReportSystem plugin) {
        // The instance exists only to reach buildSuspiciousList; the empty list passed in is never
        // shown.
        return new SuspiciousGUI(plugin, new ArrayList<>()).buildSuspiciousList();
    }

    /** Open the GUI, building the list asynchronously when needed */
    public static void open(ReportSystem plugin, Player player) {
        // A null cache means no list has been built yet; an empty list is a valid cached result
        // and takes the fast path.
        List<SuspiciousPlayer> snapshot = plugin.getCachedSuspiciousPlayers();
        if (snapshot != null) {
            // Cache hit — open GUI on the next tick
            plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                // The GUI keeps this snapshot even after the background rebuild below finishes, so
                // the first view may be one build out of date.
                SuspiciousGUI gui = new SuspiciousGUI(plugin, snapshot);
                SoundUtil.play(player, plugin.getConfigManager().getSoundOpen());
                plugin.getGuiManager().openGUI(gui, player);
            });
            // Rebuild asynchronously in background to keep cache fresh
            plugin.getFoliaLib().getScheduler().runAsync(t -> {
                // This rebuild only refreshes the plugin cache for the next open or search; the
                // GUI opened above is not updated by it.
                List<SuspiciousPlayer> fresh = buildList(plugin);
                plugin.setCachedSuspiciousPlayers(fresh);
            });
        } else {
            // No cache — build asynchronously then open on the next tick
            plugin.getFoliaLib().getScheduler().runAsync(t -> {
                // Database and permission lookups run off the tick thread; the GUI is created only
                // once the list is ready, so a first open waits for the whole build.
                List<SuspiciousPlayer> list = buildList(plugin);
                plugin.setCachedSuspiciousPlayers(list);
                plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                    SuspiciousGUI gui = new SuspiciousGUI(plugin, list);
                    SoundUtil.play(player, plugin.getConfigManager().getSoundOpen());
                    plugin.getGuiManager().openGUI(gui, player);
                });
            });
        }
    }

    @Override
    protected Inventory createInventory() {
        // Six rows of nine slots: row 0 holds the filters, rows 1 to 4 the content and row 5 the
        // navigation.
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lSuspicious Players"));
    }

    @Override
    public void decorate(Player player) {
        // Clearing both the buttons and the items makes each redraw start empty, so slots from a
        // longer previous page don't linger.
        clearButtons();
        getInventory().clear();

        List<SuspiciousPlayer> filtered = filterList(cachedList);
        // Example: 37 filtered entries give ceil(37/36) = 2 pages; 0 entries still give 1 page, so
        // the label reads 1 of 1.
        int totalPages = Math.max(1, (int) Math.ceil(filtered.size() / (double) ENTRIES_PER_PAGE));
        // The clamp follows filtering: if a refresh shrinks the list from 3 pages to 1 while page
        // is 2, page becomes 0.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;

        // Row 0 — Filter Controls
        buildFilterRow();

        // Slots 9-44 — Player Heads (36 per page)
        int start = page * ENTRIES_PER_PAGE;
        // Example: page 1 with 40 entries covers indices 36 to 39 and fills slots 9 to 12.
        int end = Math.min(start + ENTRIES_PER_PAGE, filtered.size());

        int slotIndex = 9; // start from row 1 (slots 9-44)
        for (int i = start; i < end; i++) {
            SuspiciousPlayer sp = filtered.get(i);
            int slot = slotIndex++;

            // Uses the same reason prefix that filterList uses for FREQUENT_REPORTER.
            boolean isFreqReporter = sp.getReasons().stream().anyMatch(r -> r.startsWith("Frequent Reports"));
            // Colour precedence: dismissed grey beats priority gold bold, which beats
            // frequent-reporter yellow bold; any other entry is plain yellow.
            String nameColor = sp.isDismissed() ? "&8" : sp.isPriority() ? "&6&l" : isFreqReporter ? "&e&l" : "&e";
            String dismissedTag = sp.isDismissed() ? " &8(Dismissed)" : "";
            String displayName = nameColor + sp.getPlayerName() + dismissedTag + " &7| &rSuspicious";

            List<String> lore = new ArrayList<>();
            lore.add("&7");
            if (sp.isDismissed()) {
                lore.add("&8Previously dismissed — re-flagged.");
            }
            lore.add("&cReasons:");
            for (String reason : sp.getReasons()) {
                lore.add("  &7| &f" + reason);
            }
            if (!sp.getRelatedAccounts().isEmpty()) {
                lore.add("&7");
                lore.add("&cLinked Accounts (same IP):");
                for (String acc : sp.getRelatedAccounts()) {
                    lore.add("  &7| &f" + acc);
                }
            }
            if (sp.isPriority()) {
                lore.add("&6&l⚑ HIGH PRIORITY");
            }
            lore.add("&7");
            lore.add("&eClick to view details.");

            // Each button captures its own sp, so a click opens the details of that entry, with
            // this GUI passed along as the one to return to.
            addButton(slot, new InventoryButton()
                    .creator(p -> SkullUtil.buildSkull(sp.getPlayerName(), displayName, lore))
                    .consumer(e -> {
                        Player clicker = (Player) e.getWhoClicked();
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                        SuspiciousDetailGUI.open(plugin, clicker, sp, this);
                    }));
        }

        // Fill remaining content slots with darker glass
        for (int s = slotIndex; s <= 44; s++) {
            // slotIndex is one past the last head drawn, so an empty page fills all 36 content
            // slots with dark filler.
            addButton(s, new InventoryButton()
                    .creator(p -> ItemBuilder.fillerDark())
                    .consumer(e -> {
                    }));
        }

        // Row 5 (45-53) — Bottom Navigation
        for (int s = 45; s <= 53; s++) {
            // The whole bottom row is filled first; the arrows and the page book are registered
            // afterwards for slots 48 to 50.
            addButton(s, new InventoryButton()
                    .creator(p -> ItemBuilder.filler())
                    .consumer(e -> {
                    }));
        }

        // Copies for the lambdas, which need effectively final values while page changes later;
        // the labels show the page as it was drawn.
        int finalPage = page;
        int finalSize = filtered.size();

        // The previous arrow appears only after the first page; its lore shows the one-based
        // number of the previous page, so drawing page index 2 shows Page 2.
        if (page > 0) {
            addButton(SLOT_PREV, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&ePrevious Page",
                            "&7Page " + finalPage + " of " + totalPages))
                    .consumer(e -> {
                        SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundPage());
                        // Only decrements and redraws; the clamp in decorate keeps the value in
                        // range.
                        page--;
                        decorate((Player) e.getWhoClicked());
                    }));
        }

        addButton(SLOT_PAGE_INFO, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.BOOK,
                        "&fPage &e" + (finalPage + 1) + " &fof &e" + totalPages,
                        "&7Total suspicious: &f" + finalSize))
                .consumer(e -> {
                }));

        // The next arrow appears only when a later page exists; finalPage + 2 is the one-based
        // number of the next page.
        if (page < totalPages - 1) {
            addButton(SLOT_NEXT, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.ARROW, "&eNext Page",
                            "&7Page " + (finalPage + 2) + " of " + totalPages))
                    .consumer(e -> {
                        SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundPage());
                        page++;
                        decorate((Player) e.getWhoClicked());
                    }));
        }

        // Called last, once every button for this draw has been registered.
        super.decorate(player);
    }

    // ── Filter Row ─────────────────────────────────────────────────────────

    private void buildFilterRow() {
        // The label and icon depend only on the current filter; default covers ALL.
        String filterLabel;
        XMaterial filterMat;
        switch (filter) {
            case FAST_REJOIN:
                filterLabel = "&e&lFilter: Fast Rejoin";
                filterMat = XMaterial.CLOCK;
                break;
            case SAME_IP:
                filterLabel = "&c&lFilter: Same IP";
                filterMat = XMaterial.REPEATER;
                break;
            case FREQUENT_REPORTER:
                filterLabel = "&6&lFilter: Frequent Reports";
                filterMat = XMaterial.PAPER;
                break;
            case PRIORITY:
                filterLabel = "&6&lFilter: Priority Only";
                filterMat = XMaterial.GOLD_NUGGET;
                break;
            default:
                filterLabel = "&f&lFilter: All Suspicious";
                filterMat = XMaterial.COMPASS;
                break;
        }

        // Slot 0 cycles the filter: each click moves one step along the enum and redraws from page
        // 0.
        addButton(0, new InventoryButton()
                .creator(p -> ItemBuilder.build(filterMat, filterLabel,
                        "&7Click to cycle filter.", "&7Current: &e" + filter.name()))
                .consumer(e -> {
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundCycle());
                    switch (filter) {
                        case ALL:
                            filter = SuspiciousFilter.FAST_REJOIN;
                            break;
                        case FAST_REJOIN:
                            filter = SuspiciousFilter.SAME_IP;
                            break;
                        case SAME_IP:
                            filter = SuspiciousFilter.FREQUENT_REPORTER;
                            break;
                        case FREQUENT_REPORTER:
                            filter = SuspiciousFilter.PRIORITY;
                            break;
                        case PRIORITY:
                            filter = SuspiciousFilter.ALL;
                            break;
                    }
                    // Page resets because the new filter may yield fewer pages than the old one.
                    page = 0;
                    decorate((Player) e.getWhoClicked());
                }));

        // Filler for row 0, with the search button at slot 2
        for (int s = 1; s <= 7; s++) {
            // Copy of the loop variable, so each slot's lambda knows whether it is the search
            // slot.
            final int fs = s;
            addButton(s, new InventoryButton()
                    .creator(p -> fs == 2
                            ? ItemBuilder.build(XMaterial.COMPASS, "&f&lSearch Player",
                                    "&7Find a specific player in the suspicious list.")
                            : ItemBuilder.filler())
                    .consumer(e -> {
                        // Every slot from 1 to 7 other than 2 is inert filler.
                        if (fs != 2) return;
                        Player clicker = (Player) e.getWhoClicked();
                        SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                        // The inventory closes so the player can type in chat, and any earlier
                        // pending input for this player is cancelled before the new one is
                        // registered.
                        clicker.closeInventory();
                        plugin.getChatInputManager().cancel(clicker.getUniqueId());
                        clicker.sendMessage(FontConverter.apply("&eType a username to search suspicious players:"));
                        plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), searchName -> {
                            // Trimmed so spaces around the typed name don't prevent a match.
                            final String trimmed = searchName.trim();
                            // The lookup and reopen run in a next-tick task rather than where the
                            // chat callback is delivered.
                            plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                                SuspiciousPlayer found = null;
                                // Searches the full cachedList rather than the filtered view,
                                // matching the exact name regardless of case; the first match
                                // wins.
                                for (SuspiciousPlayer sp : cachedList) {
                                    String spName = sp.getPlayerName();
                                    if (spName != null && spName.equalsIgnoreCase(trimmed)) {
                                        found = sp;
                                        break;
                                    }
                                }
                                if (found != null) {
                                    SuspiciousDetailGUI.open(plugin, clicker, found, this);
                                } else {
                                    clicker.sendMessage(FontConverter.apply("&c'" + trimmed + "' was not found in the suspicious list."));
                                    // On a miss this same instance reopens, so filter and page are
                                    // kept.
                                    plugin.getGuiManager().openGUI(this, clicker);
                                }
                            });
                        });
                    }));
        }

        // Refresh button at slot 8
        addButton(8, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.LIME_DYE, "&a&lRefresh", "&7Recompute suspicious players."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // The rebuild runs async; only the next-tick task assigns the result to
                    // cachedList and redraws, so this GUI's state changes on the tick side, and
                    // the plugin cache is updated too for later opens.
                    plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        List<SuspiciousPlayer> fresh = buildList(plugin);
                        plugin.setCachedSuspiciousPlayers(fresh);
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                            cachedList = fresh;
                            page = 0;
                            decorate(clicker);
                        });
                    });
                }));
    }

    // ── Filtering ──────────────────────────────────────────────────────────

    private List<SuspiciousPlayer> filterList(List<SuspiciousPlayer> list) {
        // Matches on reason-text prefixes written by buildSuspiciousList, so the two must stay in
        // step; ALL returns the input list itself, not a copy.
        switch (filter) {
            case FAST_REJOIN:
                return list.stream().filter(sp -> sp.getReasons().stream().anyMatch(r -> r.startsWith("Fast Rejoin"))).collect(Collectors.toList());
            case SAME_IP:
                return list.stream().filter(sp -> sp.getReasons().stream().anyMatch(r -> r.startsWith("Shared IP"))).collect(Collectors.toList());
            case FREQUENT_REPORTER:
                return list.stream().filter(sp -> sp.getReasons().stream().anyMatch(r -> r.startsWith("Frequent Reports"))).collect(Collectors.toList());
            case PRIORITY:
                return list.stream().filter(SuspiciousPlayer::isPriority).collect(Collectors.toList());
            default:
                return list;
        }
    }

    // ── Build List ─────────────────────────────────────────────────────────

    /** Build the list of suspicious players based on current detection settings */
    public List<SuspiciousPlayer> buildSuspiciousList() {
        // Keyed by UUID so a player flagged by several detectors becomes one entry with several
        // reasons.
        Map<UUID, SuspiciousPlayer> suspects = new LinkedHashMap<>();

        // Fast Rejoin
        if (plugin.getConfigManager().isFastRejoinEnabled()) {
            for (UUID uuid : plugin.getPlayerTracker().getFastRejoinSuspects()) {
                if (isExemptFromSuspicion(uuid)) continue;
                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                // An unknown name falls back to the first 8 characters of the UUID, which then
                // also drives the alphabetical sort.
                String name = op.getName() != null ? op.getName() : uuid.toString().substring(0, 8);
                suspects.computeIfAbsent(uuid, k -> new SuspiciousPlayer(name, uuid, new ArrayList<>(), new ArrayList<>(), false, false))
                        .getReasons().add("Fast Rejoin detected");
            }
        }

        // Same IP — batch query
        if (plugin.getConfigManager().isSameIPEnabled()) {
            // Each row is read by index as uuid, name and ip; grouping every row in memory avoids
            // one query per player.
            List<String[]> allIPs = plugin.getDatabaseManager().getAllPlayerIPs();
            Map<String, List<String[]>> byIP = new HashMap<>();
            for (String[] entry : allIPs) {
                // Addresses that TimeUtil judges local are skipped so they don't link accounts
                // together.
                if (TimeUtil.isLocalIP(entry[2])) continue;
                byIP.computeIfAbsent(entry[2], k -> new ArrayList<>()).add(entry);
            }
            for (Map.Entry<String, List<String[]>> ipEntry : byIP.entrySet()) {
                List<String[]> accounts = ipEntry.getValue();
                // An IP used by a single account links nobody.
                if (accounts.size() < 2) continue;
                for (String[] acct : accounts) {
                    UUID uuid;
                    try {
                        // Rows whose first column isn't a valid UUID are skipped.
                        uuid = UUID.fromString(acct[0]);
                    } catch (Exception ex) {
                        continue;
                    }
                    if (isExemptFromSuspicion(uuid)) continue;
                    String name = acct[1];
                    SuspiciousPlayer sp = suspects.computeIfAbsent(uuid, k -> new SuspiciousPlayer(name, uuid, new ArrayList<>(), new ArrayList<>(), false, false));
                    // One reason is added per shared IP, so an account on two shared IPs gets two
                    // lines. Example: 3 accounts on one IP each get "Shared IP with 2 other
                    // account(s)".
                    sp.getReasons().add("Shared IP with " + (accounts.size() - 1) + " other account(s)");
                    // Add related accounts for this entry
                    Set<String> relatedSet = new HashSet<>(sp.getRelatedAccounts());
                    for (String[] other : accounts) {
                        if (!other[0].equals(acct[0]) && !relatedSet.contains(other[1])) {
                            sp.getRelatedAccounts().add(other[1]);
                            relatedSet.add(other[1]);
                        }
                    }
                }
            }
        }

        // Frequent Reports
        if (plugin.getConfigManager().isFrequentReportsEnabled()) {
            for (UUID uuid : plugin.getPlayerTracker().getFrequentReporterSuspects()) {
                if (isExemptFromSuspicion(uuid)) continue;
                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                String name = op.getName() != null ? op.getName() : uuid.toString().substring(0, 8);
                suspects.computeIfAbsent(uuid, k -> new SuspiciousPlayer(name, uuid, new ArrayList<>(), new ArrayList<>(), false, false))
                        .getReasons().add("Frequent Reports in short time");
            }
        }

        // Batch load dismissed/priority states in a single query
        List<SuspiciousPlayer> result = new ArrayList<>();
        // With no suspects the database isn't queried and the result stays empty.
        if (!suspects.isEmpty()) {
            // One query covers every suspect; results are keyed by UUID string and read as
            // dismissed at index 0 and priority at index 1.
            Map<String, boolean[]> metaBatch = plugin.getDatabaseManager().getSuspiciousMetaBatch(suspects.keySet());
            for (SuspiciousPlayer sp : suspects.values()) {
                boolean[] meta = metaBatch.get(sp.getPlayerUUID().toString());
                // Dismissed is set only when the stored flag is true; priority is assigned either
                // way and is false when no row exists.
                if (meta != null && meta[0]) sp.setDismissed(true);
                sp.setPriority(meta != null && meta[1]);
                result.add(sp);
            }
        }

        // Sort: priority first, then alphabetical
        result.sort((a, b) -> {
            // Priority entries come before the rest; within each group, names sort regardless of
            // case.
            if (a.isPriority() && !b.isPriority()) return -1;
            if (!a.isPriority() && b.isPriority()) return 1;
            return a.getPlayerName().compareToIgnoreCase(b.getPlayerName());
        });

        return result;
    }

    /**
     * An online player is exempt with the permission node or, when exempt groups are configured,
     * through a LuckPerms primary or inherited group; offline players are never exempt.
     */
    private boolean isExemptFromSuspicion(UUID uuid) {
        // Online players can use permission check
        Player online = Bukkit.getPlayer(uuid);
        if (online != null && online.hasPermission("reportsystem.suspicious.exempt")) return true;
        // LuckPerms group exempt list
        List<String> exemptGroups = plugin.getConfigManager().getExemptFromSuspicion();
        if (exemptGroups.isEmpty()) return false;
        if (online == null) return false; // offline players are never exempted by group
        RegisteredServiceProvider<LuckPerms> lpProvider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        // Without a registered LuckPerms service, group exemption can't be checked and the player
        // isn't exempt.
        if (lpProvider == null) return false;
        User user = lpProvider.getProvider().getUserManager().getUser(uuid);
        // A user not loaded in LuckPerms' user manager counts as not exempt.
        if (user == null) return false;
        if (exemptGroups.contains(user.getPrimaryGroup())) return true;
        // Inherited group nodes are checked too, so membership through a secondary group also
        // exempts.
        return user.getNodes(NodeType.INHERITANCE).stream()
                .anyMatch(n -> n.getGroupName() != null && exemptGroups.contains(n.getGroupName()));
    }
}
