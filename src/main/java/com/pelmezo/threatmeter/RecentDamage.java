/*
 * Immutable record of a player's latest damage and its source.
 */
package com.pelmezo.threatmeter;

public record RecentDamage(
        double finalDamage,
        long timestampMillis,
        String cause,
        boolean playerCaused,
        String sourceName
) {
}
