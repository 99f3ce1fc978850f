/*
 * Keeps only the latest RecentDamage per player; each record overwrites the previous one. Entries
 * expire after the longer of the damage and PvP windows. recentDamageFor removes a stale entry
 * when asked, and cleanup sweeps every stale entry.
 */
package com.pelmezo.threatmeter;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class RecentDamageTracker {
    private final Map<UUID, RecentDamage> damageByPlayer = new HashMap<>();

    public void record(UUID playerId, RecentDamage damage) {
        damageByPlayer.put(playerId, damage);
    }

    /**
     * The longer window is only an upper bound; callers must check the shorter window themselves
     * against the returned timestamp.
     */
    public Optional<RecentDamage> recentDamageFor(UUID playerId, long nowMillis, long damageDurationMillis, long pvpDurationMillis) {
        RecentDamage damage = damageByPlayer.get(playerId);
        if (damage == null) {
            return Optional.empty();
        }
        long maxDuration = Math.max(damageDurationMillis, pvpDurationMillis);
        // Example: windows of 5000 and 10000 ms give 10000. Damage recorded at t=1000 is still
        // returned at t=11000 and is removed at t=11001.
        if (nowMillis - damage.timestampMillis() > maxDuration) {
            damageByPlayer.remove(playerId);
            return Optional.empty();
        }
        return Optional.of(damage);
    }

    public void remove(UUID playerId) {
        damageByPlayer.remove(playerId);
    }

    public void cleanup(long nowMillis, long damageDurationMillis, long pvpDurationMillis) {
        long maxDuration = Math.max(damageDurationMillis, pvpDurationMillis);
        damageByPlayer.entrySet().removeIf(entry -> nowMillis - entry.getValue().timestampMillis() > maxDuration);
    }

    public void clear() {
        damageByPlayer.clear();
    }
}
