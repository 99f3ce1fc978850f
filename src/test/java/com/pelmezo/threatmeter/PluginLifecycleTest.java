/*
 * Checks what enabling sets up and disabling tears down: the default config file, the API service
 * registration, the command, the scheduled tasks and the log lines. Also checks how invalid config
 * values fall back with warnings. Tests read state before and after close, which stops the server
 * and so disables the plugin.
 */
package com.pelmezo.threatmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

class PluginLifecycleTest {

    @Test
    void enableWritesConfigAndRegistersApiCommandAndTasks(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root)) {
            assertTrue(Files.isRegularFile(root.resolve("plugins/ThreatMeter/config.yml")));
            assertTrue(fixture.plugin.isEnabled());
            assertSame(fixture.plugin, fixture.server.getRegistration(ThreatMeterApi.class).getProvider());
            assertTrue(fixture.server.dispatch(fixture.server.console(), "threatmeter help"));
            // Three tasks stay scheduled while the plugin is enabled; disabling brings the count
            // to zero.
            assertEquals(3, fixture.server.activeTaskCount(fixture.plugin));
            assertTrue(fixture.log().contains("[INFO] [ThreatMeter] ThreatMeter enabled."));
        }
    }

    @Test
    void badValuesFallBackWithAWarning(@TempDir Path root) throws Exception {
        // Of the four values set, the interval of 5 is replaced by 40, the unknown mode by
        // ACTIONBAR and the negative max by 100. "extreme" parses case-insensitively to EXTREME,
        // so exactly three warnings are expected.
        try (ServerFixture fixture = ServerFixture.start(root, "scan.interval-ticks", 5, "display.mode", "sideways",
                "alerts.minimum-level", "extreme", "score.max", -5.0D)) {
            ThreatMeterConfig config = fixture.plugin.service().config();
            assertEquals(40L, config.scan().intervalTicks());
            assertEquals(DisplayMode.ACTIONBAR, config.display().mode());
            assertEquals(ThreatLevel.EXTREME, config.alerts().minimumLevel());
            assertEquals(100.0D, config.score().max());
            assertEquals(3, fixture.log().stream().filter(line -> line.startsWith("[WARNING]")).count(), fixture.log().toString());
            assertTrue(fixture.log().contains("[WARNING] [ThreatMeter] Invalid tick value for scan.interval-ticks: 5. Using 40."));
            assertTrue(fixture.log().contains("[WARNING] [ThreatMeter] Invalid display.mode value 'sideways'. Using ACTIONBAR."));
        }
    }

    @Test
    void disableCancelsTasksHidesBossBarsSavesAndUnregisters(@TempDir Path root) throws Exception {
        // Started outside try-with-resources because the assertions after close still need the
        // fixture.
        ServerFixture fixture = ServerFixture.start(root, "display.mode", "BOSSBAR", "display.bossbar.enabled", true);
        StandinPlayer steve = fixture.join("Steve");
        // Health 3 scores high enough for a boss bar to appear after one scan.
        steve.setHealth(3.0D);
        fixture.server.tick(40);
        assertEquals(1, steve.bossBars().size());

        fixture.close();

        assertTrue(steve.bossBars().isEmpty());
        // Disabling saves player settings, so Steve's id appears in players.yml.
        assertTrue(Files.readString(root.resolve("plugins/ThreatMeter/players.yml")).contains(steve.getUniqueId().toString()));
        assertNull(fixture.server.getRegistration(ThreatMeterApi.class));
        assertEquals(0, fixture.server.activeTaskCount(fixture.plugin));
        assertTrue(fixture.log().contains("[INFO] [ThreatMeter] ThreatMeter disabled."));
    }
}
