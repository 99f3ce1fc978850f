/*
 * Decides which entities count toward the threat meter and which count as bosses. For six neutral
 * types, countsAsThreat lets per-type switches in the config decide. Any other type counts if it
 * implements Bukkit's Enemy interface or is on a fixed list. The boss check depends only on the
 * entity type and ignores the config.
 */
package com.pelmezo.threatmeter;

import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public final class HostileMobClassifier {
    public boolean countsAsThreat(Entity entity, ThreatMeterConfig config) {
        // The neutral-mob toggles decide for their own types, even those implementing Enemy.
        // Any other type counts when it implements Enemy or is on the fixed list.
        return switch (entity.getType()) {
            case ENDERMAN -> config.neutralMobs().countEndermen();
            case ZOMBIFIED_PIGLIN -> config.neutralMobs().countZombifiedPiglins();
            case PIGLIN -> config.neutralMobs().countPiglins();
            case BEE -> config.neutralMobs().countBees();
            case WOLF -> config.neutralMobs().countWolves();
            case IRON_GOLEM -> config.neutralMobs().countIronGolems();
            default -> entity instanceof Enemy || isKnownHostile(entity.getType());
        };
    }

    /**
     * Exactly these four types return true, with no config lookup.
     */
    public boolean boss(EntityType type) {
        return switch (type) {
            case ENDER_DRAGON, WITHER, WARDEN, ELDER_GUARDIAN -> true;
            default -> false;
        };
    }

    /**
     * Consulted only after the Enemy check in countsAsThreat fails, so it matters for listed types
     * whose entity class does not implement Enemy.
     */
    private boolean isKnownHostile(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER,
                    SKELETON, STRAY, WITHER_SKELETON,
                    CREEPER, SPIDER, CAVE_SPIDER,
                    BLAZE, GHAST, SLIME, MAGMA_CUBE,
                    SILVERFISH, ENDERMITE,
                    WITCH, EVOKER, VINDICATOR, VEX,
                    PILLAGER, RAVAGER, PHANTOM,
                    GUARDIAN, ELDER_GUARDIAN,
                    WARDEN, WITHER, ENDER_DRAGON,
                    HOGLIN, ZOGLIN, PIGLIN_BRUTE, SHULKER -> true;
            default -> false;
        };
    }
}
