/*
 * Turns a Bukkit FileConfiguration into an immutable tree of nested settings records that the rest
 * of the plugin reads for scanning, scoring, display, alerts, storage and messages. fromConfig
 * parses the score range first, because the level thresholds are both bounded by it and defaulted
 * from it. Numeric values pass through small range-checking helpers that log a warning and
 * substitute the default when a value is out of range or not finite, and blank strings fall back
 * to built-in text. World names and mob keys are normalized when loaded, and the lookup methods
 * normalize their input the same way so the two sides match.
 */
package com.pelmezo.threatmeter;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Each component holds one top-level config section; fromConfig is the builder shown here, and the
 * nested records below carry no validation of their own.
 */
public record ThreatMeterConfig(
        boolean enabled,
        ScanSettings scan,
        ScoreSettings score,
        LevelThresholds levels,
        WorldSettings worlds,
        MobSettings mobs,
        NeutralMobSettings neutralMobs,
        HealthSettings health,
        RecentDamageSettings recentDamage,
        DarknessSettings darkness,
        HungerSettings hunger,
        EnvironmentSettings environment,
        PvpThreatSettings pvpThreat,
        DisplaySettings display,
        AlertSettings alerts,
        IntegrationSettings integrations,
        StorageSettings storage,
        MessageSettings messages
) {
    /**
     * Shared ceiling for score-like values and, negated, the floor for the score range, so a
     * wildly large entry is rejected and replaced by its default instead of being accepted.
     */
    private static final double MAX_REASONABLE_SCORE = 1_000_000.0D;

    /**
     * Reads every setting in one pass and never throws for a bad value; each rejected value
     * produces one warning, and the warnings appear in the order the constructor arguments are
     * evaluated, which is left to right.
     */
    public static ThreatMeterConfig fromConfig(FileConfiguration config, Logger logger) {
        // Parsed once and kept so the score component and parseLevels see the same validated
        // range.
        ScoreSettings score = parseScore(config, logger);
        return new ThreatMeterConfig(
                config.getBoolean("enabled", true),
                new ScanSettings(
                        ticksInRange(config, logger, "scan.interval-ticks", 40L, 20L, 20L * 60L),
                        doubleInRange(config, logger, "scan.mob-radius", 24.0D, 1.0D, 256.0D),
                        doubleInRange(config, logger, "scan.vertical-radius", 12.0D, 1.0D, 256.0D),
                        intInRange(config, logger, "scan.max-hostiles-counted", 20, 0, 200),
                        config.getBoolean("scan.skip-creative", true),
                        config.getBoolean("scan.skip-spectator", true),
                        config.getBoolean("scan.skip-dead", true)
                ),
                score,
                parseLevels(config, logger, score),
                new WorldSettings(
                        stringSet(config, "worlds.disabled-worlds"),
                        config.getBoolean("worlds.show-safe-in-disabled-worlds", false),
                        doubleMap(config, logger, "worlds.multipliers", 0.0D, 100.0D)
                ),
                new MobSettings(
                        config.getBoolean("mobs.enabled", true),
                        config.getBoolean("mobs.require-line-of-sight", false),
                        new DistanceMultipliers(
                                doubleInRange(config, logger, "mobs.distance-multipliers.very-close-radius", 4.0D, 0.0D, 256.0D),
                                doubleInRange(config, logger, "mobs.distance-multipliers.very-close-multiplier", 1.5D, 0.0D, 100.0D),
                                doubleInRange(config, logger, "mobs.distance-multipliers.close-radius", 8.0D, 0.0D, 256.0D),
                                doubleInRange(config, logger, "mobs.distance-multipliers.close-multiplier", 1.2D, 0.0D, 100.0D),
                                doubleInRange(config, logger, "mobs.distance-multipliers.medium-radius", 16.0D, 0.0D, 256.0D),
                                doubleInRange(config, logger, "mobs.distance-multipliers.medium-multiplier", 1.0D, 0.0D, 100.0D),
                                doubleInRange(config, logger, "mobs.distance-multipliers.far-multiplier", 0.5D, 0.0D, 100.0D)
                        ),
                        parseWeights(config, logger)
                ),
                new NeutralMobSettings(
                        config.getBoolean("neutral-mobs.count-endermen", false),
                        config.getBoolean("neutral-mobs.count-zombified-piglins", false),
                        config.getBoolean("neutral-mobs.count-piglins", false),
                        config.getBoolean("neutral-mobs.count-bees", false),
                        config.getBoolean("neutral-mobs.count-wolves", false),
                        config.getBoolean("neutral-mobs.count-iron-golems", false)
                ),
                new HealthSettings(
                        config.getBoolean("health.enabled", true),
                        config.getBoolean("health.include-absorption", true),
                        doubleInRange(config, logger, "health.critical-threshold", 4.0D, 0.0D, MAX_REASONABLE_SCORE),
                        doubleInRange(config, logger, "health.critical-score", 25.0D, 0.0D, MAX_REASONABLE_SCORE),
                        doubleInRange(config, logger, "health.low-threshold", 8.0D, 0.0D, MAX_REASONABLE_SCORE),
                        doubleInRange(config, logger, "health.low-score", 15.0D, 0.0D, MAX_REASONABLE_SCORE),
                        doubleInRange(config, logger, "health.hurt-threshold", 12.0D, 0.0D, MAX_REASONABLE_SCORE),
                        doubleInRange(config, logger, "health.hurt-score", 7.0D, 0.0D, MAX_REASONABLE_SCORE)
                ),
                new RecentDamageSettings(
                        config.getBoolean("recent-damage.enabled", true),
                        secondsToMillis(config, logger, "recent-damage.duration-seconds", 10.0D, 0.0D),
                        doubleInRange(config, logger, "recent-damage.minimum-final-damage", 1.0D, 0.0D, MAX_REASONABLE_SCORE),
                        doubleInRange(config, logger, "recent-damage.multiplier", 2.0D, 0.0D, MAX_REASONABLE_SCORE),
                        doubleInRange(config, logger, "recent-damage.max-score", 25.0D, 0.0D, MAX_REASONABLE_SCORE)
                ),
                new DarknessSettings(
                        config.getBoolean("darkness.enabled", true),
                        intInRange(config, logger, "darkness.light-threshold", 3, 0, 15),
                        doubleInRange(config, logger, "darkness.max-score", 10.0D, 0.0D, MAX_REASONABLE_SCORE)
                ),
                new HungerSettings(
                        config.getBoolean("hunger.enabled", true),
                        intInRange(config, logger, "hunger.very-low-food-level", 6, 0, 20),
                        doubleInRange(config, logger, "hunger.very-low-score", 8.0D, 0.0D, MAX_REASONABLE_SCORE),
                        intInRange(config, logger, "hunger.low-food-level", 12, 0, 20),
                        doubleInRange(config, logger, "hunger.low-score", 3.0D, 0.0D, MAX_REASONABLE_SCORE)
                ),
                new EnvironmentSettings(
                        config.getBoolean("environment.enabled", true),
                        doubleInRange(config, logger, "environment.on-fire-score", 10.0D, 0.0D, MAX_REASONABLE_SCORE),
                        doubleInRange(config, logger, "environment.low-air-score", 15.0D, 0.0D, MAX_REASONABLE_SCORE),
                        intInRange(config, logger, "environment.low-air-threshold-ticks", 80, 0, 1200),
                        new NearbyLavaSettings(
                                config.getBoolean("environment.nearby-lava.enabled", false),
                                doubleInRange(config, logger, "environment.nearby-lava.radius", 3.0D, 0.0D, 16.0D),
                                doubleInRange(config, logger, "environment.nearby-lava.score", 8.0D, 0.0D, MAX_REASONABLE_SCORE)
                        )
                ),
                new PvpThreatSettings(
                        config.getBoolean("pvp-threat.enabled", false),
                        doubleInRange(config, logger, "pvp-threat.recent-player-damage-score", 20.0D, 0.0D, MAX_REASONABLE_SCORE),
                        secondsToMillis(config, logger, "pvp-threat.duration-seconds", 15.0D, 0.0D),
                        config.getBoolean("pvp-threat.reveal-player-names", false)
                ),
                new DisplaySettings(
                        config.getBoolean("display.default-enabled", true),
                        parseDisplayMode(config.getString("display.mode", "ACTIONBAR"), logger),
                        ticksInRange(config, logger, "display.actionbar-interval-ticks", 40L, 20L, 20L * 60L),
                        config.getBoolean("display.actionbar.only-on-change", true),
                        config.getBoolean("display.actionbar.show-safe", false),
                        new BossbarSettings(
                                config.getBoolean("display.bossbar.enabled", false),
                                nonBlank(config.getString("display.bossbar.title"), "{threat_text}")
                        ),
                        new ChatOnChangeSettings(
                                config.getBoolean("display.chat-on-change.enabled", false),
                                config.getBoolean("display.chat-on-change.only-when-rising", true)
                        ),
                        config.getBoolean("display.debug-shows-contributions", true),
                        intInRange(config, logger, "display.debug-max-contributions", 8, 1, 50)
                ),
                new AlertSettings(
                        config.getBoolean("alerts.enabled", true),
                        parseThreatLevel(config.getString("alerts.minimum-level", "HIGH"), ThreatLevel.HIGH, logger),
                        secondsToMillis(config, logger, "alerts.cooldown-seconds", 15.0D, 0.0D),
                        config.getBoolean("alerts.play-sound", false),
                        nonBlank(config.getString("alerts.sound"), "BLOCK_NOTE_BLOCK_PLING")
                ),
                new IntegrationSettings(
                        new TeamworkIntegrationSettings(
                                config.getBoolean("integrations.teamwork.enabled", true),
                                doubleInRange(config, logger, "integrations.teamwork.score-reduction-per-trusted-teammate", 3.0D, 0.0D, MAX_REASONABLE_SCORE),
                                doubleInRange(config, logger, "integrations.teamwork.max-score-reduction", 12.0D, 0.0D, MAX_REASONABLE_SCORE),
                                config.getBoolean("integrations.teamwork.show-contribution", true)
                        )
                ),
                new StorageSettings(
                        DatabaseStorageSettings.fromConfig(
                                config,
                                logger,
                                "storage",
                                "threatmeter.db",
                                "threatmeter_",
                                "minecraft_plugins"
                        ),
                        ticksInRange(config, logger, "storage.save-interval-ticks", 1200L, 20L, 20L * 60L * 60L)
                ),
                new MessageSettings(
                        nonBlank(config.getString("messages.prefix"), "&8[&cThreatMeter&8]&r "),
                        nonBlank(config.getString("messages.no-permission"), "&cYou do not have permission."),
                        nonBlank(config.getString("messages.player-only"), "&cOnly players can use this command."),
                        nonBlank(config.getString("messages.reload"), "&aThreat Meter config reloaded."),
                        nonBlank(config.getString("messages.toggle-on"), "&aThreat Meter display enabled."),
                        nonBlank(config.getString("messages.toggle-off"), "&7Threat Meter display disabled."),
                        nonBlank(config.getString("messages.status-header"), "&eThreat Meter status:"),
                        nonBlank(config.getString("messages.status-line"), "&7Threat: {level} &8(&f{score}&8/&f{max_score}&8)"),
                        nonBlank(config.getString("messages.debug-header"), "&eThreat Meter debug:"),
                        nonBlank(config.getString("messages.alert-rising"), "&cThreat level rising: {level}"),
                        threatMessages(config)
                )
        );
    }

    /**
     * Disabled world names are stored trimmed and lowercased, so the argument is lowercased with
     * Locale.ROOT to match; a null name throws.
     */
    public boolean disabledWorld(String worldName) {
        return worlds.disabledWorlds().contains(worldName.toLowerCase(Locale.ROOT));
    }

    /**
     * Worlds without an entry get a neutral 1.0; for example "World_Nether" becomes "world_nether"
     * and yields 1.2 when no multipliers section is configured.
     */
    public double worldMultiplier(String worldName) {
        return worlds.multipliers().getOrDefault(worldName.toLowerCase(Locale.ROOT), 1.0D);
    }

    /**
     * Each bound first falls back to its own default if it is outside plus or minus
     * MAX_REASONABLE_SCORE, so a min of 2,000,000 becomes 0.0 before the order check runs.
     */
    private static ScoreSettings parseScore(FileConfiguration config, Logger logger) {
        double min = doubleInRange(config, logger, "score.min", 0.0D, -MAX_REASONABLE_SCORE, MAX_REASONABLE_SCORE);
        double max = doubleInRange(config, logger, "score.max", 100.0D, -MAX_REASONABLE_SCORE, MAX_REASONABLE_SCORE);

        // An empty or inverted range would make level thresholds impossible, so both bounds reset
        // together; for example min 50 and max 50 become 0 to 100.
        if (max <= min) {
            logger.warning("Invalid score range: score.max (" + max + ") must be greater than score.min (" + min + "). Using 0.0-100.0.");
            min = 0.0D;
            max = 100.0D;
        }

        return new ScoreSettings(min, max);
    }

    /**
     * Each threshold is limited to the validated score range and falls back to its own
     * range-scaled default when outside it. After that the four must rise strictly, and any break
     * in the order resets all four together rather than just the offending one. With the range 0
     * to 100 and defaults 9, 24, 49 and 79, setting low-max to 5 leaves it below safe-max 9, so
     * all four revert.
     */
    private static LevelThresholds parseLevels(FileConfiguration config, Logger logger, ScoreSettings score) {
        LevelThresholds defaultLevels = defaultLevels(score);
        double safeMax = doubleInRange(config, logger, "levels.safe-max", defaultLevels.safeMax(), score.min(), score.max());
        double lowMax = doubleInRange(config, logger, "levels.low-max", defaultLevels.lowMax(), score.min(), score.max());
        double moderateMax = doubleInRange(config, logger, "levels.moderate-max", defaultLevels.moderateMax(), score.min(), score.max());
        double highMax = doubleInRange(config, logger, "levels.high-max", defaultLevels.highMax(), score.min(), score.max());

        if (!(safeMax < lowMax && lowMax < moderateMax && moderateMax < highMax)) {
            logger.warning("Invalid level threshold order. Using default thresholds for the configured score range.");
            safeMax = defaultLevels.safeMax();
            lowMax = defaultLevels.lowMax();
            moderateMax = defaultLevels.moderateMax();
            highMax = defaultLevels.highMax();
        }

        return new LevelThresholds(safeMax, lowMax, moderateMax, highMax);
    }

    /**
     * Scales fixed fractions of the range so defaults follow a custom range; for min -50 and max
     * 50 the thresholds come out as -41, -26, -1 and 29.
     */
    private static LevelThresholds defaultLevels(ScoreSettings score) {
        double range = score.max() - score.min();
        return new LevelThresholds(
                score.min() + (range * 0.09D),
                score.min() + (range * 0.24D),
                score.min() + (range * 0.49D),
                score.min() + (range * 0.79D)
        );
    }

    /**
     * The warning test repeats the trim, dash-to-underscore and uppercase normalization and
     * compares the result with the returned constant's name, so it fires for null input or when
     * the input did not resolve to that constant. An absent key reads as "ACTIONBAR" through the
     * getString default, so it logs nothing.
     */
    private static DisplayMode parseDisplayMode(String rawMode, Logger logger) {
        DisplayMode mode = DisplayMode.parse(rawMode, DisplayMode.ACTIONBAR);
        if (rawMode == null || !mode.name().equals(rawMode.trim().replace('-', '_').toUpperCase(Locale.ROOT))) {
            logger.warning("Invalid display.mode value '" + rawMode + "'. Using ACTIONBAR.");
        }
        return mode;
    }

    /**
     * Same check as parseDisplayMode, with the caller's fallback named in the warning.
     */
    private static ThreatLevel parseThreatLevel(String rawLevel, ThreatLevel fallback, Logger logger) {
        ThreatLevel level = ThreatLevel.parse(rawLevel, fallback);
        if (rawLevel == null || !level.name().equals(rawLevel.trim().replace('-', '_').toUpperCase(Locale.ROOT))) {
            logger.warning("Invalid threat level value '" + rawLevel + "'. Using " + fallback + ".");
        }
        return level;
    }

    /**
     * Starts from a copy of every built-in weight so mobs the section does not mention keep their
     * defaults. A configured key is read from its raw path but stored under its normalized form.
     * Its fallback is the built-in weight for that name, or 5.0 for a name with no built-in
     * weight, so "Cave-Spider" reads mobs.weights.Cave-Spider and is stored as cave_spider with
     * fallback 8.0. Two raw keys that normalize alike write the same entry, and one overwrites the
     * other.
     */
    private static Map<String, Double> parseWeights(FileConfiguration config, Logger logger) {
        Map<String, Double> defaults = defaultWeights();
        Map<String, Double> weights = new HashMap<>(defaults);
        ConfigurationSection section = config.getConfigurationSection("mobs.weights");

        if (section != null) {
            for (String key : section.getKeys(false)) {
                weights.put(normalizeKey(key), doubleInRange(config, logger, "mobs.weights." + key, defaults.getOrDefault(normalizeKey(key), 5.0D), 0.0D, MAX_REASONABLE_SCORE));
            }
        }

        return Collections.unmodifiableMap(weights);
    }

    /**
     * Keys are the lowercased names of the five levels levelFor can return, which is the form
     * MessageSettings.threatText uses for lookup.
     */
    private static Map<String, String> threatMessages(FileConfiguration config) {
        Map<String, String> messages = new HashMap<>();
        messages.put("safe", nonBlank(config.getString("messages.threat.safe"), "&aThreat: SAFE"));
        messages.put("low", nonBlank(config.getString("messages.threat.low"), "&2Threat: LOW"));
        messages.put("moderate", nonBlank(config.getString("messages.threat.moderate"), "&eThreat: MODERATE"));
        messages.put("high", nonBlank(config.getString("messages.threat.high"), "&6Threat: HIGH"));
        messages.put("extreme", nonBlank(config.getString("messages.threat.extreme"), "&cThreat: EXTREME"));
        return Collections.unmodifiableMap(messages);
    }

    /**
     * Built-in weight per normalized mob name; "default_hostile" is the value MobSettings.weight
     * falls back to for unlisted types. Returned mutable because parseWeights copies it before
     * applying overrides.
     */
    private static Map<String, Double> defaultWeights() {
        Map<String, Double> weights = new HashMap<>();
        weights.put("default_hostile", 5.0D);
        weights.put("zombie", 5.0D);
        weights.put("drowned", 6.0D);
        weights.put("husk", 6.0D);
        weights.put("skeleton", 7.0D);
        weights.put("stray", 8.0D);
        weights.put("spider", 5.0D);
        weights.put("cave_spider", 8.0D);
        weights.put("creeper", 15.0D);
        weights.put("witch", 12.0D);
        weights.put("pillager", 10.0D);
        weights.put("vindicator", 12.0D);
        weights.put("evoker", 18.0D);
        weights.put("ravager", 25.0D);
        weights.put("blaze", 12.0D);
        weights.put("ghast", 15.0D);
        weights.put("guardian", 10.0D);
        weights.put("elder_guardian", 35.0D);
        weights.put("phantom", 8.0D);
        weights.put("slime", 5.0D);
        weights.put("magma_cube", 7.0D);
        weights.put("shulker", 12.0D);
        weights.put("warden", 100.0D);
        weights.put("wither", 100.0D);
        weights.put("ender_dragon", 100.0D);
        weights.put("piglin_brute", 18.0D);
        weights.put("hoglin", 12.0D);
        weights.put("zoglin", 14.0D);
        weights.put("vex", 10.0D);
        weights.put("silverfish", 5.0D);
        weights.put("endermite", 5.0D);
        return weights;
    }

    /**
     * Blank entries are dropped and the rest are trimmed and lowercased, so "World " and "world"
     * collapse into one entry; the collector tolerates such duplicates.
     */
    private static Set<String> stringSet(FileConfiguration config, String path) {
        return config.getStringList(path).stream()
                .filter(value -> !value.isBlank())
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * A TreeMap keeps entries sorted by key. A configured section replaces the three built-in
     * entries entirely rather than merging with them, and an invalid entry becomes 1.0 rather than
     * being dropped.
     */
    private static Map<String, Double> doubleMap(FileConfiguration config, Logger logger, String path, double minimum, double maximum) {
        Map<String, Double> map = new TreeMap<>();
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            // No section configured: fall back to the standard world multipliers.
            map.put("world", 1.0D);
            map.put("world_nether", 1.2D);
            map.put("world_the_end", 1.3D);
            return Collections.unmodifiableMap(map);
        }

        for (String key : section.getKeys(false)) {
            // Keys are lowercased to match worldMultiplier's lookup, while the value is read from
            // the path with the key's original case.
            map.put(key.toLowerCase(Locale.ROOT), doubleInRange(config, logger, path + "." + key, 1.0D, minimum, maximum));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Shared by parseWeights and MobSettings.weight so config keys and lookup keys meet; "
     * Cave-Spider" becomes "cave_spider".
     */
    private static String normalizeKey(String value) {
        return value.trim().replace('-', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * Accepts finite values from the minimum up to one day (86,400 seconds) and rounds to whole
     * milliseconds, so 2.5 gives 2500 and 0.0004 gives 0. The fallback is converted the same way,
     * so it is expected to lie within the accepted range.
     */
    private static long secondsToMillis(FileConfiguration config, Logger logger, String path, double fallbackSeconds, double minimumSeconds) {
        double seconds = config.getDouble(path, fallbackSeconds);
        if (!Double.isFinite(seconds) || seconds < minimumSeconds || seconds > 24.0D * 60.0D * 60.0D) {
            logger.warning("Invalid seconds value for " + path + ": " + seconds + ". Using " + fallbackSeconds + ".");
            return Math.round(fallbackSeconds * 1000.0D);
        }
        return Math.round(seconds * 1000.0D);
    }

    /**
     * Bounds are inclusive; for example scan.interval-ticks set to 10 is below the minimum of 20
     * and becomes 40. Longs have no NaN or infinity, so no finiteness check is needed.
     */
    private static long ticksInRange(FileConfiguration config, Logger logger, String path, long fallback, long minimum, long maximum) {
        long value = config.getLong(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid tick value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Inclusive bounds, like ticksInRange; darkness.light-threshold set to 16 exceeds 15 and
     * becomes 3.
     */
    private static int intInRange(FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
        int value = config.getInt(path, fallback);
        if (value < minimum || value > maximum) {
            logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Double.isFinite rejects NaN and the infinities. NaN in particular fails every comparison, so
     * the range test alone would accept it. The fallback is returned as given and is not checked
     * against the bounds.
     */
    private static double doubleInRange(FileConfiguration config, Logger logger, String path, double fallback, double minimum, double maximum) {
        double value = config.getDouble(path, fallback);
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Whitespace-only text counts as missing; a non-blank value is returned untrimmed, so leading
     * spaces in a message survive.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * fromConfig limits the interval to 20 to 1200 ticks, both radii to 1 to 256, and the hostile
     * cap to 0 to 200.
     */
    public record ScanSettings(
            long intervalTicks,
            double mobRadius,
            double verticalRadius,
            int maxHostilesCounted,
            boolean skipCreative,
            boolean skipSpectator,
            boolean skipDead
    ) {
    }

    /**
     * As built by parseScore, max is always strictly greater than min.
     */
    public record ScoreSettings(double min, double max) {
    }

    /**
     * As built by parseLevels, the four maxima rise strictly and lie within the score range.
     */
    public record LevelThresholds(double safeMax, double lowMax, double moderateMax, double highMax) {
        /**
         * Upper bounds are inclusive and checked from lowest to highest, so with the defaults 24.0
         * is LOW and 24.01 is MODERATE. A score below the range is SAFE and anything above highMax
         * is EXTREME.
         */
        public ThreatLevel levelFor(double score) {
            if (score <= safeMax) {
                return ThreatLevel.SAFE;
            }
            if (score <= lowMax) {
                return ThreatLevel.LOW;
            }
            if (score <= moderateMax) {
                return ThreatLevel.MODERATE;
            }
            if (score <= highMax) {
                return ThreatLevel.HIGH;
            }
            return ThreatLevel.EXTREME;
        }
    }

    /**
     * Disabled names and multiplier keys are lowercase, matching the lookups in disabledWorld and
     * worldMultiplier.
     */
    public record WorldSettings(
            Set<String> disabledWorlds,
            boolean showSafeInDisabledWorlds,
            Map<String, Double> multipliers
    ) {
    }

    public record MobSettings(
            boolean enabled,
            boolean requireLineOfSight,
            DistanceMultipliers distanceMultipliers,
            Map<String, Double> weights
    ) {
        /**
         * The key is normalized before lookup, and an unknown type falls back to the
         * default_hostile weight, or to 5.0 if that entry is absent; "PIGLIN_BRUTE" gives 18.0.
         * Maps built by parseWeights always contain default_hostile.
         */
        public double weight(String key) {
            return weights.getOrDefault(normalizeKey(key), weights.getOrDefault("default_hostile", 5.0D));
        }
    }

    /**
     * The three radii are range-checked one by one in fromConfig, and nothing here compares them
     * with each other.
     */
    public record DistanceMultipliers(
            double veryCloseRadius,
            double veryCloseMultiplier,
            double closeRadius,
            double closeMultiplier,
            double mediumRadius,
            double mediumMultiplier,
            double farMultiplier
    ) {
        /**
         * Bands are tested from nearest to farthest and the first inclusive match wins; with the
         * defaults, distances 3, 6, 12 and 20 give 1.5, 1.2, 1.0 and 0.5.
         */
        public double multiplier(double distance) {
            if (distance <= veryCloseRadius) {
                return veryCloseMultiplier;
            }
            if (distance <= closeRadius) {
                return closeMultiplier;
            }
            if (distance <= mediumRadius) {
                return mediumMultiplier;
            }
            return farMultiplier;
        }
    }

    /**
     * Every flag defaults to false in fromConfig, so neutral mobs are not counted unless the
     * config turns them on.
     */
    public record NeutralMobSettings(
            boolean countEndermen,
            boolean countZombifiedPiglins,
            boolean countPiglins,
            boolean countBees,
            boolean countWolves,
            boolean countIronGolems
    ) {
    }

    public record HealthSettings(
            boolean enabled,
            boolean includeAbsorption,
            double criticalThreshold,
            double criticalScore,
            double lowThreshold,
            double lowScore,
            double hurtThreshold,
            double hurtScore
    ) {
    }

    /**
     * durationMillis comes from secondsToMillis, so it lies between 0 and 86,400,000.
     */
    public record RecentDamageSettings(
            boolean enabled,
            long durationMillis,
            double minimumFinalDamage,
            double multiplier,
            double maxScore
    ) {
    }

    /**
     * lightThreshold is limited to 0 to 15, the span of Minecraft light levels.
     */
    public record DarknessSettings(boolean enabled, int lightThreshold, double maxScore) {
    }

    /**
     * Both food levels are limited to 0 to 20, the span of the player food bar.
     */
    public record HungerSettings(
            boolean enabled,
            int veryLowFoodLevel,
            double veryLowScore,
            int lowFoodLevel,
            double lowScore
    ) {
    }

    /**
     * lowAirThresholdTicks is limited to 0 to 1200.
     */
    public record EnvironmentSettings(
            boolean enabled,
            double onFireScore,
            double lowAirScore,
            int lowAirThresholdTicks,
            NearbyLavaSettings nearbyLava
    ) {
    }

    /**
     * The radius is limited to 0 to 16 blocks, and the whole check defaults to disabled.
     */
    public record NearbyLavaSettings(boolean enabled, double radius, double score) {
    }

    /**
     * durationMillis comes from seconds through secondsToMillis; the section defaults to disabled.
     */
    public record PvpThreatSettings(
            boolean enabled,
            double recentPlayerDamageScore,
            long durationMillis,
            boolean revealPlayerNames
    ) {
    }

    /**
     * The action bar interval is limited to 20 to 1200 ticks and the contribution cap to 1 to 50.
     */
    public record DisplaySettings(
            boolean defaultEnabled,
            DisplayMode mode,
            long actionbarIntervalTicks,
            boolean actionbarOnlyOnChange,
            boolean actionbarShowSafe,
            BossbarSettings bossbar,
            ChatOnChangeSettings chatOnChange,
            boolean debugShowsContributions,
            int debugMaxContributions
    ) {
    }

    /**
     * The title falls back to the "{threat_text}" placeholder when it is blank or missing.
     */
    public record BossbarSettings(boolean enabled, String title) {
    }

    public record ChatOnChangeSettings(boolean enabled, boolean onlyWhenRising) {
    }

    /**
     * cooldownMillis is converted from seconds. The sound name is kept as written apart from the
     * blank fallback, and nothing here checks that it names a real sound.
     */
    public record AlertSettings(
            boolean enabled,
            ThreatLevel minimumLevel,
            long cooldownMillis,
            boolean playSound,
            String sound
    ) {
    }

    public record IntegrationSettings(TeamworkIntegrationSettings teamwork) {
    }

    /**
     * The save interval is limited to 20 ticks up to one hour (72,000 ticks); database settings
     * come from the shared storage section.
     */
    public record StorageSettings(DatabaseStorageSettings database, long saveIntervalTicks) {
    }

    /**
     * Both the per-teammate reduction and the total reduction cap range from 0 to
     * MAX_REASONABLE_SCORE.
     */
    public record TeamworkIntegrationSettings(
            boolean enabled,
            double scoreReductionPerTrustedTeammate,
            double maxScoreReduction,
            boolean showContribution
    ) {
    }

    /**
     * Each message falls back to built-in text when blank, and threat holds the five per-level
     * texts built by threatMessages.
     */
    public record MessageSettings(
            String prefix,
            String noPermission,
            String playerOnly,
            String reload,
            String toggleOn,
            String toggleOff,
            String statusHeader,
            String statusLine,
            String debugHeader,
            String alertRising,
            Map<String, String> threat
    ) {
        /**
         * Looks up by the lowercased level name and returns null for a level that has no entry in
         * the map.
         */
        public String threatText(ThreatLevel level) {
            return threat.get(level.name().toLowerCase(Locale.ROOT));
        }
    }
}
