/*
 * Works the moderator screens behind /reports: the report list's sorting, filters, paging and
 * refresh, the details screen, the lookup by player and user management. Most reports are inserted
 * straight into the database with a few fields, so each screen's counts are known in advance, and
 * see() reads one slot from the "inv" dump. The Host lives in a field so the after-each hook
 * closes it even when an assertion fails.
 */
package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.pelvelix.data.Report;

/** A moderator (an op) working the screens behind /reports: jobs 8 to 11 and the block of job 12. */
class ModerationTest {

    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    /** Asserts that the given slot of the player's open screen shows each text. */
    private void see(String who, int slot, String... texts) {
        String inv = host.run("inv " + who);
        // Matching the slot number plus a space keeps slot 1 from matching slot 10; a missing slot
        // gives an empty line, so the check fails with the whole dump.
        String line = inv.lines().filter(l -> l.startsWith(slot + " ")).findFirst().orElse("");
        for (String text : texts) assertTrue(line.contains(text), "slot " + slot + " lacks " + text + ":\n" + inv);
    }

    /**
     * Returns the generated id; unset fields keep a new Report's defaults.
     */
    private int insert(String by, String on, String reason, String type, long at, boolean high) {
        Report r = new Report();
        r.setReporterName(by);
        r.setReportedName(on);
        r.setReason(reason);
        r.setReportType(type);
        r.setTimestamp(at);
        r.setPriority(high);
        return host.plugin().getDatabaseManager().insertReport(r);
    }

    @Test
    void reportsListSortsFiltersPagesAndRefreshes() throws Exception {
        host = new Host();
        // Helper has reportsystem.moderate but not the staff-report permission, which the last
        // part of this test relies on.
        host.run("join Mod", "op Mod", "join Helper", "perm Helper reportsystem.moderate", "join Alice", "join Bob");
        // The newest report is filed the reporter's way: picker, then submit.
        host.run("chat Alice /report", "click Alice 11");
        see("Alice", 9, "Bob");
        // This report keeps the default reason Cheating and the current time, so it is the newest
        // of all.
        assertTrue(host.run("click Alice 9", "click Alice 51").contains("Your report has been submitted!"));
        insert("Dave", "Bug", "Lag", "BUG", 500, false);
        // With Alice's report the total is 41: one bug report at 500, 38 player reports from
        // 1,000,000 and one high-priority staff report at 2,000,000.
        for (int i = 0; i < 38; i++) insert("Dave", "Carl", "Spamming", "PLAYER", 1_000_000 + i, false);
        insert("Dave", "Sam", "Harassment", "STAFF", 2_000_000, true);

        // The list opens from the cache loaded at start; Refresh reads the database.
        host.run("chat Mod /reports");
        // The list first shows the snapshot taken at start, before these reports existed, so it
        // reads 0 until Refresh.
        see("Mod", 49, "Total reports: 0");
        host.run("click Mod 8");
        // 41 reports over 2 pages: page 2 fills slots 9 to 13, ending with the oldest, the bug
        // report drawn as a comparator, so page 1 holds 36. Slot 50 turns forward, 48 back.
        see("Mod", 49, "Page 1 of 2", "Total reports: 41");
        see("Mod", 9, "Bob | Cheating");
        see("Mod", 10, "[Staff] Sam | Harassment");
        host.run("click Mod 50");
        see("Mod", 49, "Page 2 of 2");
        see("Mod", 13, "COMPARATOR");
        see("Mod", 14, "BLACK_STAINED_GLASS_PANE");
        host.run("click Mod 48");
        see("Mod", 49, "Page 1 of 2");

        // Sort: newest -> oldest -> priority only -> all.
        host.run("click Mod 0");
        // Oldest first puts the bug report on top; the next click, priority only, leaves Sam's
        // report alone; the third returns to all 41.
        see("Mod", 9, "COMPARATOR");
        host.run("click Mod 0");
        see("Mod", 49, "Total reports: 1");
        see("Mod", 9, "Sam");
        host.run("click Mod 0");
        see("Mod", 0, "Current: ALL");
        see("Mod", 49, "Total reports: 41");

        // Type: all -> player -> bug -> staff -> all.
        host.run("click Mod 3");
        // Player type gives 39, the 38 against Carl plus Bob's; bug gives 1, and staff shows
        // Sam's.
        see("Mod", 49, "Total reports: 39");
        host.run("click Mod 3");
        see("Mod", 49, "Total reports: 1");
        see("Mod", 9, "COMPARATOR");
        host.run("click Mod 3");
        see("Mod", 3, "Type: Staff Reports");
        see("Mod", 9, "Sam");
        host.run("click Mod 3");
        see("Mod", 49, "Total reports: 41");

        // Offense: the configured reasons in turn, then cleared.
        host.run("click Mod 4");
        // The first reason, Cheating, matches only Bob's report; the next, Spamming, matches 38;
        // slot 5 clears the filter.
        see("Mod", 4, "By Offense: Cheating");
        see("Mod", 49, "Total reports: 1");
        host.run("click Mod 4");
        see("Mod", 49, "Total reports: 38");
        host.run("click Mod 5");
        see("Mod", 5, "No Filter Active");
        see("Mod", 49, "Total reports: 41");

        // A moderator without reportsystem.moderate.staffreports sees no staff report, not even by type.
        host.run("chat Helper /reports");
        // 40 is 41 less Sam's staff report, and Helper's type cycle skips Staff, going from Bug
        // back to All.
        see("Helper", 49, "Total reports: 40");
        host.run("click Helper 3", "click Helper 3");
        see("Helper", 3, "Type: Bug Reports");
        host.run("click Helper 3");
        see("Helper", 3, "Type: All Reports");
    }

    @Test
    void reportDetailsStoreNotesCyclePriorityGiveTheBookAndClose() throws Exception {
        host = new Host();
        host.run("join Mod", "op Mod");
        var db = host.plugin().getDatabaseManager();
        int id = insert("Alice", "Bob", "Cheating", "PLAYER", 1000, false);
        // Refresh, then the first entry opens the details screen, whose slot 13 shows the target
        // and the report id.
        host.run("chat Mod /reports", "click Mod 8", "click Mod 9");
        see("Mod", 13, "Bob", "Report #" + id);

        String asked = host.run("click Mod 40");
        assertTrue(asked.contains("Type your notes for this report"), asked);
        // The chat line after the prompt becomes the notes and is not broadcast as chat.
        String said = host.run("chat Mod flew over the spawn wall");
        assertFalse(said.contains("<Mod>"), said);
        assertEquals("flew over the spawn wall", db.getReportById(id).getNotes());
        see("Mod", 40, "flew over the spawn wall");

        // Slot 49 cycles normal, high, low and back, and the high and low flags are not set
        // together in any of the three states.
        host.run("click Mod 49");
        assertTrue(db.getReportById(id).isPriority() && !db.getReportById(id).isLowPriority());
        see("Mod", 49, "High Priority");
        host.run("click Mod 49");
        assertTrue(!db.getReportById(id).isPriority() && db.getReportById(id).isLowPriority());
        see("Mod", 49, "Low Priority");
        host.run("click Mod 49");
        assertTrue(!db.getReportById(id).isPriority() && !db.getReportById(id).isLowPriority());
        see("Mod", 49, "Normal Priority");

        String book = host.run("click Mod 47");
        assertTrue(book.contains("[Mod receives WRITTEN_BOOK \"Bob's Report\"]"), book);
        assertTrue(book.contains("[page 1] Report #" + id + " [PLAYER]"), book);
        assertTrue(book.contains("[page 2]") && book.contains("flew over the spawn wall"), book);

        see("Mod", 51, "No Proof");
        // Slot 51 shows the chosen close reason, 52 asks for confirmation and 11 confirms; the
        // stored type is "no_proof", shown as "No Proof".
        assertTrue(host.run("click Mod 52").contains("[Mod opens \"Confirm Action\"]"));
        see("Mod", 4, "Close Report #" + id + "?", "Reason: No Proof");
        assertTrue(host.run("click Mod 11").contains("Report #" + id + " closed."));
        Report closed = db.getReportById(id);
        assertTrue(closed.isDeleted());
        assertEquals("no_proof", closed.getDeleteType());
        assertEquals("Mod", closed.getDeletedBy());
        host.run("click Mod 8");
        see("Mod", 49, "Total reports: 0");
        // The closed report leaves the refreshed list but is still found by name lookup, with who
        // closed it.
        host.run("click Mod 2", "chat Mod Bob");
        see("Mod", 9, "Report #" + id, "Closed: No Proof by Mod");
    }

    @Test
    void lookupShowsReportsOnAndByAPlayerAndClosesOnlyTheirs() throws Exception {
        host = new Host();
        host.run("join Mod", "op Mod");
        var db = host.plugin().getDatabaseManager();
        // Three reports against Bob, one closed by Eve, and one by Bob against Carl.
        insert("Alice", "Bob", "Cheating", "PLAYER", 1000, false);
        insert("Carl", "Bob", "Spamming", "PLAYER", 2000, false);
        int old = insert("Alice", "Bob", "Other", "PLAYER", 3000, false);
        db.softDeleteReport(old, "false_report", "Eve");
        int byBob = insert("Bob", "Carl", "Griefing", "PLAYER", 4000, false);

        host.run("chat Mod /reports", "click Mod 2", "chat Mod Bob");
        // The count against Bob includes the closed report, listed first as the newest, while
        // Delete All offers only the 2 active ones.
        see("Mod", 4, "against this player: 3");
        see("Mod", 9, "Report #" + old, "Closed: False Report by Eve");
        see("Mod", 3, "Delete All (2 active)");
        // Slot 1 switches between reports against and reports by the player.
        host.run("click Mod 1");
        see("Mod", 4, "submitted by this player: 1");
        see("Mod", 9, "Report #" + byBob, "Griefing");
        host.run("click Mod 1", "click Mod 3");
        see("Mod", 4, "Close all reports against Bob?", "2 active report(s)");
        // Closing all against Bob leaves only Bob's own report open and keeps the earlier type of
        // the report Eve closed.
        assertTrue(host.run("click Mod 11").contains("2 report(s) closed."));
        see("Mod", 3, "No active reports to delete.");

        List<Report> open = db.getReportSummaries();
        assertEquals(1, open.size());
        assertEquals(byBob, open.get(0).getId());
        assertEquals("false_report", db.getReportById(old).getDeleteType());
    }

    @Test
    void userManagementTimesOutBlocksUnblocksAndKeepsTheHistory() throws Exception {
        host = new Host();
        host.run("join Mod", "op Mod", "join Alice");
        // Slot 6 takes a player name from chat and opens that player's management screen.
        host.run("chat Mod /reports", "click Mod 6", "chat Mod Alice");
        see("Mod", 19, "GRAY_DYE", "No active timeout.");

        // Slot 19 opens the timeout options, where a click on slot 21 brings the duration to one
        // hour and slot 49 asks for confirmation.
        host.run("click Mod 19", "click Mod 21");
        see("Mod", 21, "1 Hours");
        host.run("click Mod 49");
        see("Mod", 4, "Apply Timeout to Alice?", "Duration: 1h");
        assertTrue(host.run("click Mod 11").contains("Alice has been timed out for 1h."));
        see("Mod", 19, "Timeout (Active)", "Applied by: Mod", "Duration: 1h");

        host.run("click Mod 21");
        see("Mod", 4, "Block Alice from /report?");
        assertTrue(host.run("click Mod 11").contains("Alice has been blocked from using /report."));
        see("Mod", 21, "BARRIER", "Currently Blocked");
        assertTrue(host.run("chat Alice /report").contains("You are blocked from submitting reports."));

        // A right-click on the block slot removes the block through the same confirm screen.
        host.run("click Mod 21 right");
        see("Mod", 4, "Remove Block for Alice?");
        assertTrue(host.run("click Mod 11").contains("Block removed from Alice."));
        see("Mod", 21, "Block from Reporting");
        // The timeout still holds once the block is gone.
        assertTrue(host.run("chat Alice /report").contains("You are timed out from submitting reports"));

        host.run("click Mod 23");
        // Two entries: the removed block first, then the still active timeout.
        see("Mod", 4, "Total entries: 2");
        see("Mod", 9, "Block (Removed)", "Applied by: Mod");
        see("Mod", 10, "Timeout (Active)", "Duration: 1h");
    }
}
