package com.pelvelix.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class TimeUtil {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public static String format(long epochMillis, String timezoneId) {
        ZoneId zone;
        try {
            zone = ZoneId.of(timezoneId);
        } catch (DateTimeException | NullPointerException e) {
            // A mistyped timezone in config should not break every screen that shows a date.
            zone = ZoneOffset.UTC;
        }
        return DATE_TIME.format(Instant.ofEpochMilli(epochMillis).atZone(zone));
    }

    /**
     * For example "1w 2d 3h 4m". A remaining time that has run out reads "0m", and one under a
     * minute "<1m", instead of an empty string.
     */
    public static String formatDuration(long ms) {
        if (ms <= 0) return "0m";
        long minutes = ms / 60_000L;
        long weeks = minutes / (7 * 24 * 60);
        minutes %= 7 * 24 * 60;
        long days = minutes / (24 * 60);
        minutes %= 24 * 60;
        long hours = minutes / 60;
        minutes %= 60;
        StringBuilder sb = new StringBuilder();
        if (weeks > 0) sb.append(weeks).append("w ");
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m");
        String result = sb.toString().trim();
        return result.isEmpty() ? "<1m" : result;
    }

    /**
     * The stored close reasons are keys; custom reasons and "Bulk Delete" are stored as display
     * text already.
     */
    public static String formatDeleteType(String deleteType) {
        if (deleteType == null) return "Unknown";
        switch (deleteType) {
            case "no_proof":     return "No Proof";
            case "false_report": return "False Report";
            case "punished":     return "Punished";
            default:             return deleteType;
        }
    }

    /**
     * Loopback, private, link-local and unspecified addresses say nothing about who is behind them
     * (one LAN, a proxy), so accounts sharing one are not grouped as a shared IP. The stored
     * addresses are literals, which getByName parses without a DNS lookup.
     */
    public static boolean isLocalIP(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            return address.isLoopbackAddress()
                    || address.isSiteLocalAddress()
                    || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress()
                    // IPv6 unique local addresses (fc00::/7), the IPv6 private range; Java only counts
                    // the old fec0::/10 as site-local.
                    || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
