/*
 * Checks how threat levels reach players through the action bar, boss bar, chat-on-change messages
 * and alerts, driven by server ticks. threaten and calm put a player into a known HIGH or
 * scoreless state. Each 40 ticks gives one scan at the default interval, after which the test
 * reads what the player received.
 */
package com.pelmezo.threatmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

class ThreatDisplayTest {

    /**
     * Critical health 25, very low food 8, fire 10 and low air 15: 58, HIGH.
     */
    private static void threaten(StandinPlayer player) {
        player.setHealth(3.0D);
        player.setFoodLevel(4);
        player.setFireTicks(100);
        player.setRemainingAir(40);
    }

    private static void calm(StandinPlayer player) {
        // Full values remove every contribution that threaten adds.
        player.setHealth(20.0D);
        player.setFoodLevel(20);
        player.setFireTicks(0);
        player.setRemainingAir(300);
    }

    @Test
    void actionBarShowsALevelOnlyWhenItChanges(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root)) {
            StandinPlayer steve = fixture.join("Steve");
            threaten(steve);
            // Two scans at HIGH, then one after calming.
            fixture.server.tick(80);
            calm(steve);
            fixture.server.tick(40);

            // The second scan saw no change, and SAFE is not shown.
            assertEquals(List.of("Threat: HIGH"), steve.actionBars());
        }
    }

    @Test
    void bossBarFollowsTheScoreAndGoesWhenTheDisplayIsToggledOff(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root, "display.mode", "BOSSBAR", "display.bossbar.enabled", true)) {
            StandinPlayer steve = fixture.join("Steve");
            threaten(steve);
            fixture.server.tick(40);
            BossBar bar = steve.bossBars().get(0);
            // A score of 58 out of a max of 100 gives a progress of 0.58.
            assertEquals(0.58F, bar.progress(), 1e-6);
            assertEquals(BossBar.Color.PURPLE, bar.color());
            // Full health removes the 25 for critical health and leaves 33. The same bar is kept
            // and turns yellow.
            steve.setHealth(20.0D);
            fixture.server.tick(40);
            assertEquals(List.of(bar), steve.bossBars());
            assertEquals(BossBar.Color.YELLOW, bar.color());

            // Once the display is toggled off, the next scan removes the bar and shows nothing
            // else.
            fixture.server.dispatch(steve, "threatmeter toggle");
            fixture.server.tick(40);

            assertTrue(steve.bossBars().isEmpty() && steve.actionBars().isEmpty());
        }
    }

    @Test
    void chatOnChangeOffModeAndDisabledWorlds(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root, "display.mode", "CHAT_ON_CHANGE",
                "display.chat-on-change.enabled", true, "alerts.enabled", false, "worlds.disabled-worlds", List.of("World_Nether"))) {
            StandinPlayer steve = fixture.join("Steve");
            StandinPlayer nina = fixture.server.join("Nina", new Location(fixture.server.world("world_nether"), 0.5D, 64.0D, 0.5D));
            threaten(steve);
            threaten(nina);
            fixture.server.tick(40);
            calm(steve);
            fixture.server.tick(40);
            assertEquals(List.of("Threat: HIGH"), steve.messages());
            assertTrue(nina.messages().isEmpty());

            // In OFF mode, chat-on-change sends nothing even with its flag on. Rising to HIGH
            // again after the reload leaves the message list unchanged.
            ServerFixture.writeConfig(root, "display.mode", "OFF", "display.chat-on-change.enabled", true, "alerts.enabled", true);
            fixture.server.dispatch(fixture.server.console(), "threatmeter reload");
            threaten(steve);
            fixture.server.tick(40);
            assertEquals(List.of("Threat: HIGH"), steve.messages());
        }
    }

    @Test
    void aRisingAlertIsSentOncePerCooldownWithItsSound(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root, "alerts.play-sound", true, "alerts.sound", "ENTITY_PLAYER_LEVELUP")) {
            StandinPlayer steve = fixture.join("Steve");
            threaten(steve);
            // The first rise sends the alert with its sound. Calming and rising again within the
            // cooldown sends neither a second message nor a sound.
            fixture.server.tick(40);
            calm(steve);
            fixture.server.tick(40);
            threaten(steve);
            fixture.server.tick(40);

            assertEquals(List.of("[ThreatMeter] Threat level rising: HIGH"), steve.messages());
            // The Bukkit sound name is reported as its namespaced key.
            assertEquals(List.of("minecraft:entity.player.levelup"), steve.sounds());
        }
    }
}
