/*
 * Builds a ThreatInput from a live Player for one evaluation at a given time. It reads the config
 * and the player's state from ThreatService and samples vitals, fire, fall distance and light
 * level. It also checks the nearby blocks for lava or fire and collects weighted hostile mobs
 * through HostileMobClassifier and EntityResolver. A teammate count comes from an optional
 * external service found by reflection, and recent damage comes from the service's tracker.
 */
package com.pelmezo.threatmeter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ThreatInputFactory {
    private final ThreatService service;
    private final HostileMobClassifier hostileMobClassifier;
    private final EntityResolver entityResolver;

    public ThreatInputFactory(
        final ThreatService service,
        final HostileMobClassifier hostileMobClassifier,
        final EntityResolver entityResolver
    ) {
        this.service = service;
        this.hostileMobClassifier = hostileMobClassifier;
        this.entityResolver = entityResolver;
    }

    public ThreatInput inputFor(final Player player, final long now) {
        final ThreatMeterConfig config = service.config();
        final PlayerThreatState state = service.stateFor(player.getUniqueId());
        // Computed once and used both as the record flag and to skip the mob scan in disabled
        // worlds.
        final boolean disabledWorld = config.disabledWorld(player.getWorld().getName());
        // Arguments are positional and must follow the record's component order. The lava scan
        // only runs when it is enabled, because && short-circuits.
        return new ThreatInput(
            player.getUniqueId(),
            player.getName(),
            player.getWorld().getName(),
            disabledWorld,
            state.displayEnabled(),
            player.getHealth(),
            player.getAbsorptionAmount(),
            maxHealth(player),
            player.getFoodLevel(),
            player.getRemainingAir(),
            player.getMaximumAir(),
            player.getFireTicks() > 0,
            config.environment().nearbyLava().enabled() && nearbyLava(player, config.environment().nearbyLava().radius()),
            player.getFallDistance(),
            player.getLocation().getBlock().getLightLevel(),
            trustedTeammates(player, config),
            disabledWorld ? List.of() : nearbyMobThreats(player, config),
            service.recentDamageTracker().recentDamageFor(
                player.getUniqueId(),
                now,
                config.recentDamage().durationMillis(),
                config.pvpThreat().durationMillis()
            )
        );
    }

    /**
     * getNearbyEntities searches a box with half-extents of mobRadius, verticalRadius and
     * mobRadius. The distance check below then trims it to a sphere of mobRadius.
     */
    private List<MobThreat> nearbyMobThreats(final Player player, final ThreatMeterConfig config) {
        if (!config.mobs().enabled()) {
            return List.of();
        }

        final List<MobThreat> threats = new ArrayList<>();
        for (final Entity entity : player.getNearbyEntities(
            config.scan().mobRadius(),
            config.scan().verticalRadius(),
            config.scan().mobRadius())) {
            if (!hostileMobClassifier.countsAsThreat(entity, config)) {
                continue;
            }
            // Line of sight is tested before distance, so hidden mobs are skipped even when close.
            if (config.mobs().requireLineOfSight() && !player.hasLineOfSight(entity)) {
                continue;
            }
            final double distance = player.getLocation().distance(entity.getLocation());
            // Example: with a radius of 16, a mob 12 blocks out on both x and z is inside the box
            // but about 16.97 away, so it is skipped.
            if (distance > config.scan().mobRadius()) {
                continue;
            }
            // One key serves both as the MobThreat identifier and as the lookup for the configured
            // weight.
            final String key = entityResolver.key(entity.getType());
            threats.add(new MobThreat(
                key,
                entityResolver.displayName(entity.getType()),
                config.mobs().weight(key),
                distance,
                hostileMobClassifier.boss(entity.getType())
            ));
        }
        return threats;
    }

    /**
     * Scans a cube of block offsets and keeps only those inside the sphere, stopping at the first
     * lava, fire or soul fire. Example: a radius of 2.5 gives blockRadius 3 and a limit of 6.25.
     * Offset (2,1,1) sums to 6 and is checked; (2,2,0) sums to 8 and is skipped.
     */
    private boolean nearbyLava(final Player player, final double radius) {
        final int blockRadius = (int) Math.ceil(radius);
        final double radiusSquared = radius * radius;
        final Block origin = player.getLocation().getBlock();
        for (int x = -blockRadius; x <= blockRadius; x++) {
            for (int y = -blockRadius; y <= blockRadius; y++) {
                for (int z = -blockRadius; z <= blockRadius; z++) {
                    if (x * x + y * y + z * z > radiusSquared) {
                        continue;
                    }
                    final Material type = origin.getRelative(x, y, z).getType();
                    if (type == Material.LAVA || type == Material.FIRE || type == Material.SOUL_FIRE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Looks up the optional Teamwork plugin's service reflectively so it is not a hard dependency.
    private int trustedTeammates(final Player player, final ThreatMeterConfig config) {
        if (!config.integrations().teamwork().enabled()) {
            return 0;
        }

        try {
            final Class<?> apiClass = Class.forName("dev.thunder.minecraftplugins.teamwork.TeamworkApi");
            final RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(apiClass);
            // No provider is registered, so no teammates are counted.
            if (registration == null) {
                return 0;
            }
            // The method is looked up on the provider's runtime class and invoked with the
            // player's UUID.
            final Object value = registration.getProvider()
                .getClass()
                .getMethod("activeTrustedTeammateCount", UUID.class)
                .invoke(registration.getProvider(), player.getUniqueId());
            if (value instanceof Number count) {
                // Negative counts are clamped to 0; a result that is not a Number falls through to
                // 0 below.
                return Math.max(0, count.intValue());
            }
        } catch (final ReflectiveOperationException | LinkageError ignored) {
            return 0;
        }
        return 0;
    }

    private double maxHealth(final Player player) {
        final AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        // Falls back to 20.0 when the player has no max-health attribute.
        return Optional.ofNullable(attribute).map(AttributeInstance::getValue).orElse(20.0D);
    }
}
