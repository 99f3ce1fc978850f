/*
 * Immutable result of one threat calculation for a player: level, score, each factor's
 * contribution and the flags that fed them.
 */
package com.pelmezo.threatmeter;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public record ThreatSnapshot(
        UUID playerUuid,
        String playerName,
        ThreatLevel level,
        double score,
        long calculatedAtMillis,
        List<ThreatContribution> contributions,
        int nearbyHostileCount,
        int nearbyBossCount,
        boolean recentlyDamaged,
        boolean lowHealth,
        boolean darkArea,
        boolean disabledWorld,
        boolean displayEnabled
) {
    public ThreatSnapshot {
        // The copy isolates the snapshot from later changes to the caller's list; List.copyOf
        // throws on a null list or null elements.
        contributions = List.copyOf(contributions);
    }

    /**
     * Drops zero amounts, sorts the rest by absolute size, largest first, and keeps at most limit
     * entries. For example, amounts 2, -5, 0, 3 with limit 2 give -5 then 3. A negative limit
     * makes the stream throw.
     */
    public List<ThreatContribution> topContributions(int limit) {
        return contributions.stream()
                .filter(contribution -> contribution.amount() != 0.0)
                .sorted(Comparator.comparingDouble((ThreatContribution contribution) -> Math.abs(contribution.amount())).reversed())
                .limit(limit)
                .toList();
    }
}
