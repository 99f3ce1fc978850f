/*
 * Stores each player's display-enabled flag, either in players.yml or in a SQL key-value table.
 * The storage type is fixed at construction, and load and save dispatch on it. Health is tracked
 * by two fields. storageUnavailable is set only by a failed database load and blocks database
 * saves until a later load succeeds. lastFailureMessage holds the latest failure and is cleared by
 * successful loads and health-tracked saves. YAML writes go through a temp file that is then moved
 * into place.
 */
package com.pelmezo.threatmeter;

import dev.thunder.minecraftplugins.common.storage.DatabaseStorageSettings;
import dev.thunder.minecraftplugins.common.storage.SqlKeyValueStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PlayerSettingsStorage {
    private final File playersFile;
    private final File dataFolder;
    private final DatabaseStorageSettings storageSettings;
    private final Logger logger;
    /**
     * While true, saveDatabase returns false without writing; only clearStorageFailure resets it.
     */
    private boolean storageUnavailable;
    /**
     * Null while healthy; recordStorageFailure changes only this field, not storageUnavailable.
     */
    private String lastFailureMessage;

    public PlayerSettingsStorage(File dataFolder, Logger logger) {
        this(dataFolder, DatabaseStorageSettings.yaml(), logger);
    }

    public PlayerSettingsStorage(File dataFolder, DatabaseStorageSettings storageSettings, Logger logger) {
        this.dataFolder = dataFolder;
        this.playersFile = new File(dataFolder, "players.yml");
        this.storageSettings = storageSettings;
        this.logger = logger;
    }

    /**
     * Failures produce an empty map instead of an exception, and entries with invalid UUIDs are
     * skipped.
     */
    public Map<UUID, Boolean> load() {
        return storageSettings.type().database() ? loadDatabase() : loadYaml();
    }

    /**
     * Only each state's displayEnabled value is persisted; false means nothing was written.
     */
    public boolean save(Map<UUID, PlayerThreatState> states) {
        return storageSettings.type().database() ? saveDatabase(states) : saveYaml(states);
    }

    /**
     * Backups are always YAML, whatever the active type, and use updateHealth false, so a failed
     * backup leaves healthy() unchanged.
     */
    public Optional<File> backup(Map<UUID, PlayerThreatState> states) {
        File backupFolder = new File(dataFolder, "backups");
        if (!backupFolder.isDirectory() && !backupFolder.mkdirs()) {
            logger.warning("Could not create ThreatMeter backup folder: " + backupFolder);
            return Optional.empty();
        }
        File backupFile = new File(backupFolder, "players-" + System.currentTimeMillis() + ".yml");
        YamlConfiguration yaml = statesYaml(states);
        if (saveYamlFile(yaml, backupFile, "backup", false)) {
            return Optional.of(backupFile);
        }
        return Optional.empty();
    }

    public String description() {
        if (storageSettings.type().database()) {
            return storageSettings.description(dataFolder) + " (table " + storageSettings.tableName("player_settings") + ")";
        }
        return "YAML:" + playersFile.getAbsolutePath();
    }

    /**
     * False while database saves are blocked or while any failure message is recorded.
     */
    public boolean healthy() {
        return !storageUnavailable && lastFailureMessage == null;
    }

    /**
     * True after a failed database load, while saves are refused.
     */
    public boolean savesBlocked() {
        return storageUnavailable;
    }

    public Optional<String> lastFailureMessage() {
        return Optional.ofNullable(lastFailureMessage);
    }

    private Map<UUID, Boolean> loadYaml() {
        Map<UUID, Boolean> settings = new HashMap<>();
        // A missing file is a normal first start: it returns empty settings and a cleared failure
        // state.
        if (!playersFile.isFile()) {
            clearStorageFailure();
            return settings;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(playersFile);
        } catch (IOException | InvalidConfigurationException exception) {
            // The corrupt file is copied first because YAML saves are not blocked afterwards, and
            // the next save would replace players.yml.
            backupCorruptedData();
            recordStorageFailure("YAML data could not be loaded; corrupt data was backed up.");
            logger.log(Level.WARNING, "Could not load ThreatMeter players.yml. A backup was created and defaults will be used.", exception);
            return settings;
        }

        ConfigurationSection section = yaml.getConfigurationSection("players");
        if (section == null) {
            clearStorageFailure();
            return settings;
        }

        for (String key : section.getKeys(false)) {
            try {
                // Each child key must parse as a UUID. A missing display-enabled value defaults to
                // true, and bad keys are only logged, not recorded as failures.
                settings.put(UUID.fromString(key), section.getBoolean(key + ".display-enabled", true));
            } catch (IllegalArgumentException exception) {
                logger.warning("Ignoring invalid ThreatMeter player UUID in players.yml: " + key);
            }
        }
        clearStorageFailure();
        return settings;
    }

    private boolean saveYaml(Map<UUID, PlayerThreatState> states) {
        File parent = playersFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Could not create ThreatMeter data folder: " + parent);
            recordStorageFailure("YAML data folder could not be created.");
            return false;
        }

        return saveYamlFile(statesYaml(states), playersFile, "players.yml", true);
    }

    /**
     * Writes yaml to targetFile through a sibling .tmp file. updateHealth decides whether the
     * outcome sets or clears the health state, and label only shapes the messages.
     */
    private boolean saveYamlFile(YamlConfiguration yaml, File targetFile, String label, boolean updateHealth) {
        File parent = targetFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            logger.warning("Could not create ThreatMeter " + label + " folder: " + parent);
            if (updateHealth) {
                recordStorageFailure("YAML " + label + " folder could not be created.");
            }
            return false;
        }

        // Keeping the temp file in the target's own folder, e.g. players.yml.tmp, keeps the move
        // on one file system.
        File tempFile = new File(parent, targetFile.getName() + ".tmp");
        try {
            yaml.save(tempFile);
            try {
                // An atomic replace leaves the target either fully old or fully new, never
                // half-written.
                Files.move(
                        tempFile.toPath(),
                        targetFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException exception) {
                // Plain replacing move where atomic moves are unsupported; an IOException here
                // still reaches the outer handler.
                Files.move(
                        tempFile.toPath(),
                        targetFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }
            if (updateHealth) {
                clearStorageFailure();
            }
            return true;
        } catch (IOException exception) {
            if (updateHealth) {
                recordStorageFailure("YAML " + label + " could not be saved.");
            }
            logger.log(Level.WARNING, "Could not save ThreatMeter " + label + ".", exception);
            return false;
        } finally {
            // After a successful move no temp file remains, so this removes only leftovers from a
            // failed write or move.
            if (tempFile.isFile()) {
                try {
                    Files.delete(tempFile.toPath());
                } catch (IOException exception) {
                    logger.log(Level.FINE, "Could not delete temporary ThreatMeter players.yml.", exception);
                }
            }
        }
    }

    private Map<UUID, Boolean> loadDatabase() {
        Map<UUID, Boolean> settings = new HashMap<>();
        try {
            for (Map.Entry<String, String> entry : sqlStore().loadAll().entrySet()) {
                try {
                    // Boolean.parseBoolean turns any value other than "true" (in any letter case)
                    // into false.
                    settings.put(UUID.fromString(entry.getKey()), Boolean.parseBoolean(entry.getValue()));
                } catch (IllegalArgumentException exception) {
                    logger.warning("Ignoring invalid ThreatMeter database player UUID: " + entry.getKey());
                }
            }
            clearStorageFailure();
        } catch (SQLException exception) {
            // Blocks later database saves, so states built from this empty result are not written
            // back.
            storageUnavailable = true;
            recordStorageFailure("Database load failed; saves are disabled until reload.");
            logger.log(Level.SEVERE, "Could not load ThreatMeter database storage. Saves are disabled until reload.", exception);
        }
        return settings;
    }

    private boolean saveDatabase(Map<UUID, PlayerThreatState> states) {
        // Records nothing new; the message from the failed load stays.
        if (storageUnavailable) {
            logger.warning("Skipping ThreatMeter database save because storage failed during load.");
            return false;
        }

        // UUID strings map to "true"/"false", the same text loadDatabase parses back.
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<UUID, PlayerThreatState> entry : states.entrySet()) {
            values.put(entry.getKey().toString(), Boolean.toString(entry.getValue().displayEnabled()));
        }

        try {
            sqlStore().saveAll(values);
            clearStorageFailure();
            return true;
        } catch (SQLException exception) {
            recordStorageFailure("Database save failed; changes will be retried.");
            logger.log(Level.SEVERE, "Could not save ThreatMeter database storage.", exception);
            return false;
        }
    }

    /**
     * Layout is data-version 1 plus players.<uuid>.display-enabled for each entry, matching what
     * loadYaml reads.
     */
    private YamlConfiguration statesYaml(Map<UUID, PlayerThreatState> states) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", 1);
        for (Map.Entry<UUID, PlayerThreatState> entry : states.entrySet()) {
            yaml.set("players." + entry.getKey() + ".display-enabled", entry.getValue().displayEnabled());
        }
        return yaml;
    }

    /**
     * Copies the unreadable file beside it as players-corrupt-<millis>.yml; a failed copy is only
     * logged.
     */
    private void backupCorruptedData() {
        if (!playersFile.isFile()) {
            return;
        }
        File backupFile = new File(playersFile.getParentFile(), "players-corrupt-" + System.currentTimeMillis() + ".yml");
        try {
            Files.copy(playersFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not back up corrupted ThreatMeter players.yml.", exception);
        }
    }

    private void clearStorageFailure() {
        storageUnavailable = false;
        lastFailureMessage = null;
    }

    private void recordStorageFailure(String message) {
        lastFailureMessage = message;
    }

    /**
     * A new store object is created on every call, for the same player_settings name that
     * description passes to tableName.
     */
    private SqlKeyValueStore sqlStore() {
        return new SqlKeyValueStore(storageSettings, dataFolder, logger, "player_settings");
    }
}
