/*
 * Checks the suspicious-player screens: which players get flagged and for which reason, who is
 * left out, how the filter and search buttons narrow the list, and how the detail screen's
 * priority, dismiss, book and report buttons behave. Both tests start from the same scene built by
 * flagged, and read the names on the heads of the printed inventory through heads. Database flags
 * are checked by the ids uuid derives from player names.
 */
package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SuspiciousTest {

    private static final Pattern HEAD = Pattern.compile("(?m)^\\d+ PLAYER_HEAD \"(\\w+)");

    /**
     * Eve, Zed (exempt by permission) and Gus (exempt by LuckPerms group) rejoin fast, Bob and Carol
     * share a public address, Dan files one report, and everyone else shares 127.0.0.1.
     */
    private static Host flagged() throws Exception {
        // Three joins count as fast rejoining, one report counts as frequent, and players in vip
        // are exempt.
        Host host = new Host("suspicious.fast-rejoin.times", 3, "suspicious.frequent-reports.count", 1,
                "suspicious.exempt-groups", List.of("vip"));
        host.run("join Mod", "perm Mod reportsystem.suspicious", "perm Zed reportsystem.suspicious.exempt",
                "group Gus vip");
        // Join, quit, join, quit, join gives each of the three players three joins, enough to be
        // flagged.
        for (String p : new String[] {"Eve", "Zed", "Gus"})
            host.run("join " + p, "quit " + p, "join " + p, "quit " + p, "join " + p);
        // The picker lists online players by name without the reporter: Bob is first, in slot 9.
        host.run("quit Eve", "join Bob 203.0.113.7", "join Carol 203.0.113.7", "join Dan",
                "chat Dan /report", "click Dan 11", "click Dan 9", "click Dan 51");
        return host;
    }

    private static List<String> heads(String inv) {
        // Collects the head names in the order the inventory lists them, one per line that starts
        // with a slot number and PLAYER_HEAD.
        Matcher m = HEAD.matcher(inv);
        return m.results().map(r -> r.group(1)).toList();
    }

    private static UUID uuid(String name) {
        // Derives the same name-based id the joined players carry, so the database lookups below
        // find their rows.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void listsEachReasonLeavesExemptAndLocalOutFiltersAndSearches() throws Exception {
        try (Host host = flagged()) {
            assertTrue(host.run("chat Bob /suspicious").contains("[to Bob] You do not have permission"));
            // Slot 8 refreshes the list before it is printed.
            String list = host.run("chat Mod /suspicious", "click Mod 8", "inv Mod");
            String all = String.join("\n", host.out);
            // Mod, Dan and the exempt players share 127.0.0.1, which must not make them linked.
            assertEquals(List.of("Bob", "Carol", "Dan", "Eve"), heads(list), all);
            assertTrue(list.contains("9 PLAYER_HEAD \"Bob | Suspicious\" |  | Reasons: |   | Shared IP with 1"
                    + " other account(s) |  | Linked Accounts (same IP): |   | Carol |"), list);
            assertTrue(list.contains("11 PLAYER_HEAD \"Dan | Suspicious\" |  | Reasons: |   | Frequent Reports"
                    + " in short time |  | Click"), list);
            assertTrue(list.contains("12 PLAYER_HEAD \"Eve | Suspicious\" |  | Reasons: |   | Fast Rejoin detected"
                    + " |  | Click"), list);

            // Each click on slot 0 moves to the next filter: fast rejoin, shared address, frequent
            // reports, then a fourth that only holds high-priority players (see the other test),
            // so it is empty here, and then back to all four.
            assertEquals(List.of("Eve"), heads(host.run("click Mod 0", "inv Mod")));
            assertEquals(List.of("Bob", "Carol"), heads(host.run("click Mod 0", "inv Mod")));
            assertEquals(List.of("Dan"), heads(host.run("click Mod 0", "inv Mod")));
            assertEquals(List.of(), heads(host.run("click Mod 0", "inv Mod")));
            assertEquals(4, heads(host.run("click Mod 0", "inv Mod")).size());

            // Slot 2 starts a search; a name with no match returns to the list with a message.
            String miss = host.run("click Mod 2", "chat Mod nobody");
            assertTrue(miss.contains("[to Mod] 'nobody' was not found in the suspicious list."), miss);
            assertTrue(miss.contains("[Mod opens \"Suspicious Players\"]"), miss);
            // The search ignores case, so eve opens Eve's details.
            String hit = host.run("click Mod 2", "chat Mod eve", "inv Mod");
            assertTrue(hit.contains("[Mod opens \"Suspicious Details\"]"), hit);
            assertTrue(hit.contains("20 PAPER \"Detected Reasons\" |  |   | Fast Rejoin detected"), hit);
        }
    }

    @Test
    void detailsKeepPriorityAndDismissalAndGiveBookAndReports() throws Exception {
        try (Host host = flagged()) {
            DatabaseManager db = host.plugin().getDatabaseManager();
            // Bob's details show his linked account and the one report Dan filed against him.
            String bob = host.run("chat Mod /rs suspicious", "click Mod 8", "click Mod 9", "inv Mod");
            assertTrue(bob.contains("21 PLAYER_HEAD \"Linked Accounts (1)\"") && bob.contains("| Carol"), bob);
            assertTrue(bob.contains("23 BOOK \"Active Reports: 1\""), bob);

            // Slot 47 hands the moderator a written book that repeats the reasons and linked
            // accounts.
            String book = host.run("click Mod 47");
            assertTrue(book.contains("[Mod receives WRITTEN_BOOK \"Bob's Report\"]"), book);
            assertTrue(book.contains("[page 2] Detected Reasons: |  | | Shared IP with 1 other account(s) |  |"
                    + " Linked Accounts: | | Carol"), book);

            // Slot 49 sets high priority, which is stored at once, while the dismissed flag stays
            // clear.
            assertTrue(host.run("click Mod 49", "inv Mod").contains("49 GOLD_INGOT \"⚑ High Priority"));
            assertTrue(db.isSuspiciousPriority(uuid("Bob")));
            assertFalse(db.isSuspiciousDismissed(uuid("Bob")));
            // These clicks end in two dismissals, Bob's plain one and Carol's with action taken,
            // and both are written to the database.
            String out = host.run("click Mod 51", "click Mod 11", "click Mod 10", "click Mod 53", "click Mod 11");
            assertTrue(out.contains("[to Mod] Bob dismissed from suspicious list."), out);
            assertTrue(out.contains("[to Mod] Carol dismissed — Action Taken."), out);
            assertTrue(db.isSuspiciousDismissed(uuid("Bob")) && db.isSuspiciousDismissed(uuid("Carol")));

            // The refresh reads both flags back from the database.
            String list = host.run("click Mod 8", "inv Mod");
            // Bob keeps his priority mark after being dismissed.
            assertTrue(list.contains("9 PLAYER_HEAD \"Bob (Dismissed) | Suspicious\"")
                    && list.contains("| Carol | ⚑ HIGH PRIORITY |"), list);
            assertTrue(list.contains("10 PLAYER_HEAD \"Carol (Dismissed) | Suspicious\""), list);
            // The fourth filter now shows only Bob: Carol is dismissed too but has no priority, so
            // that filter is keyed on priority.
            assertEquals(List.of("Bob"),
                    heads(host.run("click Mod 0", "click Mod 0", "click Mod 0", "click Mod 0", "inv Mod")));

            // Slot 23 of the details opens the report lookup for that player.
            String reports = host.run("click Mod 9", "click Mod 23");
            assertTrue(reports.contains("[Mod opens \"Report Lookup: Bob\"]"), reports);
        }
    }
}
