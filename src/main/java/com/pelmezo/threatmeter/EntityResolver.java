package com.pelmezo.threatmeter;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;

/**
 * Names entity types the way the config and messages use them, and finds the player behind a hit.
 */
public final class EntityResolver {

    /**
     * The lowercase enum name that the mob weights use, so CAVE_SPIDER gives "cave_spider".
     */
    public String key(final EntityType type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Each word of the key capitalised, so CAVE_SPIDER gives "Cave Spider".
     */
    public String displayName(final EntityType type) {
        return Arrays.stream(key(type).split("_"))
            .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
            .collect(Collectors.joining(" "));
    }

    /**
     * The damager itself when it is a player, or the player who shot it when it is a projectile.
     * Anything else, including a projectile from a dispenser or a mob, gives empty.
     */
    public Optional<Player> playerSource(final Entity damager) {
        if (damager instanceof Player player) {
            return Optional.of(player);
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return Optional.of(shooter);
        }
        return Optional.empty();
    }
}
