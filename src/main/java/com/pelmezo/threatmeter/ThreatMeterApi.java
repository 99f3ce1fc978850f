/*
 * Read-only queries for current or last threat snapshots, tracked-player counts and storage
 * status.
 */
package com.pelmezo.threatmeter;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface ThreatMeterApi {
    Optional<ThreatSnapshot> snapshot(Player player);

    Optional<ThreatSnapshot> lastSnapshot(UUID playerId);

    int trackedPlayerCount();

    long displayEnabledCount();

    String storageDescription();

    boolean storageHealthy();
}
