/*
 * Tests ThreatCalculator without a server. The config is built from the bundled config.yml with
 * overrides, and the ThreatInput records are built by hand. Each test calls calculate at the fixed
 * time NOW and checks the amount for each contribution key, the final score, the level and the
 * snapshot's flags and counts.
 */
package com.pelmezo.threatmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ThreatCalculatorTest {
    /**
     * A fixed clock, so the recent damage stamped NOW - 5000 has a known age of five seconds.
     */
    private static final long NOW = 1_000_000L;
    private final ThreatCalculator calculator = new ThreatCalculator();

    private static ThreatMeterConfig config(Object... overrides) throws Exception {
        // Warnings about bad values go to an anonymous logger that no test reads.
        return ThreatMeterConfig.fromConfig(ServerFixture.config(overrides), Logger.getAnonymousLogger());
    }

    private static ThreatInput input(String world, boolean disabledWorld, double health, int food, int light,
                                     int teammates, List<MobThreat> mobs) {
        // Only world, disabled flag, health, food, light, teammates and mobs vary. The other
        // positional fields stay the same in every call, with no recent damage.
        return new ThreatInput(UUID.randomUUID(), "Steve", world, disabledWorld, true, health, 0.0D, 20.0D, food,
                300, 300, false, false, 0.0F, light, teammates, mobs, Optional.empty());
    }

    private static Map<String, Double> amounts(ThreatSnapshot snapshot) {
        return snapshot.contributions().stream()
                .collect(Collectors.toMap(ThreatContribution::key, ThreatContribution::amount, Double::sum));
    }

    @Test
    void everyContributionKindIsScoredThenScaledByWorldAndReducedByTeammates() throws Exception {
        // A max of 200 and a high level up to 150 keep the 130.8 total from being clamped and
        // place it in HIGH.
        ThreatMeterConfig config = config("score.max", 200.0D, "scan.max-hostiles-counted", 2,
                "environment.nearby-lava.enabled", true, "pvp-threat.enabled", true, "levels.high-max", 150.0D);
        // The positional values are chosen so that every contribution kind scores: the nether
        // world, low health, low food and air, fire, lava, light 1, two teammates, three mobs and
        // a player hit five seconds old.
        ThreatInput input = new ThreatInput(UUID.randomUUID(), "Steve", "world_nether", false, true,
                6.0D, 1.0D, 20.0D, 4, 40, 300, true, true, 0.0F, 1, 2,
                List.of(new MobThreat("zombie", "Zombie", 5.0D, 2.0D, false),
                        new MobThreat("creeper", "Creeper", 15.0D, 6.0D, false),
                        new MobThreat("skeleton", "Skeleton", 7.0D, 20.0D, false)),
                Optional.of(new RecentDamage(5.0D, NOW - 5_000L, "ENTITY_ATTACK", true, "player")));

        ThreatSnapshot snapshot = calculator.calculate(input, config, NOW);

        Map<String, Double> amounts = amounts(snapshot);
        // The limit of two keeps the creeper (15 x 1.2) and the zombie (5 x 1.5), not the skeleton.
        assertEquals(18.0D, amounts.get("mob_creeper"), 1e-9);
        assertEquals(7.5D, amounts.get("mob_zombie"), 1e-9);
        assertFalse(amounts.containsKey("mob_skeleton"));
        assertEquals(15.0D, amounts.get("low_health"), 1e-9);
        assertEquals(5.0D, amounts.get("recent_damage"), 1e-9);
        assertEquals(7.5D, amounts.get("darkness"), 1e-9);
        assertEquals(8.0D, amounts.get("hunger"), 1e-9);
        assertEquals(10.0D, amounts.get("on_fire"), 1e-9);
        assertEquals(8.0D, amounts.get("nearby_lava"), 1e-9);
        assertEquals(15.0D, amounts.get("low_air"), 1e-9);
        assertEquals(20.0D, amounts.get("pvp_threat"), 1e-9);
        // 114 x 1.2 adds 22.8; two teammates take 6 off after the multiplier.
        assertEquals(22.8D, amounts.get("world_multiplier"), 1e-9);
        assertEquals(-6.0D, amounts.get("teamwork_support"), 1e-9);
        // 114 plus 22.8, minus 6, gives 130.8.
        assertEquals(130.8D, snapshot.score(), 1e-9);
        assertEquals(ThreatLevel.HIGH, snapshot.level());
        assertEquals(2, snapshot.nearbyHostileCount());
        assertTrue(snapshot.lowHealth() && snapshot.recentlyDamaged() && snapshot.darkArea());
    }

    @Test
    void scoreIsClampedTeamworkIsCappedAndDisabledWorldsAreSafe() throws Exception {
        ThreatMeterConfig config = config();
        List<MobThreat> warden = List.of(new MobThreat("warden", "Warden", 100.0D, 2.0D, true));

        // At 3 per teammate, as the two teammates above gave -6, ten teammates would take 30, but
        // the cap holds it at -12. The warden's score is still clamped at the default max of 100.
        ThreatSnapshot snapshot = calculator.calculate(input("world", false, 20.0D, 20, 15, 10, warden), config, NOW);
        assertEquals(-12.0D, amounts(snapshot).get("teamwork_support"), 1e-9);
        assertEquals(100.0D, snapshot.score(), 1e-9);
        assertEquals(ThreatLevel.EXTREME, snapshot.level());
        assertEquals(1, snapshot.nearbyBossCount());

        // A disabled world scores 0 with no contributions, even at health 1, no food and full
        // darkness.
        ThreatSnapshot disabled = calculator.calculate(input("world", true, 1.0D, 0, 0, 0, warden), config, NOW);
        assertEquals(ThreatLevel.SAFE, disabled.level());
        assertEquals(0.0D, disabled.score(), 1e-9);
        assertTrue(disabled.contributions().isEmpty() && disabled.disabledWorld());
    }

    @Test
    void healthTiersAndLevelBoundaries() throws Exception {
        ThreatMeterConfig config = config();
        // Health 4 falls in the critical tier, worth 25; health 12 falls in the lowest tier, worth
        // 7.
        assertEquals(25.0D, amounts(calculator.calculate(input("world", false, 4.0D, 20, 15, 0, List.of()), config, NOW)).get("low_health"));
        assertEquals(7.0D, amounts(calculator.calculate(input("world", false, 12.0D, 20, 15, 0, List.of()), config, NOW)).get("low_health"));
        // Health 12.5 is just above the 12 that scored 7, and three teammates alone produce no
        // teamwork entry.
        ThreatSnapshot healthy = calculator.calculate(input("world_the_end", false, 12.5D, 13, 4, 3, List.of()), config, NOW);
        // Nothing to score: no entry at all, not even the world multiplier or teamwork.
        assertTrue(healthy.contributions().isEmpty());
        assertEquals(ThreatLevel.SAFE, healthy.level());

        ThreatMeterConfig.LevelThresholds levels = config.levels();
        // Each upper bound is inclusive: 9 is still SAFE, 9.01 is LOW, and 79 is the top of HIGH.
        assertEquals(ThreatLevel.SAFE, levels.levelFor(9.0D));
        assertEquals(ThreatLevel.LOW, levels.levelFor(9.01D));
        assertEquals(ThreatLevel.MODERATE, levels.levelFor(49.0D));
        assertEquals(ThreatLevel.HIGH, levels.levelFor(79.0D));
        assertEquals(ThreatLevel.EXTREME, levels.levelFor(79.01D));
    }
}
