package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvelix.manager.PlayerTracker;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** /report, /rs alert and the chat and player listeners, driven through the stand-in host. */
class CommandsListenersTest {

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void reportOpensTheFormsAndRefusesBlockedAndTimedOutPlayers() throws Exception {
        Host host = new Host();
        try {
            String out = host.run("join Alice", "chat Alice /report");
            assertTrue(out.contains("[Alice opens \"Report a Player\"]"), out);
            out = host.run("chat Alice /report bug");
            assertTrue(out.contains("[Alice opens \"Report a Bug\"]"), out);

            DatabaseManager db = host.plugin().getDatabaseManager();
            db.applyBlock(uuid("Bob"), "Bob", "Console");
            db.applyTimeout(uuid("Carol"), "Carol", "Console", 3_600_000L);
            out = host.run("join Bob", "join Carol", "chat Bob /report", "chat Carol /report bug");
            assertTrue(out.contains("[to Bob] You are blocked from submitting reports."), out);
            assertTrue(out.contains("[to Carol] You are timed out from submitting reports for "), out);
            assertFalse(out.contains("opens"), out);
        } finally {
            host.close();
        }
    }

    @Test
    void aChatLineWhileAPromptWaitsFillsTheFormAndIsNotBroadcast() throws Exception {
        Host host = new Host();
        try {
            // Plain chat reaches the others; it is the prompt that must hold the line back.
            String out = host.run("join Alice", "join Bob", "chat Alice hello");
            assertTrue(out.contains("[to Bob] <Alice> hello"), out);

            out = host.run("chat Alice /report", "click Alice 29", "chat Alice alice#1234", "inv Alice");
            assertTrue(out.contains("Type your Discord username"), out);
            assertFalse(out.contains("<Alice> alice#1234"), out);
            assertTrue(out.contains("29 BLUE_DYE \"Contact: alice#1234\""), out);

            // A prompt left waiting at a quit is gone after the rejoin: the line is plain chat.
            out = host.run("click Alice 29", "quit Alice", "join Alice", "chat Alice hi after rejoin");
            assertTrue(out.contains("[to Bob] <Alice> hi after rejoin") && !out.contains("opens"), out);
        } finally {
            host.close();
        }
    }

    @Test
    void joinsKillsAndVanishFeedThePlayerPicker() throws Exception {
        Host host = new Host();
        try {
            String out = host.run("join Alice", "join Bob", "quit Bob", "join Carol", "join Dave", "join Eve",
                    "vanish Eve", "kill Carol Alice", "kill Alice Dave",
                    "chat Alice /report", "click Alice 11", "inv Alice");
            assertTrue(out.contains("[Alice opens \"Select Player to Report\"]"), out);
            assertTrue(out.contains("0 PLAYER_HEAD \"⚔ Killed You: Carol\""), out);
            assertTrue(out.contains("1 PLAYER_HEAD \"⚔ You Killed: Dave\""), out);
            assertTrue(out.contains("\"Carol (Online)\""), out);
            assertTrue(out.contains("\"Bob (Offline)\""), out);
            // A vanished player must not show as online; Eve is never listed as "(Online)".
            assertFalse(out.contains("Eve (Online)"), out);

            // The known players survive a restart: a fresh tracker reads them back from
            // known_players.yml.
            PlayerTracker reloaded = new PlayerTracker(host.plugin(), host.plugin().getConfigManager());
            assertTrue("Bob".equals(reloaded.getKnownPlayers().get(uuid("Bob"))), reloaded.getKnownPlayers().toString());
        } finally {
            host.close();
        }
    }

    @Test
    void alertOffStopsAlertsForThatPlayerOnly() throws Exception {
        Host host = new Host();
        try {
            String out = host.run("op Mod1", "op Mod2", "join Mod1", "join Mod2", "join Alice", "join Bob",
                    "chat Mod1 /rs alert");
            assertTrue(out.contains("[to Mod1] [ReportSystem] notifications disabled."), out);

            // Bob is the first online entry of Alice's picker (slot 9).
            out = host.run("chat Alice /report", "click Alice 11", "click Alice 9", "click Alice 51");
            assertTrue(out.contains("[to Mod2] [ReportSystem] Alice reported Bob for: Cheating"), out);
            assertFalse(out.contains("[to Mod1] [ReportSystem] Alice reported"), out);

            // The off choice outlasts a rejoin.
            out = host.run("quit Mod1", "join Mod1", "chat Bob /report bug", "click Bob 33", "chat Bob Holes",
                    "click Bob 51");
            assertTrue(out.contains("[to Mod2] [ReportSystem] Bob submitted a bug report."), out);
            assertFalse(out.contains("[to Mod1] [ReportSystem]"), out);
        } finally {
            host.close();
        }
    }

    /** Port of the local stand-in for Modrinth; the factory below reads it per connection. */
    private static volatile int modrinthPort;

    @Test
    void aJoinTellsAnOperatorAboutANewerVersion() throws Exception {
        HttpServer modrinth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        modrinth.createContext("/", ex -> {
            byte[] body = "[{\"version_number\":\"9.9.9\"}]".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        modrinth.start();
        modrinthPort = modrinth.getAddress().getPort();
        // The factory can be set once per JVM and other tests share it, so only api.modrinth.com
        // is redirected; every other https address goes through the JDK's own handler, reached
        // through a URL made before the factory, and other protocols keep their defaults.
        URL jdkHttps = new URL("https://api.modrinth.com/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return u.getHost().equals("api.modrinth.com")
                        ? new URL("http", "127.0.0.1", modrinthPort, u.getFile()).openConnection()
                        : new URL(jdkHttps, u.toExternalForm()).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return new URL(jdkHttps, u.toExternalForm()).openConnection(p);
            }
        });

        Host host = new Host("update-checker.enabled", true);
        try {
            String out = host.run("op Alice", "join Alice");
            assertTrue(out.contains("[to Alice]  A new update is available!"), out);
            assertTrue(out.contains("v9.9.9"), out);
            out = host.run("join Bob");
            assertFalse(out.contains("update"), out);
        } finally {
            host.close();
            modrinth.stop(0);
        }
    }
}
