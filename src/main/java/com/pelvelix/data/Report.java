package com.pelvelix.data;

import lombok.Data;

@Data
public class Report {

    private int id;
    private String reporterName;
    private String reporterUUID;
    private String reportedName;
    private String reason;
    private String discord;
    private String server;
    private long timestamp;
    private String notes;
    /**
     * priority and lowPriority are separate flags, and nothing in this class stops both being
     * true.
     */
    private boolean priority;
    private boolean lowPriority;

    /**
     * One of: PLAYER | BUG | STAFF
     */
    private String reportType = "PLAYER";

    /**
     * Free-text elaborate field.
     */
    private String elaborate;

    /**
     * Location of the reported player captured when the report was submitted.
     */
    private int reportedX;
    private int reportedY;
    private int reportedZ;
    private String reportedWorld;

    /**
     * Whether this report has been soft-deleted.
     */
    private boolean deleted;

    /**
     * Delete category chosen by the moderator.
     */
    private String deleteType;

    /**
     * Name of the staff member who deleted this report.
     */
    private String deletedBy;

    /**
     * Timestamp of when this report was deleted.
     */
    private long deletedAt;

    /**
     * Discord message ID of the webhook embed sent for this report.
     */
    private String webhookMessageId;

    /**
     * IP address of the server, captured when the report was submitted.
     */
    private String serverIp;
}
