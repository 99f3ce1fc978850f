/*
 * Turns a ThreatSnapshot into what a player sees and hears: action bar text, a per-player boss
 * bar, a chat line when the level changes, and a rising-threat alert with an optional sound.
 * display is the entry point and takes the new snapshot plus the previous level. It reads the
 * config from ThreatService and the player's PlayerThreatState, whose last-display and last-alert
 * timestamps throttle the output. Boss bars are kept in a map keyed by player UUID. A bar is
 * created on first use and hidden and dropped whenever the display is off or the mode no longer
 * uses it.
 */
package com.pelmezo.threatmeter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class ThreatDisplayService {
    private final ThreatService service;
    private final Map<UUID, BossBar> bossBars = new HashMap<>();

    public ThreatDisplayService(final ThreatService service) {
        this.service = service;
    }

    public void display(final Player player, final ThreatSnapshot snapshot, final ThreatLevel oldLevel) {
        final ThreatMeterConfig config = service.config();
        final PlayerThreatState state = service.stateFor(player.getUniqueId());
        // && binds tighter than ||, so a disabled world only hides the display when showing safe
        // levels there is not allowed. This early return also skips chat and alerts.
        if (!snapshot.displayEnabled()
                || config.display().mode() == DisplayMode.OFF
                || snapshot.disabledWorld() && !config.worlds().showSafeInDisabledWorlds()) {
            removeBossBar(player);
            return;
        }

        final long now = System.currentTimeMillis();
        final boolean changed = oldLevel != snapshot.level();
        if (config.display().mode() == DisplayMode.ACTIONBAR) {
            if (shouldShowActionbar(snapshot, oldLevel, state, config, now)) {
                player.sendActionBar(threatText(config, snapshot));
                // The timestamp is updated only when the action bar is actually sent, so the
                // interval counts from the last message shown.
                state.setLastDisplayMillis(now);
            }
            // Clears a boss bar left over from an earlier mode, for example after the config
            // changed to ACTIONBAR.
            removeBossBar(player);
        } else if (config.display().mode() == DisplayMode.BOSSBAR && config.display().bossbar().enabled()) {
            showBossBar(player, snapshot, config);
        } else if (config.display().mode() == DisplayMode.CHAT_ON_CHANGE) {
            removeBossBar(player);
        } else {
            removeBossBar(player);
        }

        // Chat on change is checked apart from the display mode, so it can fire alongside the
        // action bar or the boss bar.
        if (changed && config.display().chatOnChange().enabled()) {
            final boolean rising = snapshot.level().higherThan(oldLevel);
            if (!config.display().chatOnChange().onlyWhenRising() || rising) {
                player.sendMessage(threatText(config, snapshot));
            }
        }

        // Alerts are evaluated in every mode that reaches this point, including CHAT_ON_CHANGE.
        maybeAlert(player, snapshot, oldLevel, state, config, now);
    }

    /**
     * Example: with an interval of 20 ticks the gap is 1000 ms; last shown at 5000 ms, now 5999
     * gives false and 6000 gives true. In only-on-change mode the interval is ignored entirely.
     */
    private boolean shouldShowActionbar(
        final ThreatSnapshot snapshot,
        final ThreatLevel oldLevel,
        final PlayerThreatState state,
        final ThreatMeterConfig config,
        final long now
    ) {
        if (snapshot.level() == ThreatLevel.SAFE && !config.display().actionbarShowSafe()) {
            return false;
        }
        if (config.display().actionbarOnlyOnChange()) {
            return oldLevel != snapshot.level();
        }
        // One server tick is 50 ms.
        return now - state.lastDisplayMillis() >= config.display().actionbarIntervalTicks() * 50L;
    }

    /**
     * Picks the level-specific message template and fills in the shared placeholders.
     */
    public Component threatText(final ThreatMeterConfig config, final ThreatSnapshot snapshot) {
        return MessageFormatter.raw(config.messages().threatText(snapshot.level()), placeholders(config, snapshot));
    }

    /**
     * Removes the entry before hiding the bar, so a second call does nothing.
     */
    public void removeBossBar(final Player player) {
        final BossBar bossBar = bossBars.remove(player.getUniqueId());
        if (bossBar != null) {
            player.hideBossBar(bossBar);
        }
    }

    public void removeAllBossBars(final Iterable<? extends Player> players) {
        for (final Player player : players) {
            removeBossBar(player);
        }
        // Also drops map entries for players not in the iterable, without hiding their bars.
        bossBars.clear();
    }

    private void showBossBar(final Player player, final ThreatSnapshot snapshot, final ThreatMeterConfig config) {
        // computeIfAbsent creates and shows the bar only once per player; later calls reuse the
        // same instance.
        final BossBar bossBar = bossBars.computeIfAbsent(player.getUniqueId(), ignored -> {
            final BossBar created = BossBar.bossBar(
                bossBarTitle(config, snapshot),
                progress(config, snapshot),
                bossBarColor(snapshot.level()),
                BossBar.Overlay.PROGRESS
            );
            player.showBossBar(created);
            return created;
        });
        // Applied on every call so an existing bar tracks the current snapshot.
        bossBar.name(bossBarTitle(config, snapshot));
        bossBar.progress(progress(config, snapshot));
        bossBar.color(bossBarColor(snapshot.level()));
    }

    private Component bossBarTitle(final ThreatMeterConfig config, final ThreatSnapshot snapshot) {
        return MessageFormatter.raw(config.display().bossbar().title(), placeholders(config, snapshot));
    }

    /**
     * Maps the score into 0..1 for the bar. With min 0 and max 100, a score of 42.5 gives 0.425,
     * 120 clamps to 1 and -5 clamps to 0. A range of zero or less returns 0 instead of dividing.
     */
    private float progress(final ThreatMeterConfig config, final ThreatSnapshot snapshot) {
        final double range = config.score().max() - config.score().min();
        if (range <= 0.0D) {
            return 0.0F;
        }
        return (float) Math.max(0.0D, Math.min(1.0D, (snapshot.score() - config.score().min()) / range));
    }

    private BossBar.Color bossBarColor(final ThreatLevel level) {
        // The switch is exhaustive over all five levels; SAFE and LOW share green.
        return switch (level) {
            case SAFE, LOW -> BossBar.Color.GREEN;
            case MODERATE -> BossBar.Color.YELLOW;
            case HIGH -> BossBar.Color.PURPLE;
            case EXTREME -> BossBar.Color.RED;
        };
    }

    private void maybeAlert(
        final Player player,
        final ThreatSnapshot snapshot,
        final ThreatLevel oldLevel,
        final PlayerThreatState state,
        final ThreatMeterConfig config,
        final long now
    ) {
        // An alert needs all four: alerts enabled, the level rose, the new level reaches the
        // minimum, and the cooldown has passed. Example: with a 30000 ms cooldown and the last
        // alert at 10000, now 35000 gives 25000, so no alert.
        if (!config.alerts().enabled()
                || !snapshot.level().higherThan(oldLevel)
                || !snapshot.level().atLeast(config.alerts().minimumLevel())
                || now - state.lastAlertMillis() < config.alerts().cooldownMillis()) {
            return;
        }

        player.sendMessage(MessageFormatter.message(
            config,
            config.messages().alertRising(),
            placeholders(config, snapshot)
        ));
        if (config.alerts().playSound()) {
            playAlertSound(player, config.alerts().sound());
        }
        // Set after sending, so the cooldown runs from this alert.
        state.setLastAlertMillis(now);
    }

    private void playAlertSound(final Player player, final String configuredSound) {
        player.playSound(player.getLocation(), soundKey(configuredSound), 1.0F, 1.0F);
    }

    // Turns enum-style names like ENTITY_PLAYER_LEVELUP into a namespaced sound key.
    private String soundKey(final String configuredSound) {
        // Example: " ENTITY_PLAYER_LEVELUP " becomes "minecraft:entity.player.levelup". A value
        // that already has a colon or a dot is only lowercased.
        final String trimmed = configuredSound.trim();
        if (trimmed.contains(":") || trimmed.contains(".")) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return "minecraft:" + trimmed.toLowerCase(Locale.ROOT).replace('_', '.');
    }

    private Map<String, String> placeholders(final ThreatMeterConfig config, final ThreatSnapshot snapshot) {
        // Locale.ROOT keeps a dot as the decimal separator: a score of 42.46 becomes "42.5" and a
        // max of 100.0 becomes "100". Map.of gives an immutable map.
        return Map.of(
            "level", snapshot.level().displayName(),
            "score", String.format(Locale.ROOT, "%.1f", snapshot.score()),
            "max_score", String.format(Locale.ROOT, "%.0f", config.score().max()),
            "threat_text", "Threat: " + snapshot.level().displayName()
        );
    }
}
