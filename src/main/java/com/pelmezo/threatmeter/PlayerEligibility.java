/*
 * Filters players before threat scans. Offline players and players with a truthy NPC metadata flag
 * are always rejected. Dead, creative and spectator players are skipped only when the matching
 * config toggle is on. The vanish check reuses the same metadata test.
 */
package com.pelmezo.threatmeter;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

public final class PlayerEligibility {
    public boolean eligibleForScan(Player player, ThreatMeterConfig config) {
        if (!player.isOnline()) {
            return false;
        }
        if (config.scan().skipDead() && player.isDead()) {
            return false;
        }
        if (config.scan().skipCreative() && player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }
        if (config.scan().skipSpectator() && player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        return !hasTruthyMetadata(player, "NPC", "npc");
    }

    public boolean hiddenFromPvpThreat(Player player) {
        return hasTruthyMetadata(player, "vanished", "Vanished");
    }

    /**
     * Returns true if any value stored under any of the given keys reads true through asBoolean.
     * Keys are matched exactly, which is why both spellings are passed.
     */
    private boolean hasTruthyMetadata(Player player, String... keys) {
        for (String key : keys) {
            for (MetadataValue value : player.getMetadata(key)) {
                if (value.asBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }
}
