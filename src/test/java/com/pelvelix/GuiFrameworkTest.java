/*
 * Drives the report form, font conversion, time and address helpers, help text, tab completion and
 * reload through a Host fed console lines such as "join", "chat", "click <player> <slot>" and "inv
 * <player>", checking what each printed. FontConverter keeps its font and strict flag in static
 * state, so they are reset after each test.
 */
package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvelix.util.FontConverter;
import com.pelvelix.util.TimeUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GuiFrameworkTest {

    @AfterEach
    void resetFont() {
        // FontConverter is static and outlives the host; later tests expect the default font.
        FontConverter.setFont(FontConverter.Font.MOJANGLES);
        FontConverter.setStrict(false);
    }

    @Test
    void screenRunsClickedButtonOnlyAndRedrawsOnReopen() throws Exception {
        try (Host host = new Host()) {
            host.run("join Alice", "join Bob", "chat Alice /report");
            // The reason button at slot 15 steps through the configured reasons: one click moves
            // the default Cheating to Spamming, a later one to Harassment.
            String printed = host.run("click Alice 15", "inv Alice");
            assertTrue(printed.contains("15 PAPER \"Reason: Spamming\""), printed);
            // A click in Alice's own inventory (below the 54 top slots) reaches no button.
            printed = host.run("click Alice 60", "inv Alice");
            // Neither a reply nor an error was printed, and the reason is unchanged.
            assertFalse(printed.contains("hears") || printed.contains("[error]"), printed);
            assertTrue(printed.contains("15 PAPER \"Reason: Spamming\""), printed);
            // Picking a player reopens the same form object, which must draw the choice.
            host.run("click Alice 11");
            // Slot 11 opens the player picker and slot 9 picks Bob; the form returns showing Bob
            // with the earlier reason kept.
            printed = host.run("click Alice 9", "inv Alice");
            assertTrue(printed.contains("[Alice opens \"Report a Player\"]"), printed);
            assertTrue(printed.contains("11 PLAYER_HEAD \"Who are you reporting: Bob\""), printed);
            assertTrue(printed.contains("15 PAPER \"Reason: Spamming\""), printed);
            printed = host.run("click Alice 15", "inv Alice");
            assertTrue(printed.contains("15 PAPER \"Reason: Harassment\""), printed);
        }
    }

    @Test
    void fontConverterInBothFontsAndStrictSettings() {
        // Outside strict mode with the default font, & codes become § codes and the letters stay
        // as they are.
        assertEquals("§aHello x", FontConverter.apply("&aHello x"));
        FontConverter.setStrict(true);
        assertEquals("§aHello", FontConverter.applyStrict("&aHello"));
        // Small caps map only lowercase letters; capitals, digits, the comma and spaces pass
        // through.
        FontConverter.setFont(FontConverter.Font.SMALL_CAPS);
        // The code after § stays a code: "&a" must not become "§ᴀ".
        assertEquals("§a§lHᴇʟʟᴏ, Wᴏʀʟᴅ 1", FontConverter.apply("&a&lHello, World 1"));
        // With strict on, applyStrict converts like apply; with strict off it only swaps colour
        // codes, while apply still converts.
        assertEquals("§aHᴇʟʟᴏ", FontConverter.applyStrict("&aHello"));
        FontConverter.setStrict(false);
        assertEquals("§aHello", FontConverter.applyStrict("&aHello"));
        assertEquals("§aHᴇʟʟᴏ", FontConverter.apply("&aHello"));
    }

    @Test
    void timeUtilRules() {
        // The epoch in Tokyo time is 09:00; an unknown zone id gives the UTC reading instead of an
        // error.
        assertEquals("1970-01-01 09:00", TimeUtil.format(0, "Asia/Tokyo"));
        assertEquals("1970-01-01 00:00", TimeUtil.format(0, "Not/AZone"));

        long m = 60_000L;
        // 9 days, 3 hours and 4 minutes split into 1w 2d 3h 4m, and zero units are left out, as in
        // "1h".
        assertEquals("1w 2d 3h 4m", TimeUtil.formatDuration((((7 + 2) * 24 + 3) * 60 + 4) * m));
        assertEquals("1h", TimeUtil.formatDuration(60 * m));
        // A positive span under a minute prints "<1m"; zero and negative spans print "0m".
        assertEquals("<1m", TimeUtil.formatDuration(30_000));
        assertEquals("0m", TimeUtil.formatDuration(0));
        assertEquals("0m", TimeUtil.formatDuration(-5 * m));

        // Known keys become title-case labels, other strings pass through unchanged and null gives
        // "Unknown".
        assertEquals("No Proof", TimeUtil.formatDeleteType("no_proof"));
        assertEquals("False Report", TimeUtil.formatDeleteType("false_report"));
        assertEquals("Punished", TimeUtil.formatDeleteType("punished"));
        assertEquals("Bulk Delete", TimeUtil.formatDeleteType("Bulk Delete"));
        assertEquals("Unknown", TimeUtil.formatDeleteType(null));

        for (String ip : new String[]{"127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.0.5", "169.254.1.1",
                "0.0.0.0", "::1", "fe80::1", "fd00::1"}) {
            assertTrue(TimeUtil.isLocalIP(ip), ip);
        }
        for (String ip : new String[]{"8.8.8.8", "172.32.0.1", "2001:4860::8888"}) {
            assertFalse(TimeUtil.isLocalIP(ip), ip);
        }
    }

    @Test
    void helpAndTabCompletionFollowPermissions() throws Exception {
        try (Host host = new Host()) {
            host.run("join Alice", "join Olivia", "op Olivia");
            String alice = host.run("chat Alice /rs");
            assertTrue(alice.contains("/rs report [player|bug|staff]"), alice);
            assertFalse(alice.contains("/rs reports") || alice.contains("/rs suspicious")
                    || alice.contains("/rs alert"), alice);
            String olivia = host.run("chat Olivia /rs help");
            assertTrue(olivia.contains("/rs reports") && olivia.contains("/rs suspicious")
                    && olivia.contains("/rs alert"), olivia);

            // Completion offers only subcommands the sender may use and matches the prefix
            // regardless of case, so "RE" gives report and reports.
            assertEquals("[tab] help, report", host.run("tab Alice /rs "));
            assertEquals("[tab] report, reports", host.run("tab Olivia /rs RE"));
            // The staff type needs its own permission; once Alice lacks reportsystem.report, /rs
            // no longer lists report, yet its staff argument still completes.
            assertEquals("[tab] player, bug", host.run("tab Alice /report "));
            assertEquals("[tab] player, bug", host.run("tab Alice /rs report "));
            assertEquals("[tab] staff", host.run("tab Olivia /report s"));
            host.run("perm Alice reportsystem.report.staff", "unperm Alice reportsystem.report");
            assertEquals("[tab] staff", host.run("tab Alice /rs report st"));
            assertEquals("[tab] help", host.run("tab Alice /rs "));
        }
    }

    @Test
    void reloadFromConsoleAppliesFontAndIsRefusedWithoutPermission() throws Exception {
        try (Host host = new Host()) {
            // The config in the host's folder is edited on disk and then reread by the console's
            // rsreload.
            Path config = new File(host.dir, "plugins/ReportSystem/config.yml").toPath();
            String original = Files.readString(config);
            host.run("join Alice");
            assertTrue(host.run("chat Alice /report").contains("[Alice opens \"Report a Player\"]"));

            Files.writeString(config, original.replace("font: MOJANGLES", "font: SMALL_CAPS"));
            String printed = host.run("rsreload");
            // Chat messages keep the normal font while font-strict is off.
            assertTrue(printed.contains("[to CONSOLE] ReportSystem config reloaded successfully."), printed);
            printed = host.run("chat Alice /report", "inv Alice");
            // After the reload, both the screen title and the item names use small caps.
            assertTrue(printed.contains("[Alice opens \"Rᴇᴘᴏʀᴛ ᴀ Pʟᴀʏᴇʀ\"]"), printed);
            assertTrue(printed.contains("15 PAPER \"Rᴇᴀꜱᴏɴ: Cʜᴇᴀᴛɪɴɢ\""), printed);

            // Alice may not reload, so her attempt must leave the small caps in force.
            Files.writeString(config, original);
            // The file holds MOJANGLES again, so only a reload that actually ran could bring back
            // the default letters.
            printed = host.run("chat Alice /rsreload", "chat Alice /report");
            assertTrue(printed.contains("[to Alice] You do not have permission to reload ReportSystem."), printed);
            assertTrue(printed.contains("[Alice opens \"Rᴇᴘᴏʀᴛ ᴀ Pʟᴀʏᴇʀ\"]"), printed);
        }
    }

    @Test
    void autoConvertPrefixPutsTheAlertPrefixInTheFont() throws Exception {
        try (Host host = new Host("font", "SMALL_CAPS", "auto-convert-prefix", true)) {
            // Mod, an op, turns alerts on before an alert is sent straight through notifyAlerts
            // with a null second argument.
            host.run("join Mod", "op Mod", "chat Mod /rs alert");
            host.plugin().notifyAlerts("&7new report", null);
            // The alert goes out on a later tick; a comment line waits until the server is idle.
            host.run("# wait");
            // Only the prefix is converted: the message itself follows font-strict, which is off.
            assertTrue(host.out.contains("[to Mod] [RᴇᴘᴏʀᴛSʏꜱᴛᴇᴍ] new report"), String.join("\n", host.out));
        }
    }
}
