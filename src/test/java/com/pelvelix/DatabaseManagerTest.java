package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.pelvelix.data.Report;
import com.pelvelix.data.ReportPunishment;

class DatabaseManagerTest {

    /**
     * Every field gets a value, so the equality check after reading back covers each column; the
     * non-ASCII reason and negative Y also test text encoding and signed coordinates.
     */
    private static Report report(String reporter, String target, long time) {
        Report r = new Report();
        r.setReporterName(reporter);
        r.setReporterUUID(UUID.randomUUID().toString());
        r.setReportedName(target);
        r.setReason("Hacking ü");
        r.setDiscord("disc#1");
        r.setServer("Lobby");
        r.setTimestamp(time);
        r.setNotes("note");
        r.setLowPriority(true);
        r.setReportType("STAFF");
        r.setElaborate("flies around");
        r.setReportedX(1);
        r.setReportedY(-2);
        r.setReportedZ(3);
        r.setReportedWorld("world");
        r.setServerIp("10.1.1.1");
        return r;
    }

    /**
     * Keeps list order, so a comparison with List.of also checks the order the database returns.
     */
    private static List<Integer> ids(List<Report> reports) {
        return reports.stream().map(Report::getId).collect(Collectors.toList());
    }

    private static void assertNoDatabaseError(Host host) {
        String out = String.join("\n", host.out);
        assertFalse(out.contains("Database error") || out.contains("Could not initialise"), out);
    }

    /** Stores, reads and closes reports; shared by the SQLite and MySQL tests. */
    private static void reportRoundTrip(Host host, String reporter, String target) {
        DatabaseManager db = host.plugin().getDatabaseManager();
        // Taken before any insert, so it is a lower bound for the close time checked later.
        long t = System.currentTimeMillis();
        Report first = report(reporter, target, t);
        int id1 = db.insertReport(first);
        // All three share the reporter up to case; the second shares the target up to case, while
        // the third's target gains an "x" and is another player. Timestamps one second apart make
        // newest-first order id3, id2, id1.
        int id2 = db.insertReport(report(reporter.toLowerCase(), target.toUpperCase(), t + 1000));
        int id3 = db.insertReport(report(reporter.toUpperCase(), target + "x", t + 2000));
        assertTrue(id1 > 0 && id2 > id1 && id3 > id2, id1 + " " + id2 + " " + id3);

        first.setId(id1);
        assertEquals(first, db.getReportById(id1));
        assertTrue(db.getReportSummaries().contains(first));
        // With target "Griefer", the lowercase query matches id1 ("Griefer") and id2 ("GRIEFER")
        // but not id3 ("Grieferx"), newest first, so player matching ignores case.
        assertEquals(List.of(id2, id1), ids(db.getReportsByPlayer(target.toLowerCase())));
        assertEquals(List.of(id3, id2, id1), ids(db.getReportsByReporter(reporter.toUpperCase())));

        db.setReportPriority(id1, true);
        db.setWebhookMessageId(id1, "123456789");
        db.softDeleteReport(id1, "Resolved", "Mod");
        Report closed = db.getReportById(id1);
        // A closed report stays readable by id, keeps the flags set before closing, and has a
        // close time no earlier than t.
        assertTrue(closed.isDeleted() && closed.isPriority() && closed.getDeletedAt() >= t, closed.toString());
        assertEquals(List.of("Resolved", "Mod", "123456789"),
                List.of(closed.getDeleteType(), closed.getDeletedBy(), closed.getWebhookMessageId()));
        // Summaries list only open reports, while the per-player lookup and the total count still
        // include the closed one.
        assertFalse(ids(db.getReportSummaries()).contains(id1));
        assertEquals(List.of(id2, id1), ids(db.getReportsByPlayer(target)));
        assertEquals(2, db.countAllReportsByPlayer(target));
        assertEquals(1, db.countActiveReportsByPlayer(target));

        // Only id2 is still open against the target, so the bulk close counts 1 whatever the case
        // of the name, and a repeat counts 0; the reporter bulk close then reaches only id3.
        assertEquals(1, db.deleteAllReportsByTarget(target.toLowerCase(), "Mod"));
        assertEquals(0, db.deleteAllReportsByTarget(target, "Mod"));
        assertEquals(1, db.deleteAllReportsByReporter(reporter, "Mod"));
        // A bulk close keeps the type of an earlier close and marks the reports it closes "Bulk
        // Delete".
        assertEquals("Resolved", db.getReportById(id1).getDeleteType());
        assertEquals("Bulk Delete", db.getReportById(id3).getDeleteType());
        List<Integer> open = ids(db.getReportSummaries());
        assertFalse(open.contains(id2) || open.contains(id3));
        assertNoDatabaseError(host);
    }

    @Test
    void reportsAreStoredListedAndClosedOnSqlite() throws Exception {
        try (Host host = new Host()) {
            reportRoundTrip(host, "Alice", "Griefer");
        }
    }

    @Test
    void reportRoundTripOnMysql() throws Exception {
        // A random reporter name keeps this run's rows apart from rows already in the shared
        // database and lets the finally block find them.
        String reporter = "T" + UUID.randomUUID().toString().substring(0, 8);
        try (Host host = new Host("sync.database.type", "mysql", "sync.database.mysql.host", "127.0.0.1",
                "sync.database.mysql.port", 3306, "sync.database.mysql.database", "test",
                "sync.database.mysql.username", "root", "sync.database.mysql.password", "")) {
            reportRoundTrip(host, reporter, reporter + "t");
        } finally {
            // Runs even when the round trip fails; LOWER on both sides also catches the rows whose
            // reporter name was upper- or lowercased.
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
                 PreparedStatement ps = c.prepareStatement("DELETE FROM rs_reports WHERE LOWER(reporter_name) = LOWER(?)")) {
                ps.setString(1, reporter);
                ps.executeUpdate();
            }
        }
    }

    @Test
    void joinsRecordNameSpellingUuidAndDistinctAddresses() throws Exception {
        try (Host host = new Host()) {
            host.run("join Alice 10.0.0.1", "quit Alice", "join Alice 10.0.0.2", "quit Alice",
                    "join Alice 10.0.0.1", "join Bob 10.0.0.1");
            DatabaseManager db = host.plugin().getDatabaseManager();
            // Expected UUIDs are the name-based ones of "OfflinePlayer:" plus the name, which the
            // checks below require the host to assign.
            UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
            UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
            // Lookups ignore case but return the spelling stored at join; unknown names give null.
            assertEquals("Alice", db.getCorrectPlayerName("aLICE"));
            assertNull(db.getCorrectPlayerName("Nobody"));
            assertEquals(alice, db.getPlayerUUIDByName("ALICE"));
            assertNull(db.getPlayerUUIDByName("Nobody"));
            Set<String> rows = db.getAllPlayerIPs().stream().map(r -> String.join(" ", r)).collect(Collectors.toSet());
            assertEquals(Set.of(alice + " Alice 10.0.0.1", alice + " Alice 10.0.0.2", bob + " Bob 10.0.0.1"), rows);
            assertEquals(3, db.getAllPlayerIPs().size());
            assertNoDatabaseError(host);
        }
    }

    @Test
    void alertSettingKeepsOnOffAndItsRemoval() throws Exception {
        try (Host host = new Host()) {
            DatabaseManager db = host.plugin().getDatabaseManager();
            UUID u = UUID.randomUUID();
            assertFalse(db.hasAlertEnabled(u) || db.hasAlertSetting(u));
            db.saveAlertEnabled(u, true);
            db.saveAlertEnabled(u, true);
            assertTrue(db.hasAlertEnabled(u));
            db.saveAlertEnabled(u, false);
            // Off still counts as a stored setting, keeping "turned off" apart from "never set".
            assertTrue(db.hasAlertSetting(u) && !db.hasAlertEnabled(u));
            db.removeAlertEnabled(u);
            assertFalse(db.hasAlertSetting(u));
            assertNoDatabaseError(host);
        }
    }

    @Test
    void timeoutsReplaceAndExpireBlocksAreRemovedButKept() throws Exception {
        try (Host host = new Host()) {
            DatabaseManager db = host.plugin().getDatabaseManager();
            UUID u = UUID.randomUUID();
            db.applyTimeout(u, "Tim", "Mod", 60_000);
            // The second timeout replaces the first: the active one carries 120000 ms, and history
            // holds a single active entry.
            db.applyTimeout(u, "Tim", "Mod", 120_000);
            ReportPunishment timeout = db.getActiveTimeout(u);
            assertEquals(List.of("timeout", "Tim", "Mod", "120000"), List.of(timeout.getType(),
                    timeout.getTargetName(), timeout.getAppliedBy(), String.valueOf(timeout.getDurationMs())));
            assertEquals(1, db.getPunishmentHistory(u).stream().filter(ReportPunishment::isActive).count());
            db.applyTimeout(u, "Tim", "Mod", 1);
            // A 1 ms timeout has expired after 20 ms, so no active timeout is left.
            Thread.sleep(20);
            assertNull(db.getActiveTimeout(u));

            assertFalse(db.isReportBlocked(u));
            db.applyBlock(u, "Tim", "Mod");
            assertTrue(db.isReportBlocked(u));
            assertEquals("block", db.getBlockRecord(u).getType());
            db.removeBlock(u);
            assertFalse(db.isReportBlocked(u));
            assertNull(db.getBlockRecord(u));
            List<ReportPunishment> history = db.getPunishmentHistory(u);
            // Four entries: the three timeouts and the block, with the block, applied last, first
            // in the list and inactive once removed.
            assertEquals(4, db.countPunishments(u));
            assertEquals(4, history.size());
            assertEquals("block", history.get(0).getType());
            assertFalse(history.get(0).isActive());
            assertNoDatabaseError(host);
        }
    }

    @Test
    void suspiciousFlagsAreKeptApartAndBatched() throws Exception {
        try (Host host = new Host()) {
            DatabaseManager db = host.plugin().getDatabaseManager();
            UUID a = UUID.randomUUID(), b = UUID.randomUUID(), none = UUID.randomUUID();
            db.setSuspiciousDismissed(a, true);
            db.setSuspiciousPriority(a, true);
            // The flags are stored apart: clearing dismissed on a leaves its priority set.
            db.setSuspiciousDismissed(a, false);
            db.setSuspiciousDismissed(b, true);
            assertFalse(db.isSuspiciousDismissed(a));
            assertTrue(db.isSuspiciousPriority(a));
            assertFalse(db.isSuspiciousPriority(none));
            // Keys exist only for UUIDs with stored flags, so the one never set is absent; each
            // array is {dismissed, priority}, e.g. a gives {false, true}.
            Map<String, boolean[]> meta = db.getSuspiciousMetaBatch(List.of(a, b, none));
            assertEquals(Set.of(a.toString(), b.toString()), meta.keySet());
            assertArrayEquals(new boolean[]{false, true}, meta.get(a.toString()));
            assertArrayEquals(new boolean[]{true, false}, meta.get(b.toString()));
            assertNoDatabaseError(host);
        }
    }
}
