/*
 * An immutable record of one player's health, surroundings, nearby mobs and recent damage,
 * gathered for a single threat evaluation.
 */
package com.pelmezo.threatmeter;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public record ThreatInput(
    UUID playerUuid,
    String playerName,
    String worldName,
    boolean disabledWorld,
    boolean displayEnabled,
    double health,
    double absorption,
    double maxHealth,
    int foodLevel,
    int remainingAir,
    int maximumAir,
    boolean onFire,
    boolean nearbyLava,
    float fallDistance,
    int blockLight,
    int trustedTeammates,
    List<MobThreat> mobThreats,
    Optional<RecentDamage> recentDamage
) {
    public ThreatInput {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // reach the record.
        mobThreats = List.copyOf(mobThreats);
    }
}
