/*
 * Shows one suspicious player's details in a 54-slot staff screen: a head with UUID and priority
 * flag, detected reasons, accounts sharing an IP, online status and active report count, plus
 * buttons for a note book, a priority toggle and two dismiss actions. open() reads priority and
 * report count from the database on an async task, stores the priority on the given
 * SuspiciousPlayer, then builds and opens the screen on the next tick. decorate() lays filler over
 * every slot and registers the real buttons on chosen slots. The priority toggle and both dismiss
 * actions write to the database asynchronously, then come back on the next tick to redraw this
 * screen or reopen the parent.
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

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Holds the player being shown, the screen to return to and a report count loaded once in open().
 */
public class SuspiciousDetailGUI extends InventoryGUI {

    private final ReportSystem plugin;
    /**
     * Not final; the priority toggle changes the priority flag on this same instance, which is the
     * object passed to open().
     */
    private SuspiciousPlayer suspiciousPlayer;
    private final InventoryGUI parentGUI;
    /**
     * Read once when the screen is built, so redrawing after a priority toggle shows the same
     * number.
     */
    private final int reportCount;

    /**
     * Private, so instances come only from open(), which loads the priority and report count
     * first.
     */
    private SuspiciousDetailGUI(ReportSystem plugin, SuspiciousPlayer suspiciousPlayer, InventoryGUI parentGUI, int reportCount) {
        this.plugin = plugin;
        this.suspiciousPlayer = suspiciousPlayer;
        this.parentGUI = parentGUI;
        this.reportCount = reportCount;
    }

    public static void open(ReportSystem plugin, Player player, SuspiciousPlayer sp, InventoryGUI parent) {
        // Load priority and report count off the main thread, then open the GUI on the next tick
        plugin.getFoliaLib().getScheduler().runAsync(t -> {
            boolean priority = plugin.getDatabaseManager().isSuspiciousPriority(sp.getPlayerUUID());
            // The flag is set before the screen is built so decorate() reads the value just
            // loaded.
            sp.setPriority(priority);

            // Reports are counted by player name, while priority is looked up by UUID.
            int count = plugin.getDatabaseManager().countActiveReportsByPlayer(sp.getPlayerName());

            // Building and opening the inventory is moved back off the async task with
            // runNextTick.
            plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                SuspiciousDetailGUI gui = new SuspiciousDetailGUI(plugin, sp, parent, count);
                plugin.getGuiManager().openGUI(gui, player);
            });
        });
    }

    @Override
    protected Inventory createInventory() {
        return Bukkit.createInventory(null, 54, FontConverter.apply("&8&lSuspicious Details"));
    }

    @Override
    public void decorate(Player player) {
        // decorate() runs again on this same instance after a priority toggle, so earlier buttons
        // and items are cleared first.
        this.clearButtons();
        getInventory().clear();

        // Every slot 0 to 53 gets an inert filler; slots not given a button below keep it.
        for (int s = 0; s < 54; s++) {
            addButton(s, new InventoryButton().creator(p -> ItemBuilder.filler()).consumer(e -> {}));
        }

        List<String> headLore = new ArrayList<>();
        headLore.add("&7");
        headLore.add("&7UUID: &f" + suspiciousPlayer.getPlayerUUID());
        // The priority line is added only when the flag is set, and the head's name turns gold
        // instead of yellow.
        if (suspiciousPlayer.isPriority()) headLore.add("&6&l⚑ HIGH PRIORITY");
        addButton(4, new InventoryButton().creator(p ->
                SkullUtil.buildSkull(suspiciousPlayer.getPlayerName(),
                        (suspiciousPlayer.isPriority() ? "&6&l" : "&e") + suspiciousPlayer.getPlayerName(),
                        headLore)).consumer(e -> {}));

        List<String> reasonLore = new ArrayList<>();
        reasonLore.add("&7");
        // Each reason becomes one indented line; with no reasons the lore holds only the blank
        // first line.
        for (String r : suspiciousPlayer.getReasons()) reasonLore.add("  &7| &f" + r);
        addButton(20, new InventoryButton().creator(p ->
                ItemBuilder.build(XMaterial.PAPER, "&cDetected Reasons", reasonLore)).consumer(e -> {}));

        // A non-empty list gets a detailed button in slot 21; otherwise the same slot shows a
        // plain placeholder.
        if (!suspiciousPlayer.getRelatedAccounts().isEmpty()) {
            List<String> accLore = new ArrayList<>();
            accLore.add("&7");
            accLore.add("&7These accounts share the same IP.");
            accLore.add("&7IPs aren't shown here.");
            accLore.add("&7");
            for (String acc : suspiciousPlayer.getRelatedAccounts()) {
                accLore.add("  &7| &f" + acc);
            }
            // The count goes in the name, so three linked accounts give "Linked Accounts (3)".
            addButton(21, new InventoryButton().creator(p ->
                    ItemBuilder.build(XMaterial.PLAYER_HEAD,
                            "&cLinked Accounts (" + suspiciousPlayer.getRelatedAccounts().size() + ")",
                            accLore)).consumer(e -> {}));
        } else {
            addButton(21, new InventoryButton().creator(p ->
                    ItemBuilder.build(XMaterial.PLAYER_HEAD, "&7No Linked Accounts", "&7No shared IP detected.")).consumer(e -> {}));
        }

        // Bukkit.getPlayer(UUID) returns null for players who are not online; the status is read
        // only when decorate() runs and does not change until a redraw.
        boolean isOnline = Bukkit.getPlayer(suspiciousPlayer.getPlayerUUID()) != null;
        addButton(22, new InventoryButton().creator(p ->
                ItemBuilder.build(
                        isOnline ? XMaterial.LIME_DYE : XMaterial.RED_DYE,
                        isOnline ? "&a&lCurrently Online" : "&c&lCurrently Offline",
                        "&7Player connection status."
                )).consumer(e -> {}));

        // With a count of 0 the third lore line is an empty string and clicking does nothing.
        addButton(23, new InventoryButton().creator(p ->
                ItemBuilder.build(
                        XMaterial.BOOK,
                        "&eActive Reports: &f" + reportCount,
                        "&7This player has &f" + reportCount + " &7active report(s) on file.",
                        (reportCount > 0 ? "&eClick to view all reports." : "")
                )).consumer(e -> {
            if (reportCount > 0) {
                Player clicker = (Player) e.getWhoClicked();
                SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                // Passing this as the parent lets the reports screen return to this same instance.
                PlayerReportsGUI.open(plugin, clicker, suspiciousPlayer.getPlayerName(), this);
            }
        }));

        addButton(45, new InventoryButton().creator(p ->
                ItemBuilder.build(XMaterial.ARROW, "&7&lBack", "&7Return to previous screen."))
            .consumer(e -> {
                Player clicker = (Player) e.getWhoClicked();
                SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                // The parent screen is reopened as it is; nothing here rebuilds it.
                plugin.getGuiManager().openGUI(parentGUI, clicker);
            }));

        addButton(47, new InventoryButton().creator(p ->
                ItemBuilder.build(XMaterial.BOOK,
                        "&e&lGet Note Book",
                        "&7Receive a written book with",
                        "&7the full suspicious player details."))
            .consumer(e -> {
                Player clicker = (Player) e.getWhoClicked();
                SoundUtil.play(clicker, plugin.getConfigManager().getSoundButtonClick());
                // addItem hands back what did not fit, so a full inventory gets no book.
                if (!clicker.getInventory().addItem(buildNoteBook()).isEmpty()) {
                    clicker.sendMessage(FontConverter.apply("&cYour inventory is full."));
                    return;
                }
                clicker.sendMessage(FontConverter.apply("&aSuspicious note book added to your inventory."));
            }));

        // Captured at draw time for the icon and text only; the click handler reads the live flag
        // instead.
        boolean currentPriority = suspiciousPlayer.isPriority();
        addButton(49, new InventoryButton().creator(p ->
                ItemBuilder.build(
                        currentPriority ? XMaterial.GOLD_INGOT : XMaterial.IRON_INGOT,
                        currentPriority ? "&6&l⚑ High Priority &7(Click to remove)" : "&7Set High Priority",
                        currentPriority ? "&7This player is marked as high priority." : "&7Mark this player as high priority."
                )).consumer(e -> {
            Player clicker = (Player) e.getWhoClicked();
            SoundUtil.play(clicker, plugin.getConfigManager().getSoundPriority());
            // Example: an unflagged player shows an iron ingot; a click gives true, the database
            // is updated off-thread, then on the next tick the flag becomes true and the redraw
            // shows the gold ingot.
            boolean newPriority = !suspiciousPlayer.isPriority();
            plugin.getFoliaLib().getScheduler().runAsync(t -> {
                plugin.getDatabaseManager().setSuspiciousPriority(suspiciousPlayer.getPlayerUUID(), newPriority);
                plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                    // The in-memory flag changes only after the database write has run, and
                    // decorate() then rebuilds every slot.
                    suspiciousPlayer.setPriority(newPriority);
                    decorate(clicker);
                });
            });
        }));

        addButton(51, new InventoryButton().creator(p ->
                ItemBuilder.build(XMaterial.RED_WOOL,
                        "&c&lDismiss &7(Not Suspicious)",
                        "&7Player reviewed — not suspicious.",
                        "&7Removed from the suspicious list."
                )).consumer(e -> {
            Player clicker = (Player) e.getWhoClicked();
            SoundUtil.play(clicker, plugin.getConfigManager().getSoundDelete());
            // The first callback runs on confirm: an async dismiss, then back on the next tick to
            // the parent screen with a chat message. The second, on cancel, reopens this instance
            // without reloading anything.
            ConfirmGUI confirm = new ConfirmGUI(plugin,
                    "&c&lDismiss " + suspiciousPlayer.getPlayerName() + "?",
                    "&7Mark as reviewed — not suspicious.",
                    () -> plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        plugin.getDatabaseManager().setSuspiciousDismissed(suspiciousPlayer.getPlayerUUID(), true);
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                            plugin.getGuiManager().openGUI(parentGUI, clicker);
                            clicker.sendMessage(FontConverter.apply("&a" + suspiciousPlayer.getPlayerName() + " dismissed from suspicious list."));
                        });
                    }),
                    () -> plugin.getGuiManager().openGUI(this, clicker)
            );
            plugin.getGuiManager().openGUI(confirm, clicker);
        }));

        addButton(53, new InventoryButton().creator(p ->
                ItemBuilder.build(XMaterial.ORANGE_WOOL,
                        "&6&lDismiss &7(Action Taken)",
                        "&7Player has been dealt with.",
                        "&7Removed and flagged as actioned."
                )).consumer(e -> {
            Player clicker = (Player) e.getWhoClicked();
            SoundUtil.play(clicker, plugin.getConfigManager().getSoundDelete());
            // Makes the same database call as the slot 51 button; only the confirm title, subtitle
            // and chat message differ.
            ConfirmGUI confirm = new ConfirmGUI(plugin,
                    "&6&lConfirm — Action Taken on " + suspiciousPlayer.getPlayerName(),
                    "&7This will dismiss the player and log action taken.",
                    () -> plugin.getFoliaLib().getScheduler().runAsync(t -> {
                        plugin.getDatabaseManager().setSuspiciousDismissed(suspiciousPlayer.getPlayerUUID(), true);
                        plugin.getFoliaLib().getScheduler().runNextTick(t2 -> {
                            plugin.getGuiManager().openGUI(parentGUI, clicker);
                            clicker.sendMessage(FontConverter.apply("&a" + suspiciousPlayer.getPlayerName() + " dismissed — Action Taken."));
                        });
                    }),
                    () -> plugin.getGuiManager().openGUI(this, clicker)
            );
            plugin.getGuiManager().openGUI(confirm, clicker);
        }));

        // Called after all addButton calls so the parent class gets the full set of buttons
        // registered above.
        super.decorate(player);
    }

    /**
     * Builds a two-page written book from the player's current state, including the live priority
     * flag.
     */
    private ItemStack buildNoteBook() {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        // getItemMeta() can return null; the book is then handed back with no title, author or
        // pages.
        if (meta == null) return book;

        meta.setTitle(suspiciousPlayer.getPlayerName() + "'s Report");
        meta.setAuthor("Report System");

        StringBuilder page1 = new StringBuilder();
        page1.append(suspiciousPlayer.getPlayerName()).append("'s\nSuspicious Report\n\n");
        page1.append("Name:\n").append(suspiciousPlayer.getPlayerName()).append("\n\n");
        // A UUID string is 36 characters; the first 18 are kept, so
        // "123e4567-e89b-12d3-a456-426614174000" is written as "123e4567-e89b-12d3...".
        page1.append("UUID:\n").append(suspiciousPlayer.getPlayerUUID().toString().substring(0, 18)).append("...\n\n");
        page1.append("Priority:\n").append(suspiciousPlayer.isPriority() ? "HIGH PRIORITY" : "Normal");

        StringBuilder page2 = new StringBuilder();
        page2.append("Detected Reasons:\n\n");
        for (String r : suspiciousPlayer.getReasons()) {
            page2.append("| ").append(r).append("\n");
        }
        // The linked accounts block and its closing note are written only when at least one
        // account is listed.
        if (!suspiciousPlayer.getRelatedAccounts().isEmpty()) {
            page2.append("\nLinked Accounts:\n");
            for (String acc : suspiciousPlayer.getRelatedAccounts()) {
                page2.append("| ").append(acc).append("\n");
            }
            page2.append("\n(IP not shown)");
        }

        // Page one holds name, shortened UUID and priority; page two holds reasons and linked
        // accounts, in that order.
        meta.addPage(page1.toString());
        meta.addPage(page2.toString());
        // The edited meta is set back on the item so the title, author and pages are kept.
        book.setItemMeta(meta);
        return book;
    }
}
