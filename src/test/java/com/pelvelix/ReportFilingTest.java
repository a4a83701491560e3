/*
 * Drives a running server through scripted joins, chat lines and inventory clicks to file player,
 * bug and staff reports, then checks the text each player was sent and the reports the database
 * holds. Each test builds its own Host, sometimes with config key and value pairs, and closes it
 * through try-with-resources. run returns the text printed for its commands, and runInOneTick is
 * used where two clicks on the submit button must land together. Across the forms, slot 51
 * submits, 11 opens the target picker and 4 switches the report type.
 */
package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.pelvelix.data.Report;

/** Filing player, bug and staff reports through the forms, their alerts and auto priority. */
class ReportFilingTest {

    /** The open reports of one type, read back from the database. */
    private static List<Report> stored(Host host, String type) {
        // Reads what was actually persisted through the database manager; calling equals on the
        // wanted type keeps a summary with no type from throwing.
        return host.plugin().getDatabaseManager().getReportSummaries().stream()
                .filter(r -> type.equals(r.getReportType())).collect(Collectors.toList());
    }

    @Test
    void playerReportIsStoredConfirmedAndGuarded() throws Exception {
        try (Host host = new Host()) {
            // Bob is an op who switches alerts on here, so he is the one who later receives the
            // filing alert.
            host.run("join Alice", "join Bob", "op Bob", "chat Bob /rs alert", "chat Alice /report");
            // With no target chosen, submitting only answers with this warning and files nothing.
            assertTrue(host.run("click Alice 51").contains("[to Alice] You need to select a player before submitting."));

            // The picker lists online players from slot 9 and leaves the reporter out.
            String picker = host.run("click Alice 11", "inv Alice");
            assertTrue(picker.contains("9 PLAYER_HEAD \"Bob (Online)\""), picker);
            assertFalse(picker.contains("Alice ("), picker);
            // Searching the reporter's own name, even in lower case, is refused and the picker is
            // shown again.
            String self = host.run("click Alice 49", "chat Alice alice");
            assertTrue(self.contains("[to Alice] You cannot report yourself.")
                    && self.contains("[Alice opens \"Select Player to Report\"]"), self);

            // Slot 9 picks Bob, one click on 15 moves the reason from its default Cheating to
            // Spamming, and 29 asks for a contact that the next chat line fills in; that chat line
            // is taken by the form and never shown as chat.
            String form = host.run("click Alice 9", "click Alice 15", "click Alice 29", "chat Alice alice#1234", "inv Alice");
            assertFalse(form.contains("<Alice> alice#1234"), form);
            assertTrue(form.contains("11 PLAYER_HEAD \"Who are you reporting: Bob\"")
                    && form.contains("15 PAPER \"Reason: Spamming\"")
                    && form.contains("29 BLUE_DYE \"Contact: alice#1234\""), form);

            // Bob cannot be reported while he holds the exemption.
            String exempt = host.run("perm Bob reportsystem.report.exempt", "click Alice 51");
            assertTrue(exempt.contains("[to Alice] That player cannot be reported."), exempt);
            // The refused submit leaves the database empty.
            assertTrue(stored(host, "PLAYER").isEmpty());

            // A double click files one report.
            host.run("unperm Bob reportsystem.report.exempt");
            // The first click files the report and starts the cooldown, so the second, in the same
            // tick, only gets the wait message; Bob is alerted once and nobody is flagged.
            String sent = host.runInOneTick("click Alice 51", "click Alice 51");
            assertTrue(sent.contains("[to Alice] Your report has been submitted!")
                    && sent.contains("s before submitting again.")
                    && sent.contains("[to Bob] [ReportSystem] Alice reported Bob for: Spamming")
                    && !sent.contains("flagged"), sent);
            assertEquals(1, stored(host, "PLAYER").size());
            Report r = stored(host, "PLAYER").get(0);
            // Priority stays false because auto priority is not switched on in this test's config.
            assertEquals(List.of("Alice", "Bob", "Spamming", "alice#1234", false),
                    List.of(r.getReporterName(), r.getReportedName(), r.getReason(), r.getDiscord(), r.isPriority()));

            // Opening a fresh form does not reset the cooldown: the new submit is refused and the
            // count stays at one.
            String again = host.run("chat Alice /report", "click Alice 11", "click Alice 9", "click Alice 51");
            assertTrue(again.contains("s before submitting again.") && !again.contains("submitted!"), again);
            assertEquals(1, stored(host, "PLAYER").size());
        }
    }

    @Test
    void bugAndStaffReportsNeedTheirDetailsAndShowThem() throws Exception {
        // Listing mod under staff.groups makes Carol, put in that group below, a staff member.
        try (Host host = new Host("staff.groups", List.of("mod"))) {
            // The bug form records where the reporter stands, so the teleport fixes the expected
            // coordinates.
            host.run("join Alice", "tp Alice 10.7 70 -5.5", "chat Alice /report bug");
            assertTrue(host.run("click Alice 51").contains("[to Alice] You must describe the bug before submitting."));
            host.run("click Alice 33", "chat Alice The door eats items");
            String sent = host.runInOneTick("click Alice 51", "click Alice 51");
            assertTrue(sent.contains("[to Alice] Your report has been submitted!"), sent);
            assertEquals(1, stored(host, "BUG").size());
            Report bug = stored(host, "BUG").get(0);
            // Coordinates are floored: 10.7 becomes 10 and -5.5 becomes -6, where rounding would
            // have given -5.
            assertEquals(List.of("The door eats items", "world", 10, 70, -6), List.of(bug.getElaborate(),
                    bug.getReportedWorld(), bug.getReportedX(), bug.getReportedY(), bug.getReportedZ()));

            // The first /reports shows the list cached at start; the second has the new report.
            String detail = host.run("join Bob", "op Bob", "chat Bob /reports", "chat Bob /reports",
                    "click Bob 9", "inv Bob");
            assertTrue(detail.contains("\n31 BOOK \"Elaboration\" |  | The door eats items")
                    && detail.contains("\n32 FILLED_MAP \"Coordinates\" | World: world | X: 10  Y: 70  Z: -6"), detail);

            // Alice is not an op and holds no staff-report permission, so the staff form stays
            // closed to her.
            assertTrue(host.run("chat Alice /report staff")
                    .contains("[to Alice] You do not have permission to submit staff reports."));
            host.run("group Carol mod", "join Carol", "chat Bob /report staff");
            assertTrue(host.run("click Bob 51").contains("[to Bob] You need to select a staff member before submitting."));
            // A name search for someone outside the staff groups is refused, and the picker lists
            // only Carol, with her group shown as her role.
            String notStaff = host.run("click Bob 11", "click Bob 49", "chat Bob Alice", "inv Bob");
            assertTrue(notStaff.contains("[to Bob] That player is not a staff member.")
                    && notStaff.contains("9 PLAYER_HEAD \"Carol (Online)\" | Role: Mod")
                    && !notStaff.contains("\"Alice ("), notStaff);
            // A staff report also needs an elaboration, written through slot 33 and the next chat
            // line.
            assertTrue(host.run("click Bob 9", "click Bob 51").contains("[to Bob] You must elaborate before submitting."));
            host.run("click Bob 33", "chat Bob Flies in survival");
            sent = host.runInOneTick("click Bob 51", "click Bob 51");
            assertTrue(sent.contains("[to Bob] Your report has been submitted!"), sent);
            assertEquals(1, stored(host, "STAFF").size());
            Report staff = stored(host, "STAFF").get(0);
            assertEquals(List.of("Bob", "Carol", "Flies in survival"),
                    List.of(staff.getReporterName(), staff.getReportedName(), staff.getElaborate()));
        }
    }

    /**
     * Switching form types depends on permission: a player who may not file staff reports skips
     * that form.
     */
    @Test
    void typeButtonCyclesFormsWithinPermissionAndRateLimit() throws Exception {
        try (Host host = new Host()) {
            host.run("join Alice", "join Bob", "op Bob", "chat Alice /report");
            // Alice goes from the player form to the bug form.
            assertTrue(host.run("click Alice 4").contains("[Alice opens \"Report a Bug\"]"));
            // A second click inside 800 ms is ignored.
            assertFalse(host.run("click Alice 4").contains("opens"));
            // Waiting 900 ms clears the 800 ms click limit.
            Thread.sleep(900);
            // With no staff permission, the bug form leads straight back to the player form.
            assertTrue(host.run("click Alice 4").contains("[Alice opens \"Report a Player\"]"));

            host.run("chat Bob /report");
            // An op cycles through all three forms, starting from the bug form after the player
            // form.
            String[] titles = {"Report a Bug", "Report a Staff Member", "Report a Player"};
            for (String title : titles) {
                String out = host.run("click Bob 4");
                assertTrue(out.contains("[Bob opens \"" + title + "\"]"), out);
                Thread.sleep(900);
            }
        }
    }

    @Test
    void alertsReachStaffFlagFrequentReportersAndVipGetsHighPriority() throws Exception {
        // A frequent-report count of 1 flags a player after a single report, and reporters in the
        // vip group get high priority.
        try (Host host = new Host("suspicious.frequent-reports.count", 1,
                "auto-priority.enabled", true, "auto-priority.high-priority-groups", List.of("vip"))) {
            // Bob's alert switch is kept over a rejoin; Carol may get alerts but never turned them on.
            host.run("join Bob", "op Bob", "chat Bob /rs alert", "quit Bob", "join Bob", "join Carol", "op Carol",
                    "group Alice vip", "join Alice", "chat Alice /report", "click Alice 11", "click Alice 9");
            // Alice's reason is the default Cheating, as the reason slot was never clicked.
            String sent = host.run("click Alice 51");
            assertTrue(sent.contains("[to Bob] [ReportSystem] Alice reported Bob for: Cheating")
                    && sent.contains("[to Bob] [ReportSystem] Alice was flagged as suspicious (frequent reports).")
                    && !sent.contains("[to Carol] [ReportSystem]"), sent);
            assertTrue(stored(host, "PLAYER").get(0).isPriority());

            // With alerts off Bob hears nothing; Dave is not in a high-priority group.
            sent = host.run("chat Bob /rs alert", "join Dave", "chat Dave /report bug", "click Dave 33",
                    "chat Dave Holes in spawn", "click Dave 51");
            // Bob's second /rs alert switched his alerts off, so nothing about Dave reaches him.
            assertTrue(sent.contains("[to Dave] Your report has been submitted!")
                    && !sent.contains("[to Bob] [ReportSystem] Dave"), sent);
            assertFalse(stored(host, "BUG").get(0).isPriority());
        }
    }
}
