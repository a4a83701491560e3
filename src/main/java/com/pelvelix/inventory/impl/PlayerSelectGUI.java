/*
 * Builds a 54-slot chest menu where a reporter picks whom to report, writes the chosen name into
 * the shared FormState and reopens the parent GUI. Each decorate call rebuilds every button from
 * scratch: a filler background, up to two recent-combat shortcuts in slots 0 and 1, a page of up
 * to 36 player heads in slots 9 to 44, and paging and manual-entry controls on the bottom row.
 * Each head first shows a plain placeholder. A textured skull is then built off the main thread
 * and swapped in on the next tick, but only if no redraw has happened since. The manual-entry
 * button collects a name through chat, resolves it asynchronously, then either selects it or opens
 * a fresh copy of this menu.
 */
package com.pelvelix.inventory.impl;

import com.pelvelix.ReportSystem;
import com.pelvelix.data.FormState;
import com.pelvelix.inventory.InventoryButton;
import com.pelvelix.inventory.InventoryGUI;
import com.pelvelix.libs.com.cryptomorin.xseries.XMaterial;
import com.pelvelix.libs.com.cryptomorin.xseries.profiles.builder.XSkull;
import com.pelvelix.libs.com.cryptomorin.xseries.profiles.objects.Profileable;
import com.pelvelix.util.FontConverter;
import com.pelvelix.util.ItemBuilder;
import com.pelvelix.util.SoundUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for choosing the player to report.
 *
 * Displays:
 *   - The online player who last killed the reporter in slot 0; clicking selects them.
 *   - The online player the reporter last killed in slot 1; clicking selects them.
 *   - Online players (alphabetical) then offline players (alphabetical) after that.
 *   - A "Type Username" button (writable book) which opens chat input as a fallback.
 *   - Suspicious players are highlighted.
 * 
 * Pagination supports 36 entries per page.
 */
public class PlayerSelectGUI extends InventoryGUI {

    private final ReportSystem plugin;
    /**
     * The player filing the report; left out of every list and compared against names typed by
     * hand.
     */
    private final Player reporter;
    /**
     * Shared form data; this menu only writes its reportedUsername, and passes it on to any fresh
     * copy of itself.
     */
    private final FormState state;
    /**
     * Menu reopened after a successful selection; also handed to fresh copies of this menu so they
     * return to the same place.
     */
    private final InventoryGUI parentGUI;
    /**
     * Zero-based page index; decorate clamps it into range each time, so a value left stale by a
     * shrinking pool is corrected on the next redraw.
     */
    private int page = 0;
    // Counts redraws, so a skull built for an earlier one is not placed over the entries shown now.
    private int redraws = 0;

    /**
     * Four full rows of heads, filling slots 9 through 44.
     */
    private static final int ENTRIES_PER_PAGE = 36;
    private static final int SLOT_KILLED_BY   = 0;
    private static final int SLOT_LAST_KILL   = 1;
    /**
     * The three bottom-row controls sit side by side in the centre: previous, manual entry, next.
     */
    private static final int SLOT_PREV        = 48;
    private static final int SLOT_TYPE_NAME   = 49;
    private static final int SLOT_NEXT        = 50;

    /**
     * Only stores references; nothing is drawn until decorate runs.
     */
    public PlayerSelectGUI(ReportSystem plugin, Player reporter, FormState state, InventoryGUI parentGUI) {
        this.plugin = plugin;
        this.reporter = reporter;
        this.state = state;
        this.parentGUI = parentGUI;
    }

    @Override
    protected Inventory createInventory() {
        // Six rows of nine; the 54 matches the slot bounds used throughout decorate.
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lSelect Player to Report"));
    }

    @Override
    public void decorate(Player player) {
        clearButtons();
        getInventory().clear();
        // Incrementing here invalidates every skull load started by an earlier draw, since each
        // load only places its item if this counter still equals the value it captured.
        redraws++;

        // Fill background
        for (int s = 0; s < 54; s++) {
            // Every slot starts as an inert filler; the shortcut, player and control buttons below
            // are added on top of this fill.
            addButton(s, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));
        }

        // ---- SPECIAL SLOT 0: Player who killed THIS player last ----
        UUID killedByUUID = plugin.getPlayerTracker().getLastKilledBy(reporter.getUniqueId());
        if (killedByUUID != null) {
            Player killedByPlayer = Bukkit.getPlayer(killedByUUID);
            // Shown only when the tracked killer is online right now and is not the reporter;
            // otherwise slot 0 stays filler.
            if (killedByPlayer != null && !killedByUUID.equals(reporter.getUniqueId())) {
                String kbName = killedByPlayer.getName();
                boolean kbSusp = plugin.getPlayerTracker().isSuspicious(killedByUUID);
                // The click selects by the name read at draw time, and the creator gives an
                // untextured head straight away.
                addButton(SLOT_KILLED_BY, new InventoryButton()
                        .creator(p -> placeholderSkull(kbName,
                                "&c&l⚔ Killed You: &f" + kbName + (kbSusp ? " &e⚠" : ""),
                                kbSusp ? "&e⚠ Flagged as suspicious." : "&7This player recently killed you.",
                                "&eClick to select."))
                        .consumer(e -> selectPlayer(kbName, (Player) e.getWhoClicked())));
                // Starts the textured head load with the same title and lore; this overload takes
                // the first string as the display name and the rest as lore.
                loadSkullAsync(killedByPlayer, SLOT_KILLED_BY,
                        "&c&l⚔ Killed You: &f" + kbName + (kbSusp ? " &e⚠" : ""),
                        kbSusp ? "&e⚠ Flagged as suspicious." : "&7This player recently killed you.",
                        "&eClick to select.");
            }
        }

        // ---- SPECIAL SLOT 1: Last player THIS player killed ----
        UUID lastKillUUID = plugin.getPlayerTracker().getLastKilledPlayer(reporter.getUniqueId());
        if (lastKillUUID != null) {
            Player lastKillPlayer = Bukkit.getPlayer(lastKillUUID);
            // Same rules as slot 0, applied to the last player the reporter killed.
            if (lastKillPlayer != null && !lastKillUUID.equals(reporter.getUniqueId())) {
                String lkName = lastKillPlayer.getName();
                boolean lkSusp = plugin.getPlayerTracker().isSuspicious(lastKillUUID);
                addButton(SLOT_LAST_KILL, new InventoryButton()
                        .creator(p -> placeholderSkull(lkName,
                                "&6&l⚔ You Killed: &f" + lkName + (lkSusp ? " &e⚠" : ""),
                                lkSusp ? "&e⚠ Flagged as suspicious." : "&7You recently killed this player.",
                                "&eClick to select."))
                        .consumer(e -> selectPlayer(lkName, (Player) e.getWhoClicked())));
                loadSkullAsync(lastKillPlayer, SLOT_LAST_KILL,
                        "&6&l⚔ You Killed: &f" + lkName + (lkSusp ? " &e⚠" : ""),
                        lkSusp ? "&e⚠ Flagged as suspicious." : "&7You recently killed this player.",
                        "&eClick to select.");
            }
        }

        // ---- BUILD MAIN POOL ----
        // Alphabetical merged list: online players first (alphabetical), then offline (alphabetical).
        // We build both and merge: online first sorted alphabetically, then offline sorted alphabetically.
        Set<UUID> onlineUUIDs = new HashSet<>();
        List<PlayerEntry> onlineEntries = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The reporter, players holding the exempt permission and players carrying any vanish
            // metadata are left out of the online list.
            if (p.getUniqueId().equals(reporter.getUniqueId())) continue;
            if (p.hasPermission("reportsystem.report.exempt")) continue;
            if (isVanished(p)) continue;
            // Recorded so the offline pass below can skip anyone already listed as online.
            onlineUUIDs.add(p.getUniqueId());
            onlineEntries.add(new PlayerEntry(p.getUniqueId(), p.getName(), true));
        }
        // Sorted by lower-cased name so case does not affect order, e.g. alice, Bob, carol.
        onlineEntries.sort(Comparator.comparing(e -> e.name.toLowerCase()));

        List<PlayerEntry> offlineEntries = new ArrayList<>();
        // The tracker supplies a UUID-to-name map; every entry that is neither the reporter nor
        // already online becomes an offline entry.
        Map<UUID, String> known = plugin.getPlayerTracker().getKnownPlayers();
        for (Map.Entry<UUID, String> e : known.entrySet()) {
            UUID uuid = e.getKey();
            if (uuid.equals(reporter.getUniqueId())) continue;
            if (onlineUUIDs.contains(uuid)) continue; // skip if already shown as online
            offlineEntries.add(new PlayerEntry(uuid, e.getValue(), false));
        }
        offlineEntries.sort(Comparator.comparing(e -> e.name.toLowerCase()));

        // Combined: online alphabetically, then offline alphabetically.
        List<PlayerEntry> allEntries = new ArrayList<>();
        allEntries.addAll(onlineEntries);
        allEntries.addAll(offlineEntries);

        // Worked example: 80 entries give ceil(80 / 36.0) = 3 pages; an empty pool still gives 1
        // page, so the clamps below leave page at 0.
        int totalPages = Math.max(1, (int) Math.ceil(allEntries.size() / (double) ENTRIES_PER_PAGE));
        // Example: page 2 when only 30 entries remain gives totalPages 1, so page drops to 0.
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;

        int start = page * ENTRIES_PER_PAGE;
        // On the last of 3 pages with 80 entries, start is 72 and end is 80, so eight heads fill
        // slots 9 to 16.
        int end   = Math.min(start + ENTRIES_PER_PAGE, allEntries.size());

        // Content begins on the second row, leaving the top row for the two shortcuts and filler.
        int slotIndex = 9;
        for (int i = start; i < end; i++) {
            PlayerEntry entry = allEntries.get(i);
            int slot = slotIndex++;

            // Suspicion turns the name yellow and adds a warning mark and lore line; online status
            // picks the colour of the label and first lore line.
            boolean susp = plugin.getPlayerTracker().isSuspicious(entry.uuid);
            String statusColor  = entry.online ? "&a" : "&7";
            String statusLabel  = entry.online ? "&a(Online)" : "&7(Offline)";
            String nameColor    = susp ? "&e" : "&f";
            String displayName  = nameColor + entry.name + " " + statusLabel + (susp ? " &e⚠" : "");
            List<String> lore = new ArrayList<>();
            lore.add(statusColor + (entry.online ? "Currently online" : "Currently offline"));
            if (susp) lore.add("&e⚠ Flagged as suspicious.");
            lore.add("&7");
            lore.add("&eClick to select.");

            String entryName = entry.name;
            UUID entryUUID   = entry.uuid;

            addButton(slot, new InventoryButton()
                    .creator(p -> placeholderSkull(entryName, displayName, lore.toArray(new String[0])))
                    .consumer(e -> selectPlayer(entryName, (Player) e.getWhoClicked())));

            // An online entry passes the live player so its skull profile comes from them; offline
            // entries get a UUID-based profile in the overload.
            Player onlineRef = entry.online ? Bukkit.getPlayer(entryUUID) : null;
            loadSkullAsync(onlineRef, entryUUID, slot, displayName, lore.toArray(new String[0]));
        }

        // Prev
        int finalPage = page;
        // The label shows the 1-based number of the page it leads to, so from index 2 of 3 it
        // reads Page 2 of 3; on the first page a grey dye is shown instead.
        addButton(SLOT_PREV, new InventoryButton()
                .creator(p -> finalPage > 0
                        ? ItemBuilder.build(XMaterial.ARROW, "&ePrevious Page", "&7Page " + finalPage + " of " + totalPages)
                        : ItemBuilder.build(XMaterial.GRAY_DYE, "&8Previous Page", "&7Already on first page."))
                .consumer(e -> {
                    // Checks the live page field rather than the captured one, so a click on the
                    // greyed button does nothing.
                    if (page <= 0) return;
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundButtonClick());
                    page--;
                    decorate((Player) e.getWhoClicked());
                }));

        // Type username manually (book)
        addButton(SLOT_TYPE_NAME, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.WRITABLE_BOOK,
                        "&e&lType Username",
                        "&7Can't find them in the list?",
                        "&7Click to enter a name manually."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // Closed so the player can type in chat, and any chat prompt already pending
                    // for them is cancelled before the new one is registered.
                    clicker.closeInventory();
                    plugin.getChatInputManager().cancel(clicker.getUniqueId());
                    clicker.sendMessage(FontConverter.apply("&ePlease type the username of the player you want to report:"));
                    plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), input -> {
                        // Input is trimmed, then resolved on an async task because the lookup
                        // queries the database.
                        String typed = input.trim();
                        plugin.getFoliaLib().getScheduler().runAsync(task -> {
                            // The database lookup is tried first; if it returns null, the
                            // tracker's known names are searched case-insensitively and the first
                            // match's stored spelling is used.
                            String correct = plugin.getDatabaseManager().getCorrectPlayerName(typed);
                            if (correct == null) {
                                for (Map.Entry<UUID, String> e2 : plugin.getPlayerTracker().getKnownPlayers().entrySet()) {
                                    if (e2.getValue().equalsIgnoreCase(typed)) {
                                        correct = e2.getValue();
                                        break;
                                    }
                                }
                            }
                            // With no match, the player is told and a fresh copy of this menu
                            // opens on the next tick, starting again at page 0.
                            if (correct == null) {
                                plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                                    clicker.sendMessage(FontConverter.apply("&cThat player has never joined this server."));
                                    plugin.getGuiManager().openGUI(new PlayerSelectGUI(plugin, reporter, state, parentGUI), clicker);
                                });
                                return;
                            }
                            // Self-reports are rejected by a case-insensitive comparison of the
                            // resolved name with the reporter's current name.
                            if (correct.equalsIgnoreCase(reporter.getName())) {
                                plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                    clicker.sendMessage(FontConverter.apply("&cYou cannot report yourself."));
                                    plugin.getGuiManager().openGUI(new PlayerSelectGUI(plugin, reporter, state, parentGUI), clicker);
                                });
                                return;
                            }
                            String finalName = correct;
                            // The form is written and the parent reopened on the next scheduler
                            // tick, not from the async task.
                            plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                                state.reportedUsername = finalName;
                                plugin.getGuiManager().openGUI(parentGUI, clicker);
                            });
                        });
                    });
                }));

        // Next
        addButton(SLOT_NEXT, new InventoryButton()
                .creator(p -> finalPage < totalPages - 1
                        ? ItemBuilder.build(XMaterial.ARROW, "&eNext Page", "&7Page " + (finalPage + 2) + " of " + totalPages)
                        : ItemBuilder.build(XMaterial.GRAY_DYE, "&8Next Page", "&7Already on last page."))
                .consumer(e -> {
                    // Same guard as Previous; the label above reads finalPage + 2 because it shows
                    // the next page in 1-based form, e.g. index 0 of 3 reads Page 2 of 3.
                    if (page >= totalPages - 1) return;
                    SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundButtonClick());
                    page++;
                    decorate((Player) e.getWhoClicked());
                }));

        // Called last, after every button for this draw has been added.
        super.decorate(player);
    }

    // ---- Helpers ----

    private ItemStack placeholderSkull(String name, String displayName, String... lore) {
        ItemStack item = XMaterial.PLAYER_HEAD.parseItem();
        // Falls back to the Bukkit head material if XMaterial cannot resolve one.
        if (item == null) item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        // Without item meta the head is returned unnamed and without lore.
        if (meta != null) {
            meta.setDisplayName(FontConverter.apply(displayName));
            List<String> coloredLore = new ArrayList<>();
            for (String l : lore) coloredLore.add(FontConverter.apply(l));
            meta.setLore(coloredLore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Used for the two shortcut slots. It does nothing for a null player and uses the first line
     * as the display name and the rest as lore. With no lines at all, the skull keeps its default
     * name.
     */
    private void loadSkullAsync(Player onlinePlayer, int slot, String... loreLines) {
        if (onlinePlayer == null) return;
        Profileable profile = Profileable.of(onlinePlayer);
        Inventory inv = getInventory();
        // The inventory and redraw count are captured now, so the callback targets this draw's
        // inventory and can tell whether a redraw has happened since.
        int redraw = redraws;
        plugin.getFoliaLib().getScheduler().runAsync(task -> {
            try {
                // The textured skull is built on the async task; any exception is swallowed,
                // leaving the placeholder in place.
                ItemStack skull = XSkull.createItem().profile(profile).apply();
                ItemMeta meta = skull.getItemMeta();
                if (meta != null && loreLines.length > 0) {
                    meta.setDisplayName(FontConverter.apply(loreLines[0]));
                    List<String> coloredLore = new ArrayList<>();
                    for (int i = 1; i < loreLines.length; i++) coloredLore.add(FontConverter.apply(loreLines[i]));
                    meta.setLore(coloredLore);
                    skull.setItemMeta(meta);
                }
                plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                    // Placed straight into the inventory, and only if no redraw happened
                    // meanwhile, e.g. a captured 3 against a current 4 means the page changed, so
                    // the skull is dropped.
                    if (redraw == redraws) inv.setItem(slot, skull);
                });
            } catch (Exception ignored) {}
        });
    }

    private void loadSkullAsync(Player onlineRef, UUID uuid, int slot, String displayName, String... lore) {
        // Grid version: profiles an online player directly and otherwise by UUID, and always
        // applies the given name and lore.
        Profileable profile = onlineRef != null ? Profileable.of(onlineRef) : Profileable.of(uuid);
        Inventory inv = getInventory();
        int redraw = redraws;
        plugin.getFoliaLib().getScheduler().runAsync(task -> {
            try {
                ItemStack skull = XSkull.createItem().profile(profile).apply();
                ItemMeta meta = skull.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(FontConverter.apply(displayName));
                    List<String> coloredLore = new ArrayList<>();
                    for (String l : lore) coloredLore.add(FontConverter.apply(l));
                    meta.setLore(coloredLore);
                    skull.setItemMeta(meta);
                }
                plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                    if (redraw == redraws) inv.setItem(slot, skull);
                });
            } catch (Exception ignored) {}
        });
    }

    private boolean isVanished(Player player) {
        // A player counts as vanished when any of three metadata keys is present.
        return player.hasMetadata("vanished")
               || player.hasMetadata("sv_vanished")
               || player.hasMetadata("pv_vanished");
    }

    /**
     * Shared by every head button: plays the click sound, stores the name in the form and returns
     * to the parent menu.
     */
    private void selectPlayer(String name, Player clicker) {
        SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
        state.reportedUsername = name;
        plugin.getGuiManager().openGUI(parentGUI, clicker);
    }

    /**
     * One row of the player pool; online decides both its sort group and its labels.
     */
    private static class PlayerEntry {
        final UUID uuid;
        final String name;
        final boolean online;

        PlayerEntry(UUID uuid, String name, boolean online) {
            this.uuid = uuid;
            this.name = name;
            this.online = online;
        }
    }
}
