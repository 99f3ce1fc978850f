/* Stand-in for the maker's common storage library (not published): a working replacement written from its callers. */
package dev.thunder.minecraftplugins.common.storage;

import java.io.File;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Where a plugin keeps its data: YAML files, an SQLite file in the data folder, or a MySQL/MariaDB
 * database.
 */
public record DatabaseStorageSettings(
        StorageType type,
        String sqliteFile,
        String tablePrefix,
        String host,
        int port,
        String database,
        String username,
        String password
) {
    public static DatabaseStorageSettings yaml() {
        return new DatabaseStorageSettings(StorageType.YAML, "", "", "", 0, "", "", "");
    }

    /**
     * Reads type, sqlite-file, table-prefix and mysql.* under the path. An unknown type warns and
     * gives YAML.
     */
    public static DatabaseStorageSettings fromConfig(
            ConfigurationSection config,
            Logger logger,
            String path,
            String defaultSqliteFile,
            String defaultTablePrefix,
            String defaultDatabase
    ) {
        String rawType = config.getString(path + ".type", "YAML");
        StorageType type;
        try {
            type = StorageType.valueOf(rawType.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning("Invalid storage type '" + rawType + "' at " + path + ".type. Using YAML.");
            type = StorageType.YAML;
        }
        return new DatabaseStorageSettings(
                type,
                config.getString(path + ".sqlite-file", defaultSqliteFile),
                config.getString(path + ".table-prefix", defaultTablePrefix),
                config.getString(path + ".mysql.host", "localhost"),
                config.getInt(path + ".mysql.port", 3306),
                config.getString(path + ".mysql.database", defaultDatabase),
                config.getString(path + ".mysql.username", "root"),
                config.getString(path + ".mysql.password", "")
        );
    }

    /**
     * The type and where the data lives; never the password.
     */
    public String description(File dataFolder) {
        return switch (type) {
            case YAML -> "YAML:" + dataFolder.getAbsolutePath();
            case SQLITE -> "SQLITE:" + sqlitePath(dataFolder).getAbsolutePath();
            case MYSQL -> "MYSQL:" + host + ":" + port + "/" + database;
        };
    }

    public String tableName(String name) {
        return tablePrefix + name;
    }

    File sqlitePath(File dataFolder) {
        return new File(dataFolder, sqliteFile);
    }

    public enum StorageType {
        YAML(false),
        SQLITE(true),
        MYSQL(true);

        private final boolean database;

        StorageType(boolean database) {
            this.database = database;
        }

        public boolean database() {
            return database;
        }
    }
}
