/*
 * Turns a ThreatInput describing a player's current state into a ThreatSnapshot with a clamped
 * score, a level and the list of contributions behind that score. calculate runs each add helper
 * in turn against one shared contributions list. Each helper checks its own config section and
 * appends zero or more entries, and some also return a flag for the snapshot. The summed amounts
 * are then scaled by a per-world multiplier, reduced by teamwork support and clamped to the
 * configured score range before the level is looked up. The class keeps no state, so a result
 * depends only on its arguments, including the caller-supplied clock.
 */
package com.pelmezo.threatmeter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ThreatCalculator {

    /**
     * nowMillis is subtracted from RecentDamage.timestampMillis in both damage helpers, so it must
     * come from the same clock as those timestamps.
     */
    public ThreatSnapshot calculate(ThreatInput input, ThreatMeterConfig config, long nowMillis) {
        // A disabled plugin or world skips every helper and yields SAFE at the configured minimum
        // with no contributions and zero counts. Only this path can report disabledWorld as true,
        // because the normal path below passes false.
        if (!config.enabled() || input.disabledWorld()) {
            return new ThreatSnapshot(
                    input.playerUuid(),
                    input.playerName(),
                    ThreatLevel.SAFE,
                    config.score().min(),
                    nowMillis,
                    List.of(),
                    0,
                    0,
                    false,
                    false,
                    false,
                    input.disabledWorld(),
                    input.displayEnabled()
            );
        }

        // Helper order only sets the order of entries in the list. The total is a plain sum, so
        // reordering the calls does not change the score.
        List<ThreatContribution> contributions = new ArrayList<>();
        MobResult mobResult = addMobThreat(input, config, contributions);
        boolean lowHealth = addHealthThreat(input, config, contributions);
        boolean damaged = addRecentDamageThreat(input, config, nowMillis, contributions);
        boolean darkArea = addDarknessThreat(input, config, contributions);
        addHungerThreat(input, config, contributions);
        addEnvironmentThreat(input, config, contributions);
        addPvpThreat(input, config, nowMillis, contributions);

        // This is the raw total before the world multiplier, teamwork support and clamping.
        double score = contributions.stream().mapToDouble(ThreatContribution::amount).sum();
        double multiplier = config.worldMultiplier(input.worldName());
        // The multiplier applies only to a positive score. Its effect is recorded as its own entry
        // so the listed amounts still add up to the new score. For example, 20 with x1.5 gives 30
        // and a +10 entry with detail "x1.5". A multiplier below 1 produces a negative entry.
        if (multiplier != 1.0 && score > 0) {
            double multiplied = score * multiplier;
            contributions.add(new ThreatContribution(
                    "world_multiplier",
                    "World danger modifier",
                    multiplied - score,
                    "x" + format(multiplier)
            ));
            score = multiplied;
        }
        // Teamwork subtracts a flat amount from the already multiplied score. Clamping comes last,
        // so the final score always lies within [min, max], but the contributions are not clamped
        // and may sum to more than the reported score.
        score = addTeamworkSupport(input, config, contributions, score);
        score = clamp(score, config.score().min(), config.score().max());

        return new ThreatSnapshot(
                input.playerUuid(),
                input.playerName(),
                config.levels().levelFor(score),
                score,
                nowMillis,
                contributions,
                mobResult.hostileCount(),
                mobResult.bossCount(),
                damaged,
                lowHealth,
                darkArea,
                false,
                input.displayEnabled()
        );
    }

    /**
     * Scales each mob's base weight by a distance-based multiplier, sorts the entries by amount in
     * descending order and keeps only the strongest maxHostilesCounted of them. The hostile count
     * returned is capped at that limit, while the boss count is taken over every mob in the input.
     */
    private MobResult addMobThreat(
            ThreatInput input,
            ThreatMeterConfig config,
            List<ThreatContribution> contributions
    ) {
        // A cap of zero or less turns off mob threat entirely, and both counts are then reported
        // as zero.
        if (!config.mobs().enabled() || config.scan().maxHostilesCounted() <= 0) {
            return new MobResult(0, 0);
        }

        List<ThreatContribution> mobContributions = input.mobThreats().stream()
                .map(mob -> {
                    double multiplier = config.mobs().distanceMultipliers().multiplier(mob.distance());
                    double amount = mob.baseWeight() * multiplier;
                    return new ThreatContribution(
                            "mob_" + mob.key(),
                            mob.label() + " nearby",
                            amount,
                            format(mob.distance()) + " blocks away"
                    );
                })
                .sorted(Comparator.comparingDouble(ThreatContribution::amount).reversed())
                .limit(config.scan().maxHostilesCounted())
                .toList();
        contributions.addAll(mobContributions);

        int bossCount = (int) input.mobThreats().stream().filter(MobThreat::boss).count();
        return new MobResult(Math.min(input.mobThreats().size(), config.scan().maxHostilesCounted()), bossCount);
    }

    /**
     * Tiers are tested from the most severe down, and the first match returns, so at most one
     * low_health entry is added. With includeAbsorption, 6 health plus 4 absorption counts as 10.
     * The tiers only behave as graded when critical <= low <= hurt.
     */
    private boolean addHealthThreat(
            ThreatInput input,
            ThreatMeterConfig config,
            List<ThreatContribution> contributions
    ) {
        if (!config.health().enabled()) {
            return false;
        }
        double effectiveHealth = config.health().includeAbsorption()
                ? input.health() + input.absorption()
                : input.health();

        if (effectiveHealth <= config.health().criticalThreshold()) {
            contributions.add(new ThreatContribution(
                    "low_health",
                    "Critical health",
                    config.health().criticalScore(),
                    format(effectiveHealth) + " effective health"
            ));
            return true;
        }
        if (effectiveHealth <= config.health().lowThreshold()) {
            contributions.add(new ThreatContribution(
                    "low_health",
                    "Low health",
                    config.health().lowScore(),
                    format(effectiveHealth) + " effective health"
            ));
            return true;
        }
        if (effectiveHealth <= config.health().hurtThreshold()) {
            contributions.add(new ThreatContribution(
                    "low_health",
                    "Hurt",
                    config.health().hurtScore(),
                    format(effectiveHealth) + " effective health"
            ));
            return true;
        }
        return false;
    }

    /**
     * The capped damage score fades linearly to zero over durationMillis. For example, 8 damage x2
     * = 16, capped at a maxScore of 12; at 1500 ms of a 3000 ms window, fresh is 0.5, giving 6. A
     * timestamp ahead of nowMillis gives a negative age and is ignored.
     */
    private boolean addRecentDamageThreat(
            ThreatInput input,
            ThreatMeterConfig config,
            long nowMillis,
            List<ThreatContribution> contributions
    ) {
        if (!config.recentDamage().enabled() || input.recentDamage().isEmpty()) {
            return false;
        }
        RecentDamage damage = input.recentDamage().orElseThrow();
        long ageMillis = nowMillis - damage.timestampMillis();
        if (ageMillis < 0 || ageMillis > config.recentDamage().durationMillis()) {
            return false;
        }

        double rawScore = Math.min(
                config.recentDamage().maxScore(),
                damage.finalDamage() * config.recentDamage().multiplier()
        );
        // With a duration of zero or less, fresh is 0, so the amount check below rejects the
        // entry. Otherwise ages past the window have already returned above.
        double fresh = config.recentDamage().durationMillis() <= 0
                ? 0
                : 1.0 - ((double) ageMillis / config.recentDamage().durationMillis());
        double amount = rawScore * Math.max(0, fresh);
        if (amount <= 0) {
            return false;
        }
        contributions.add(new ThreatContribution(
                "recent_damage",
                "Recent damage",
                amount,
                damage.cause()
        ));
        return true;
    }

    /**
     * Severity is (threshold - light + 1) / (threshold + 1). With a threshold of 7, light 0 gives
     * 8/8 = full maxScore, and light 7 gives 1/8 of it. Light above the threshold adds nothing.
     */
    private boolean addDarknessThreat(
            ThreatInput input,
            ThreatMeterConfig config,
            List<ThreatContribution> contributions
    ) {
        if (!config.darkness().enabled() || input.blockLight() > config.darkness().lightThreshold()) {
            return false;
        }
        double denominator = config.darkness().lightThreshold() + 1;
        // A non-positive denominator would divide by zero or flip the sign, so full severity is
        // used instead, and the result is still clamped to 0..1.
        double severity = denominator <= 0
                ? 1.0
                : (config.darkness().lightThreshold() - input.blockLight() + 1) / denominator;
        double amount = config.darkness().maxScore() * Math.max(0, Math.min(1.0, severity));
        contributions.add(new ThreatContribution(
                "darkness",
                "Dark area",
                amount,
                "light " + input.blockLight()
        ));
        return true;
    }

    /**
     * Very low is checked first, and the else-if stops a second entry, so a food level matching
     * both thresholds adds only veryLowScore.
     */
    private void addHungerThreat(
            ThreatInput input,
            ThreatMeterConfig config,
            List<ThreatContribution> contributions
    ) {
        if (!config.hunger().enabled()) {
            return;
        }
        if (input.foodLevel() <= config.hunger().veryLowFoodLevel()) {
            contributions.add(new ThreatContribution(
                    "hunger",
                    "Very low hunger",
                    config.hunger().veryLowScore(),
                    input.foodLevel() + " food"
            ));
        } else if (input.foodLevel() <= config.hunger().lowFoodLevel()) {
            contributions.add(new ThreatContribution(
                    "hunger",
                    "Low hunger",
                    config.hunger().lowScore(),
                    input.foodLevel() + " food"
            ));
        }
    }

    /**
     * Fire, lava and low air are independent checks, so all three can add entries at once.
     */
    private void addEnvironmentThreat(
            ThreatInput input,
            ThreatMeterConfig config,
            List<ThreatContribution> contributions
    ) {
        if (!config.environment().enabled()) {
            return;
        }
        if (input.onFire()) {
            contributions.add(new ThreatContribution(
                    "on_fire",
                    "On fire",
                    config.environment().onFireScore(),
                    "burning"
            ));
        }
        if (config.environment().nearbyLava().enabled() && input.nearbyLava()) {
            contributions.add(new ThreatContribution(
                    "nearby_lava",
                    "Nearby lava",
                    config.environment().nearbyLava().score(),
                    "lava/fire nearby"
            ));
        }
        // Requiring remaining air below the maximum keeps a full air bar from counting when the
        // threshold is at or above the maximum. A maximum of zero or less disables the check.
        if (input.remainingAir() <= config.environment().lowAirThresholdTicks()
                && input.maximumAir() > 0
                && input.remainingAir() < input.maximumAir()) {
            contributions.add(new ThreatContribution(
                    "low_air",
                    "Low air",
                    config.environment().lowAirScore(),
                    input.remainingAir() + " ticks"
            ));
        }
    }

    /**
     * Reads the same RecentDamage as the damage helper but uses its own window. It adds a flat
     * score with no decay, and only when a player caused the hit. The attacker's name appears in
     * the detail only when revealPlayerNames is set.
     */
    private void addPvpThreat(
            ThreatInput input,
            ThreatMeterConfig config,
            long nowMillis,
            List<ThreatContribution> contributions
    ) {
        if (!config.pvpThreat().enabled() || input.recentDamage().isEmpty()) {
            return;
        }
        RecentDamage damage = input.recentDamage().orElseThrow();
        long ageMillis = nowMillis - damage.timestampMillis();
        if (!damage.playerCaused() || ageMillis < 0 || ageMillis > config.pvpThreat().durationMillis()) {
            return;
        }
        contributions.add(new ThreatContribution(
                "pvp_threat",
                "Recent player attack",
                config.pvpThreat().recentPlayerDamageScore(),
                config.pvpThreat().revealPlayerNames() ? damage.sourceName() : "player threat"
        ));
    }

    /**
     * The reduction is the per-teammate amount times the teammate count, capped by
     * maxScoreReduction and then by the room left above the minimum score. For example, 3
     * teammates x 5 = 15, capped to 10; with a score of 8 and a minimum of 0, only 8 is available,
     * so the score becomes 0.
     */
    private double addTeamworkSupport(
            ThreatInput input,
            ThreatMeterConfig config,
            List<ThreatContribution> contributions,
            double currentScore
    ) {
        ThreatMeterConfig.TeamworkIntegrationSettings teamwork = config.integrations().teamwork();
        if (!teamwork.enabled() || input.trustedTeammates() <= 0 || currentScore <= config.score().min()) {
            return currentScore;
        }

        double requestedReduction = teamwork.scoreReductionPerTrustedTeammate() * input.trustedTeammates();
        double cappedReduction = Math.min(teamwork.maxScoreReduction(), requestedReduction);
        double available = Math.max(0, currentScore - config.score().min());
        double reduction = Math.min(cappedReduction, available);
        if (reduction <= 0) {
            return currentScore;
        }

        // The reduction applies even when the entry is hidden. In that case the listed
        // contributions no longer sum to the score.
        if (teamwork.showContribution()) {
            contributions.add(new ThreatContribution(
                    "teamwork_support",
                    "Trusted teammates nearby",
                    -reduction,
                    input.trustedTeammates() + " trusted teammate(s)"
            ));
        }
        return currentScore - reduction;
    }

    private double clamp(double value, double min, double max) {
        // If min exceeds max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    private String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale, with one
        // decimal place, e.g. 3.25 prints as "3.3" or "3.2" depending on the double's exact value.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Carries the mob counts back to calculate alongside the entries added to the shared list.
     */
    private record MobResult(int hostileCount, int bossCount) {
    }
}
