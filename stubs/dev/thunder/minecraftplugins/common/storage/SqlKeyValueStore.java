/* Stand-in for the maker's common storage library (not published): a working replacement written from its callers. */
package dev.thunder.minecraftplugins.common.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * One table of string keys and values, in SQLite (through sqlite-jdbc) or MySQL/MariaDB (through
 * the MariaDB driver). Each call opens and closes its own connection.
 */
public final class SqlKeyValueStore {
    private final DatabaseStorageSettings settings;
    private final File dataFolder;
    private final Logger logger;
    private final String table;

    public SqlKeyValueStore(DatabaseStorageSettings settings, File dataFolder, Logger logger, String name) {
        this.settings = settings;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.table = settings.tableName(name);
    }

    /**
     * Creates the table when it is missing and returns every key and value.
     */
    public Map<String, String> loadAll() throws SQLException {
        Map<String, String> values = new LinkedHashMap<>();
        try (Connection connection = connect();
             Statement statement = connection.createStatement()) {
            createTable(statement);
            try (ResultSet rows = statement.executeQuery("SELECT storage_key, storage_value FROM " + table)) {
                while (rows.next()) {
                    values.put(rows.getString(1), rows.getString(2));
                }
            }
        }
        return values;
    }

    /**
     * Inserts or updates every entry by key in one transaction; on a failure none is written. The
     * table is created by loadAll, which PlayerSettingsStorage always runs before a save.
     */
    public void saveAll(Map<String, String> values) throws SQLException {
        String upsert = settings.type() == DatabaseStorageSettings.StorageType.MYSQL
                ? "INSERT INTO " + table + " (storage_key, storage_value) VALUES (?, ?) ON DUPLICATE KEY UPDATE storage_value = VALUES(storage_value)"
                : "INSERT INTO " + table + " (storage_key, storage_value) VALUES (?, ?) ON CONFLICT(storage_key) DO UPDATE SET storage_value = excluded.storage_value";
        try (Connection connection = connect()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(upsert)) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    statement.setString(1, entry.getKey());
                    statement.setString(2, entry.getValue());
                    statement.addBatch();
                }
                statement.executeBatch();
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            }
        }
    }

    private void createTable(Statement statement) throws SQLException {
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table
                + " (storage_key VARCHAR(191) NOT NULL PRIMARY KEY, storage_value TEXT NOT NULL)");
    }

    private Connection connect() throws SQLException {
        logger.fine("Opening " + settings.description(dataFolder));
        if (settings.type() == DatabaseStorageSettings.StorageType.MYSQL) {
            return DriverManager.getConnection(
                    "jdbc:mariadb://" + settings.host() + ":" + settings.port() + "/" + settings.database(),
                    settings.username(),
                    settings.password()
            );
        }
        File file = settings.sqlitePath(dataFolder);
        file.getParentFile().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }
}
