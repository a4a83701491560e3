/*
 * A 54-slot chest menu lets the reporter pick the staff member a report is about, writes the
 * chosen name into the shared FormState and reopens the parent GUI. decorate builds the list from
 * online players who pass a LuckPerms group check, plus staff remembered by the player tracker. It
 * sorts the list online first and then by name, and shows 36 entries per page; the page field
 * survives redraws, and the arrow buttons change it and call decorate again. Heads start as plain
 * items and are replaced by profile skulls built off the server thread, with the redraws counter
 * dropping results meant for an earlier redraw. A Type Username button reads chat input and checks
 * it off the main thread, then either returns to the parent or reopens a fresh copy of this menu
 * with an error.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;

public class StaffSelectGUI extends InventoryGUI {

    private final ReportSystem plugin;
    private final Player reporter;
    private final FormState state;
    private final InventoryGUI parentGUI;
    /**
     * Zero-based page index, kept across calls to decorate and clamped there when the list
     * shrinks.
     */
    private int page = 0;
    // Counts redraws, so a skull built for an earlier one is not placed over the entries shown now.
    private int redraws = 0;

    /**
     * Thirty-six entries fill slots 9 to 44, the four middle rows, leaving the top row and the
     * bottom control row as filler.
     */
    private static final int ENTRIES_PER_PAGE = 36;
    private static final int SLOT_PREV = 48;
    private static final int SLOT_TYPE_NAME = 49;
    private static final int SLOT_NEXT = 50;

    public StaffSelectGUI(ReportSystem plugin, Player reporter, FormState state, InventoryGUI parentGUI) {
        this.plugin = plugin;
        this.reporter = reporter;
        this.state = state;
        this.parentGUI = parentGUI;
    }

    @Override
    protected Inventory createInventory() {
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lSelect Staff Member"));
    }

    @Override
    public void decorate(Player player) {
        // decorate runs again on every page change, so old buttons and items are wiped before the
        // rebuild.
        clearButtons();
        getInventory().clear();

        // Every slot first gets an inert filler button; the entries and controls registered below
        // use some of these same slot numbers.
        for (int s = 0; s < 54; s++) {
            addButton(s, new InventoryButton()
                    .creator(p -> ItemBuilder.filler())
                    .consumer(e -> {
                    }));
        }

        List<String> staffGroups = plugin.getConfigManager().getStaffGroups();
        boolean lpEnabled = Bukkit.getPluginManager().isPluginEnabled("LuckPerms");
        // Maps each entry slot to its name, uuid, display name and role, in page order, for the
        // skull tasks started at the end.
        Map<Integer, String[]> skullJobs = new LinkedHashMap<>();

        RegisteredServiceProvider<LuckPerms> lpProvider = null;
        if (lpEnabled) {
            // NoClassDefFoundError is caught so the menu still opens when the LuckPerms API
            // classes cannot load; the provider then stays null.
            try { lpProvider = Bukkit.getServicesManager().getRegistration(LuckPerms.class); } catch (NoClassDefFoundError ignored) {}
        }

        // Each entry is an Object array of name, uuid string, online flag and role, read back by
        // index in the sort and the page loop.
        List<Object[]> staffList = new ArrayList<>();
        Set<UUID> addedUuids = new HashSet<>();

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(reporter.getUniqueId()) || isVanished(online))
                continue;

            boolean isStaff = false;
            String role = "Staff";

            // With no usable provider or no configured groups, isStaff becomes
            // staffGroups.isEmpty(). So with no groups configured, every online non-vanished
            // player except the reporter is listed, and with groups configured but no LuckPerms,
            // this loop adds nobody.
            if (lpProvider != null && !staffGroups.isEmpty()) {
                try {
                    User lpUser = lpProvider.getProvider().getUserManager().getUser(online.getUniqueId());
                    // getUser gives null for a user LuckPerms has not loaded, and such a player is
                    // treated as not staff.
                    if (lpUser != null) {
                        isStaff = isStaffMember(lpUser, staffGroups);
                        if (isStaff) role = getHighestRole(lpUser, staffGroups);
                    }
                } catch (NoClassDefFoundError ignored) {}
            } else {
                isStaff = staffGroups.isEmpty();
            }

            if (isStaff) {
                staffList.add(new Object[]{online.getName(), online.getUniqueId().toString(), true, role});
                addedUuids.add(online.getUniqueId());
            }
        }

        // Tracker entries not already added as online staff are listed with the online flag false,
        // and their role comes from the tracker.
        for (Map.Entry<UUID, String> entry : plugin.getPlayerTracker().getKnownStaff().entrySet()) {
            UUID uuid = entry.getKey();
            if (uuid.equals(reporter.getUniqueId()) || addedUuids.contains(uuid))
                continue;

            Player onlineCheck = Bukkit.getPlayer(uuid);
            if (onlineCheck != null && isVanished(onlineCheck))
                continue;

            staffList.add(new Object[]{
                    entry.getValue(),
                    uuid.toString(),
                    false,
                    plugin.getPlayerTracker().getKnownStaffRole(uuid)
            });
        }

        // The first key is the negated online flag, and Boolean orders false before true, so
        // online entries come first; ties sort by case-sensitive name, for example online "Zed"
        // before offline "Amy".
        staffList.sort(Comparator.<Object[], Boolean>comparing(a -> !(boolean) a[2])
                .thenComparing(a -> (String) a[0]));

        // For 37 entries, ceil(37 / 36) gives 2 pages, and an empty list still counts as 1 page so
        // the clamps below leave page at 0.
        int totalPages = Math.max(1, (int) Math.ceil((double) staffList.size() / ENTRIES_PER_PAGE));
        if (page >= totalPages) page = totalPages - 1;
        if (page < 0) page = 0;

        if (staffList.isEmpty()) {
            addButton(22, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.BARRIER,
                            "&cNo Staff Members Found",
                            "&7No staff are currently available.",
                            "&7Configure staff.groups in config.yml."))
                    .consumer(e -> {
                    }));
        } else {
            // For page 1 of 37 entries, start is 36 and end is 37, so a single head goes into slot
            // 9.
            int start = page * ENTRIES_PER_PAGE;
            int end = Math.min(start + ENTRIES_PER_PAGE, staffList.size());
            int slotIndex = 9;

            for (int i = start; i < end; i++) {
                Object[] entry = staffList.get(i);
                String staffName = (String) entry[0];
                String staffUuid = (String) entry[1];
                boolean isOnline = (boolean) entry[2];
                String role = (String) entry[3];

                String displayName = (isOnline ? "&a" : "&7") + staffName + (isOnline ? " &8(Online)" : " &8(Offline)");
                List<String> lore = new ArrayList<>();
                lore.add("&7Role: &f" + role);
                lore.add("&7");
                lore.add("&eClick to select.");

                int slot = slotIndex++;

                addButton(slot, new InventoryButton()
                        .creator(p -> ItemBuilder.build(XMaterial.PLAYER_HEAD, displayName, lore))
                        .consumer(e -> selectStaff(staffName, (Player) e.getWhoClicked())));

                skullJobs.put(slot, new String[]{staffName, staffUuid, displayName, role});
            }
        }

        // The lambdas need an effectively final copy because page itself changes on clicks; the
        // previous arrow shows finalPage as the one-based number of the page before, and the next
        // arrow shows finalPage + 2, for example "Page 1" and "Page 3" while on index 1 of 3.
        final int finalPage = page;

        if (page > 0) {
            addButton(SLOT_PREV, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.ARROW,
                            "&ePrevious Page", "&7Page " + finalPage + " of " + totalPages))
                    .consumer(e -> {
                        SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundButtonClick());
                        // The same instance is redrawn in place, so the new page reuses this
                        // inventory and bumps redraws, discarding pending skulls.
                        page--;
                        decorate((Player) e.getWhoClicked());
                    }));
        }

        addButton(SLOT_TYPE_NAME, new InventoryButton()
                .creator(p -> ItemBuilder.build(XMaterial.WRITABLE_BOOK,
                        "&e&lType Username",
                        "&7Can't find the staff member?",
                        "&7Click to type their username manually."))
                .consumer(e -> {
                    Player clicker = (Player) e.getWhoClicked();
                    SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                    // The menu is closed and any earlier pending chat prompt for this player is
                    // cancelled before a new one is registered.
                    clicker.closeInventory();
                    plugin.getChatInputManager().cancel(clicker.getUniqueId());
                    clicker.sendMessage(FontConverter.apply("&ePlease type the staff member's username:"));

                    plugin.getChatInputManager().awaitInput(clicker.getUniqueId(), input -> {
                        String typed = input.trim();

                        // DB lookup on async thread
                        plugin.getFoliaLib().getScheduler().runAsync(t -> {
                            // Try DB first
                            String correct = plugin.getDatabaseManager().getCorrectPlayerName(typed);

                            // If DB fails, FALLBACK to the player tracker
                            if (correct == null) {
                                // The database gives the stored spelling of a name; when it gives
                                // null, a case-insensitive match among tracker names is used and
                                // keeps the tracker's spelling.
                                correct = plugin.getPlayerTracker().getKnownStaff().values().stream()
                                        .filter(n -> n.equalsIgnoreCase(typed)).findFirst().orElse(null);
                            }

                            if (correct == null) {
                                // Player messages and menu opening go back through runNextTick,
                                // and a new StaffSelectGUI is opened, so the list starts again at
                                // page 0.
                                plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                    clicker.sendMessage(FontConverter.apply("&cThat player has never joined this server."));
                                    plugin.getGuiManager().openGUI(new StaffSelectGUI(plugin, reporter, state, parentGUI), clicker);
                                });
                                return;
                            }

                            String finalCorrect = correct;

                            // Self-reports are refused by a case-insensitive name comparison,
                            // checked before any staff test.
                            if (finalCorrect.equalsIgnoreCase(reporter.getName())) {
                                plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                    clicker.sendMessage(FontConverter.apply("&cYou cannot report yourself."));
                                    plugin.getGuiManager().openGUI(new StaffSelectGUI(plugin, reporter, state, parentGUI), clicker);
                                });
                                return;
                            }

                            // With no staff groups configured, any name found above is accepted
                            // without a staff check.
                            if (!staffGroups.isEmpty()) {
                                // Check the known staff first, then LuckPerms
                                boolean isKnownStaff = plugin.getPlayerTracker().getKnownStaff().values().stream()
                                        .anyMatch(n -> n.equalsIgnoreCase(finalCorrect));

                                if (!isKnownStaff) {
                                    boolean lpStaff = false;
                                    if (lpEnabled) {
                                        try {
                                            RegisteredServiceProvider<LuckPerms> lpProv = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
                                            if (lpProv != null) {
                                                // An online target's loaded LuckPerms user is used
                                                // if present; otherwise the uuid lookup and user
                                                // load are waited on with get(), which blocks only
                                                // this async task.
                                                Player onlineTarget = Bukkit.getPlayerExact(finalCorrect);
                                                User lpUser = null;

                                                if (onlineTarget != null) {
                                                    lpUser = lpProv.getProvider().getUserManager().getUser(onlineTarget.getUniqueId());
                                                }

                                                if (lpUser == null) {
                                                    UUID targetUuid = lpProv.getProvider().getUserManager().lookupUniqueId(finalCorrect).get();
                                                    if (targetUuid != null) {
                                                        lpUser = lpProv.getProvider().getUserManager().loadUser(targetUuid).get();
                                                    }
                                                }

                                                if (lpUser != null && isStaffMember(lpUser, staffGroups)) {
                                                    lpStaff = true;
                                                    // Remember them as known staff once they pass the check
                                                    String detectedRole = getHighestRole(lpUser, staffGroups);
                                                    // Recording the player as known staff makes them
                                                    // appear in the list on later openings without
                                                    // another LuckPerms lookup.
                                                    plugin.getPlayerTracker().markAsKnownStaff(lpUser.getUniqueId(), finalCorrect, detectedRole);
                                                }
                                            }
                                        } catch (NoClassDefFoundError | Exception ignored) {}
                                    }

                                    if (!lpStaff) {
                                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                                            clicker.sendMessage(FontConverter.apply("&cThat player is not a staff member."));
                                            plugin.getGuiManager().openGUI(new StaffSelectGUI(plugin, reporter, state, parentGUI), clicker);
                                        });
                                        return;
                                    }
                                }
                            }

                            // The reported name is stored with the spelling found above, and only
                            // then is the parent opened on the next tick.
                            state.reportedUsername = finalCorrect;
                            plugin.getFoliaLib().getScheduler().runNextTick(t2 -> plugin.getGuiManager().openGUI(parentGUI, clicker));
                        });
                    });
                }));

        if (page < totalPages - 1) {
            addButton(SLOT_NEXT, new InventoryButton()
                    .creator(p -> ItemBuilder.build(XMaterial.ARROW,
                            "&eNext Page", "&7Page " + (finalPage + 2) + " of " + totalPages))
                    .consumer(e -> {
                        SoundUtil.play((Player) e.getWhoClicked(), plugin.getConfigManager().getSoundButtonClick());
                        page++;
                        decorate((Player) e.getWhoClicked());
                    }));
        }

        super.decorate(player);

        Inventory liveInv = getInventory();
        // Each redraw takes a new number; a skull task places its item only if this number is
        // still the latest when it runs.
        int redraw = ++redraws;
        for (Map.Entry<Integer, String[]> job : skullJobs.entrySet()) {
            int targetSlot = job.getKey();
            String sName = job.getValue()[0];
            String sUuid = job.getValue()[1];
            String sDisplay = job.getValue()[2];
            String sRole = job.getValue()[3];

            // Skulls are built off the server thread and placed back on the next tick. A failure
            // is swallowed, leaving the plain head in place.
            plugin.getFoliaLib().getScheduler().runAsync(task -> {
                try {
                    ItemStack skull;
                    // The live player is looked up by uuid when one is stored, otherwise by exact
                    // name, so an online player's own profile is used for the skull.
                    Player onlineP = sUuid != null ? Bukkit.getPlayer(UUID.fromString(sUuid)) : Bukkit.getPlayerExact(sName);

                    if (onlineP != null) {
                        skull = XSkull.createItem().profile(Profileable.of(onlineP)).apply();
                    } else {
                        if (sUuid != null) {
                            skull = XSkull.createItem().profile(Profileable.of(UUID.fromString(sUuid))).apply();
                        } else {
                            skull = XSkull.createItem().profile(Profileable.username(sName)).apply();
                        }
                    }

                    // The freshly built skull carries none of the placeholder's text, so the same
                    // name and role lore are applied again here, with an empty spacer line.
                    ItemMeta meta = skull.getItemMeta();
                    if (meta != null) {
                        meta.setDisplayName(FontConverter.apply(sDisplay));
                        List<String> coloredLore = new ArrayList<>();
                        coloredLore.add(FontConverter.apply("&7Role: &f" + sRole));
                        coloredLore.add("");
                        coloredLore.add(FontConverter.apply("&eClick to select."));
                        meta.setLore(coloredLore);
                        skull.setItemMeta(meta);
                    }

                    plugin.getFoliaLib().getScheduler().runNextTick(t -> {
                        // Skipped when the reporter has logged out, or the menu was redrawn,
                        // before the skull finished building.
                        if (reporter.isOnline() && liveInv != null && redraw == redraws) {
                            liveInv.setItem(targetSlot, skull);
                        }
                    });
                } catch (Exception ignored) {
                }
            });
        }
    }

    private void selectStaff(String name, Player clicker) {
        SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
        // A list click stores the displayed name unchanged, with no database or staff recheck, and
        // returns to the parent form.
        state.reportedUsername = name;
        plugin.getGuiManager().openGUI(parentGUI, clicker);
    }

    /**
     * True when the primary group or any inherited group appears in staffGroups, matched as exact,
     * case-sensitive strings.
     */
    public static boolean isStaffMember(User lpUser, List<String> staffGroups) {
        if (staffGroups.contains(lpUser.getPrimaryGroup()))
            return true;
        return lpUser.getNodes(NodeType.INHERITANCE).stream()
                .anyMatch(n -> staffGroups.contains(n.getGroupName()));
    }

    /**
     * The primary group wins if it is a staff group; otherwise the first staffGroups entry the
     * user inherits is used, so config order sets priority. For example, with groups [admin, mod]
     * and a user inheriting mod and admin, the result is "Admin". When no group matches, it
     * returns "Staff".
     */
    public static String getHighestRole(User lpUser, List<String> staffGroups) {
        String primary = lpUser.getPrimaryGroup();
        if (staffGroups.contains(primary))
            return capitalize(primary);
        Set<String> userGroups = lpUser.getNodes(NodeType.INHERITANCE).stream()
                .map(InheritanceNode::getGroupName)
                .collect(Collectors.toSet());
        for (String group : staffGroups) {
            if (userGroups.contains(group))
                return capitalize(group);
        }
        return "Staff";
    }

    /**
     * Uppercases the first character and lowercases the rest, for example "MODERATOR" becomes
     * "Moderator" and "sr_mod" becomes "Sr_mod"; null and empty input are returned as given.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty())
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
    }

    /**
     * Only the presence of any of three metadata keys is checked, not their values, so a player
     * carrying any of them counts as vanished.
     */
    private boolean isVanished(Player player) {
        if (player.hasMetadata("vanished"))
            return true;
        if (player.hasMetadata("sv_vanished"))
            return true;
        if (player.hasMetadata("pv_vanished"))
            return true;
        return false;
    }
}
