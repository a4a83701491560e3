/*
 * Starts a server with the plug-in, checks that its config file is written, that /rs, /report,
 * /reports and /suspicious answer an op and that the console reload works, then stops it and
 * checks the shutdown log. The Host is closed by hand, not through try-with-resources, because its
 * output is read after the close.
 */
package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartStopTest {

    @Test
    void startsWritesConfigAnswersCommandsAndStops() throws Exception {
        Host host = new Host();
        assertTrue(new File(host.dir, "plugins/ReportSystem/config.yml").isFile());
        String printed = host.run("join Alice", "op Alice", "chat Alice /rs", "chat Alice /report",
                "chat Alice /reports", "chat Alice /suspicious", "rsreload");
        assertTrue(printed.contains("/rs report"), printed);
        assertTrue(printed.contains("[Alice opens \"Report a Player\"]"), printed);
        assertTrue(printed.contains("[Alice opens \"Reports\"]"), printed);
        assertTrue(printed.contains("[Alice opens \"Suspicious Players\"]"), printed);
        assertTrue(printed.contains("[to CONSOLE] ReportSystem config reloaded successfully."), printed);
        host.close();
        // The disable message is printed only while stopping, so it shows that close shut the
        // plug-in down.
        assertTrue(String.join("\n", host.out).contains("ReportSystem disabled."));
        // A SEVERE entry anywhere in the log would mean an error was logged during start, use or
        // stop.
        assertFalse(String.join("\n", host.out).contains("SEVERE"));
    }
}
