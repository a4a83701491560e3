package com.pelvelix.data;

import lombok.Data;

/**
 * Represents a punishment record applied to a player.
 */
@Data
public class ReportPunishment {
    private int id;
    private String targetUuid;
    private String targetName;
    private String type;
    private String appliedBy;
    private long appliedAt;
    private long durationMs;
    private boolean active;
}
