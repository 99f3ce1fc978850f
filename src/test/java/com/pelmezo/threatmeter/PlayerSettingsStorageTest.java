/*
 * Checks that per-player display settings survive a restart with each storage type, and that
 * storage failures show up in status rather than passing unseen. Settings reach storage through
 * the toggle and save commands, and the storage status command reports where the data lives. A
 * corrupt YAML file or an unreachable database leaves the plugin unhealthy, with saves refused.
 * Database details come from environment variables with local defaults, so the MYSQL cases need a
 * reachable server.
 */
package com.pelmezo.threatmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

class PlayerSettingsStorageTest {
    private static final Map<String, String> ENV = System.getenv();
    /**
     * Also checked never to appear in the storage status line.
     */
    private static final String PASSWORD = ENV.getOrDefault("THREATMETER_MYSQL_PASSWORD", "threatmeter-test");

    /**
     * Storage settings of the type; MYSQL points at the MariaDB that .ci/run sets up on this machine.
     */
    private static Object[] storage(String type, int mysqlPort) {
        // Flat path and value pairs, in the form that ServerFixture.start and writeConfig take.
        return new Object[] {"storage.type", type,
                "storage.mysql.host", ENV.getOrDefault("THREATMETER_MYSQL_HOST", "localhost"),
                "storage.mysql.port", mysqlPort,
                "storage.mysql.database", ENV.getOrDefault("THREATMETER_MYSQL_DATABASE", "threatmeter_test"),
                "storage.mysql.username", ENV.getOrDefault("THREATMETER_MYSQL_USER", "threatmeter"),
                "storage.mysql.password", PASSWORD};
    }

    private static int mysqlPort() {
        // Defaults to 3306 when the variable is unset; a value that is not a number fails parsing
        // and so fails the test.
        return Integer.parseInt(ENV.getOrDefault("THREATMETER_MYSQL_PORT", "3306"));
    }

    private static List<String> storageStatus(ServerFixture fixture) {
        fixture.server.dispatch(fixture.server.console(), "threatmeter storage");
        List<String> messages = fixture.server.console().messages();
        // Keeps only the lines from the latest version header onward, so older console output is
        // ignored. The storage line then sits at index 3 and a storage issue at index 4. If the
        // header is missing, lastIndexOf gives -1 and subList throws.
        return messages.subList(messages.lastIndexOf("ThreatMeter 1.0.0"), messages.size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"YAML", "SQLITE", "MYSQL"})
    void aToggledDisplayStaysOffAfterARestart(String type, @TempDir Path root) throws Exception {
        // Started outside try-with-resources because the variable is reassigned by restart, which
        // stops the old server itself.
        ServerFixture fixture = ServerFixture.start(root, storage(type, mysqlPort()));
        // A fresh name each run, since the MariaDB table outlives the test.
        StandinPlayer player = fixture.join("P" + UUID.randomUUID().toString().substring(0, 8));
        // The toggle turns the display off, and the console save writes it out before the restart.
        fixture.server.dispatch(player, "/threatmeter toggle");
        fixture.server.dispatch(fixture.server.console(), "threatmeter save");

        fixture = fixture.restart();
        try (ServerFixture restarted = fixture) {
            assertFalse(restarted.plugin.service().stateFor(player.getUniqueId()).displayEnabled());
            String storageLine = storageStatus(restarted).get(3);
            assertTrue(storageLine.startsWith("Storage: " + type + ":"), storageLine);
            // Only the database-backed types end the line with the table name; YAML shows its file
            // path instead.
            assertEquals(!type.equals("YAML"), storageLine.endsWith("(table threatmeter_player_settings)"), storageLine);
            assertFalse(storageLine.contains(PASSWORD));
        }
    }

    @Test
    void aCorruptPlayersFileIsCopiedAsideAndDefaultsAreUsed(@TempDir Path root) throws Exception {
        Path dataFolder = Files.createDirectories(root.resolve("plugins/ThreatMeter"));
        // The unclosed list makes players.yml unparsable as YAML.
        Files.writeString(dataFolder.resolve("players.yml"), "players: [unclosed");
        try (ServerFixture fixture = ServerFixture.start(root)) {
            try (var files = Files.list(dataFolder)) {
                // Exactly one copy of the bad file is kept under a numbered corrupt name.
                assertEquals(1, files.filter(file -> file.getFileName().toString().matches("players-corrupt-\\d+\\.yml")).count());
            }
            assertFalse(fixture.plugin.storageHealthy());
            // Nothing was loaded, so no players are tracked and the status line reports the
            // backup.
            assertEquals(0, fixture.plugin.trackedPlayerCount());
            assertEquals("Storage issue: YAML data could not be loaded; corrupt data was backed up.", storageStatus(fixture).get(4));
        }
    }

    @Test
    void anUnreachableDatabaseBlocksSavesUntilALaterLoadSucceeds(@TempDir Path root) throws Exception {
        // Port 1 makes the database unreachable, so loading fails at start.
        try (ServerFixture fixture = ServerFixture.start(root, storage("MYSQL", 1))) {
            fixture.join("Steve");
            assertFalse(fixture.plugin.storageHealthy());
            // While storage is unhealthy, save reports failure.
            assertFalse(fixture.plugin.service().save());

            ServerFixture.writeConfig(root, storage("MYSQL", mysqlPort()));
            // Reload rereads config.yml, so pointing it at the real port lets the next load
            // succeed, and saves work again.
            fixture.server.dispatch(fixture.server.console(), "threatmeter reload");

            assertTrue(fixture.plugin.storageHealthy());
            assertTrue(fixture.plugin.service().save());
        }
    }

    @Test
    void anUnknownStorageTypeWarnsAndUsesYaml(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root, "storage.type", "POSTGRES")) {
            // An unknown type logs one warning naming the bad value and its path, then falls back
            // to YAML.
            assertTrue(fixture.log().contains("[WARNING] [ThreatMeter] Invalid storage type 'POSTGRES' at storage.type. Using YAML."));
            assertTrue(fixture.plugin.storageDescription().startsWith("YAML:"));
        }
    }
}
