/*
 * Drives the threatmeter command through the server's dispatcher, as a player or as the console,
 * and compares the exact lines each call returns. The run helpers note the sender's message count
 * before dispatch and copy only the lines after it, so earlier output never leaks into a result.
 * The tests cover status, toggle with autosave, debug, storage, save, backup, reload with a
 * failing save, help, permissions, tab completion, and the API service that other plugins read
 * until disable.
 */
package com.pelmezo.threatmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinConsole;
import standin.StandinPlayer;

class ThreatCommandTest {
    /**
     * Status of a player with nothing scored; only the first two lines carry the prefix.
     */
    private static final List<String> SAFE_STATUS = List.of("[ThreatMeter] Threat Meter status:",
            "[ThreatMeter] Threat: SAFE (0.0/100)", "Nearby hostiles: 0", "Recent damage: No", "Low health: No", "Dark area: No");

    /**
     * What the command line sends back to the sender.
     */
    private static List<String> run(ServerFixture fixture, StandinPlayer player, String line) {
        // The count is taken first; subList is a live view, so copyOf fixes the result before any
        // later message arrives.
        int before = player.messages().size();
        fixture.server.dispatch(player, line);
        return List.copyOf(player.messages().subList(before, player.messages().size()));
    }

    private static List<String> run(ServerFixture fixture, String line) {
        StandinConsole console = fixture.server.console();
        int before = console.messages().size();
        fixture.server.dispatch(console, line);
        return List.copyOf(console.messages().subList(before, console.messages().size()));
    }

    @Test
    void statusForThePlayerAnAdminTheConsoleAndIneligiblePlayers(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root)) {
            StandinPlayer steve = fixture.join("Steve");
            StandinPlayer admin = fixture.join("Ada");
            admin.setOp(true);

            // A player may see his own status, but another player's name needs a permission that
            // ops have.
            assertEquals(SAFE_STATUS, run(fixture, steve, "/threatmeter"));
            assertEquals(List.of("[ThreatMeter] You do not have permission."), run(fixture, steve, "/threatmeter status Ada"));
            assertEquals(SAFE_STATUS, run(fixture, admin, "/threatmeter status Steve"));
            assertEquals(List.of("Unknown player."), run(fixture, admin, "/threatmeter status Nobody"));
            // From the console, status begins with the version line rather than a threat.
            assertEquals("ThreatMeter 1.0.0", run(fixture, "threatmeter status").get(0));

            StandinPlayer carl = fixture.join("Carl");
            carl.setGameMode(GameMode.CREATIVE);
            // A player in creative gets no reply at all.
            assertEquals(List.of(), run(fixture, carl, "/threatmeter"));
            carl.setGameMode(GameMode.SURVIVAL);
            // After one scan in survival, switching to creative and dropping to health 1 still
            // gives the SAFE status.
            fixture.server.tick(40);
            carl.setGameMode(GameMode.CREATIVE);
            carl.setHealth(1.0D);
            assertEquals(SAFE_STATUS, run(fixture, carl, "/threatmeter status"));
        }
    }

    @Test
    void toggleIsSavedByTheAutosaveAndIsForPlayersOnly(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root)) {
            StandinPlayer steve = fixture.join("Steve");
            // Toggling marks settings dirty. 1200 ticks is the save interval the storage command
            // reports; after it, dirty is cleared and the file holds the change.
            assertEquals(List.of("[ThreatMeter] Threat Meter display disabled."), run(fixture, steve, "/threatmeter toggle"));
            assertTrue(fixture.plugin.service().dirty());

            fixture.server.tick(1200);

            assertFalse(fixture.plugin.service().dirty());
            assertTrue(Files.readString(root.resolve("plugins/ThreatMeter/players.yml")).contains("display-enabled: false"));
            // The console is refused, as it has no display of its own.
            assertEquals(List.of("[ThreatMeter] Only players can use this command."), run(fixture, "threatmeter toggle"));
        }
    }

    @Test
    void debugListsTheTopContributionsAndTheFinalScore(@TempDir Path root) throws Exception {
        // With at most two contributions listed, the 8 for hunger is left out of the list but
        // still counted in the 43 total: 25 plus 10 plus 8.
        try (ServerFixture fixture = ServerFixture.start(root, "display.debug-max-contributions", 2)) {
            StandinPlayer steve = fixture.join("Steve");
            steve.setOp(true);
            steve.setHealth(3.0D);
            steve.setFoodLevel(4);
            steve.setFireTicks(100);

            assertEquals(List.of("[ThreatMeter] Threat Meter debug:", "+25.0 Critical health (3.0 effective health)",
                    "+10.0 On fire (burning)", "Final score: 43.0, Level: MODERATE"), run(fixture, steve, "/threatmeter debug"));
            assertEquals(List.of("[ThreatMeter] Only players can use this command."), run(fixture, "threatmeter debug"));
        }
    }

    @Test
    void storageSaveAndBackup(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root)) {
            StandinPlayer steve = fixture.join("Steve");
            File dataFolder = root.resolve("plugins/ThreatMeter").toFile();

            assertEquals(List.of("ThreatMeter 1.0.0", "Tracked players: 1, display enabled: 1, dirty: false",
                    "Scan: every 40 ticks, display mode: ACTIONBAR, save: every 1200 ticks",
                    "Storage: YAML:" + new File(dataFolder, "players.yml").getAbsolutePath()), run(fixture, "threatmeter storage"));
            assertEquals(List.of("Saved ThreatMeter settings for 1 player(s)."), run(fixture, "threatmeter save"));
            assertTrue(new File(dataFolder, "players.yml").isFile());

            // The reply gives the backup path relative to the data folder, with a number in the
            // file name. It is resolved there to check that Steve's entry still has display
            // enabled.
            String created = run(fixture, "threatmeter backup").get(0);
            assertTrue(created.matches("Created ThreatMeter backup: backups/players-\\d+\\.yml"), created);
            Path backup = dataFolder.toPath().resolve(created.substring(created.indexOf("backups/")));
            assertTrue(Files.readString(backup).contains(steve.getUniqueId() + ":\n    display-enabled: true"));
        }
    }

    @Test
    void reloadAppliesTheNewConfigAndIsAbortedWhenTheSaveFails(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root)) {
            StandinPlayer steve = fixture.join("Steve");
            // The &a colour code does not appear in the captured reply line.
            ServerFixture.writeConfig(root, "messages.reload", "&aReloaded!", "scan.interval-ticks", 20);

            assertEquals(List.of("[ThreatMeter] Reloaded!"), run(fixture, "threatmeter reload"));
            // After reload there are still three tasks, and one scan at the new 20-tick interval
            // builds a snapshot.
            assertEquals(3, fixture.server.activeTaskCount(fixture.plugin));
            fixture.server.tick(20);
            assertTrue(fixture.plugin.lastSnapshot(steve.getUniqueId()).isPresent());

            // A directory in place of players.yml makes the save before reload fail, so reload
            // aborts and the 20-tick interval stays.
            Files.delete(root.resolve("plugins/ThreatMeter/players.yml"));
            Files.createDirectories(root.resolve("plugins/ThreatMeter/players.yml/blocked"));
            ServerFixture.writeConfig(root, "scan.interval-ticks", 60);
            assertEquals(List.of("ThreatMeter reload aborted because player settings could not be saved. Check console."),
                    run(fixture, "threatmeter reload"));
            assertEquals(20L, fixture.plugin.service().config().scan().intervalTicks());
        }
    }

    @Test
    void helpUnknownSubcommandsPermissionsAndTabCompletion(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root)) {
            StandinPlayer steve = fixture.join("Steve");
            StandinPlayer admin = fixture.join("Ada");
            admin.setOp(true);

            List<String> help = run(fixture, steve, "/threatmeter help");
            // Help has nine lines, and an unknown subcommand answers with the same lines.
            assertEquals(9, help.size());
            assertEquals("Threat Meter commands:", help.get(0));
            assertEquals(help, run(fixture, steve, "/threatmeter bogus"));
            assertEquals(List.of("[ThreatMeter] You do not have permission."), run(fixture, steve, "/threatmeter reload"));

            // Completion of the first argument ignores the case of the typed prefix and returns
            // matches sorted.
            assertEquals(List.of("save", "status", "storage"), fixture.server.tabComplete(steve, "threatmeter S"));
            assertEquals(List.of(), fixture.server.tabComplete(steve, "threatmeter status "));
            // Player names complete for the status argument only for a sender allowed to view
            // other players.
            assertEquals(List.of("Ada", "Steve"), fixture.server.tabComplete(admin, "threatmeter status "));

            // Without the base command permission, even help is refused and nothing completes.
            steve.setPermission("threatmeter.command", false);
            assertEquals(List.of("[ThreatMeter] You do not have permission."), run(fixture, steve, "/threatmeter help"));
            assertEquals(List.of(), fixture.server.tabComplete(steve, "threatmeter "));
        }
    }

    @Test
    void otherPluginsReadThreatsThroughTheApiUntilDisable(@TempDir Path root) throws Exception {
        // Started outside try-with-resources because the registration is checked after close.
        ServerFixture fixture = ServerFixture.start(root);
        StandinPlayer steve = fixture.join("Steve");
        steve.setHealth(3.0D);

        ThreatMeterApi api = Bukkit.getServicesManager().getRegistration(ThreatMeterApi.class).getProvider();
        // Calling snapshot scores the player on demand without a tick, and lastSnapshot then holds
        // that result of 25.
        assertEquals(ThreatLevel.MODERATE, api.snapshot(steve).orElseThrow().level());
        assertEquals(25.0D, api.lastSnapshot(steve.getUniqueId()).orElseThrow().score());
        assertEquals(1, api.trackedPlayerCount());
        assertEquals(1L, api.displayEnabledCount());
        assertTrue(api.storageDescription().startsWith("YAML:") && api.storageHealthy());

        fixture.close();
        assertNull(Bukkit.getServicesManager().getRegistration(ThreatMeterApi.class));
    }
}
