package com.pelvelix.data;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Data model representing a player flagged as suspicious by the system.
 */
@Data
@AllArgsConstructor
public class SuspiciousPlayer
{
    private String playerName;
    private UUID playerUUID;
    private List<String> reasons;
    private List<String> relatedAccounts;
    private boolean priority;
    private boolean dismissed;
}
