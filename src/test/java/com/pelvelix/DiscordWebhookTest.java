package com.pelvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.WebhookReceiver;

class DiscordWebhookTest {

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private WebhookReceiver receiver;
    private Host host;

    @BeforeEach
    void startReceiver() throws Exception {
        receiver = new WebhookReceiver(0, lines::add);
        receiver.start();
    }

    @AfterEach
    void stop() {
        if (host != null) host.close();
        receiver.stop();
    }

    private String url() {
        return "http://127.0.0.1:" + receiver.port() + "/api/webhooks/1/token";
    }

    /** Alice reports Bob through the player form: pick him in the player list, then submit. */
    private String fileReport() {
        return host.run("join Alice", "join Bob", "chat Alice /report", "click Alice 11",
                "click Alice 9", "click Alice 51");
    }

    /** The posting runs async after the submit tick, so the receiver's line comes a little later. */
    private String awaitLine(int count) throws InterruptedException {
        for (int i = 0; i < 100 && lines.size() < count; i++) Thread.sleep(50);
        assertTrue(lines.size() >= count, "no webhook request; receiver: " + lines + "\nhost:\n"
                + String.join("\n", host.out));
        return lines.get(count - 1);
    }

    @Test
    void filingPostsEmbedAndClosingEditsSameMessage() throws Exception {
        host = new Host("discord-webhook.enabled", true, "discord-webhook.url", url(), "server-ip.enabled", true,
                "server-ip.ip-override", "10.0.0.5", "server-ip.server-names", Map.of("10.0.0.5", "Lobby-1"));
        fileReport();
        String post = awaitLine(1);
        assertTrue(post.startsWith("POST /api/webhooks/1/token?wait=true "), post);
        assertTrue(post.contains("\"title\":\"Report #1\""), post);
        // An open, normal-priority report carries the open colour #FFFFFF.
        assertTrue(post.contains("\"color\":" + 0xFFFFFF), post);
        assertTrue(post.contains("{\"name\":\"Reported Player\",\"value\":\"Bob\""), post);
        assertTrue(post.contains("{\"name\":\"Reporter\",\"value\":\"Alice\""), post);
        assertTrue(post.contains("{\"name\":\"Reason\",\"value\":\"Cheating\""), post);
        assertTrue(post.contains("{\"name\":\"Status\",\"value\":\"Open\""), post);
        assertTrue(post.contains("{\"name\":\"Origin Server\",\"value\":\"Lobby-1\""), post);
        assertTrue(post.contains("mc-heads.net/avatar/Bob"), post);
        assertTrue(post.contains("\"footer\":{\"text\":\"ReportSystem\"}"), post);
        assertTrue(post.contains("\"timestamp\":"), post);
        // Empty notes and no contact are left out, since Discord rejects empty field values.
        assertTrue(!post.contains("\"Notes\"") && !post.contains("\"Discord Contact\""), post);

        // The receiver answered with message id 1; it must be kept with the report.
        for (int i = 0; i < 100 && host.plugin().getDatabaseManager().getReportById(1).getWebhookMessageId() == null; i++)
            Thread.sleep(50);
        assertEquals("1", host.plugin().getDatabaseManager().getReportById(1).getWebhookMessageId());

        // A moderator closes it as "no proof" from the details screen, through the confirm screen.
        // The list opens on the snapshot cached at start, so Refresh (slot 8) brings the report in.
        String printed = host.run("join Mod", "op Mod", "chat Mod /reports", "click Mod 8", "click Mod 9",
                "click Mod 52", "click Mod 11");
        assertTrue(printed.contains("[to Mod] Report #1 closed."), printed);
        String patch = awaitLine(2);
        assertTrue(patch.startsWith("PATCH /api/webhooks/1/token/messages/1 "), patch);
        assertTrue(patch.contains("\"color\":" + 0x44BB44), patch);
        assertTrue(patch.contains("{\"name\":\"Status\",\"value\":\"Closed (No Proof)\""), patch);
        assertEquals(2, lines.size(), lines.toString());
    }

    @Test
    void disabledWebhookSendsNothing() throws Exception {
        host = new Host("discord-webhook.url", url());
        String printed = fileReport();
        Thread.sleep(500);
        assertEquals(1, host.plugin().getDatabaseManager().getReportSummaries().size(), printed);
        assertTrue(lines.isEmpty(), lines.toString());
    }
}
