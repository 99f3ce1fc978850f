/*
 * Tests ThreatMeter's periodic scan end to end. Each test starts a ServerFixture in a temporary
 * folder, passing config overrides as path and value pairs, and builds a world and players on the
 * fixture server. It then advances the server by ticks and reads the plugin's latest threat
 * snapshot for each player. The scan stores its first snapshot on the fortieth tick, so every test
 * ticks forty times before it checks.
 */
package com.pelmezo.threatmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import dev.thunder.minecraftplugins.teamwork.SimpleTeamworkApi;
import dev.thunder.minecraftplugins.teamwork.TeamworkApi;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;
import standin.StandinWorld;

class ThreatScanTest {

    /**
     * A plug-in other than ThreatMeter, for listeners and services of its own.
     */
    static final Plugin OTHER_PLUGIN = new Plugin() {
        @Override
        public String getName() {
            return "Other";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public Logger getLogger() {
            return Logger.getAnonymousLogger();
        }
    };

    /**
     * Gathers the keys of the player's latest snapshot as a set, so their order is ignored;
     * orElseThrow fails the test with NoSuchElementException when no scan has stored a snapshot
     * yet.
     */
    private static Set<String> keys(ServerFixture fixture, StandinPlayer player) {
        return fixture.plugin.lastSnapshot(player.getUniqueId()).orElseThrow().contributions().stream()
                .map(ThreatContribution::key).collect(Collectors.toSet());
    }

    @Test
    void scanScoresEligiblePlayersSkipsOthersAndFiresTheLevelChange(@TempDir Path root) throws Exception {
        // Turns on the lava and PvP checks so that nearby_lava and pvp_threat can join Steve's
        // keys.
        try (ServerFixture fixture = ServerFixture.start(root, "environment.nearby-lava.enabled", true, "pvp-threat.enabled", true)) {
            List<PlayerThreatLevelChangeEvent> events = new ArrayList<>();
            // Records every PlayerThreatLevelChangeEvent, so the test can later check that only
            // Steve's level changed.
            fixture.server.registerEvents(new Listener() {
                @EventHandler
                public void onChange(PlayerThreatLevelChangeEvent event) {
                    events.add(event);
                }
            }, OTHER_PLUGIN);
            StandinWorld nether = fixture.server.world("world_nether");
            // Light 0 at Steve's block gives darkness.
            nether.setLightLevel(0, 64, 0, 0);
            // Lava one block lower and two along x gives nearby_lava.
            nether.getBlockAt(2, 63, 0).setType(Material.LAVA);
            nether.spawn(EntityType.ZOMBIE, 3.5D, 64.0D, 0.5D);
            // The wolf adds no key here: wolves count only when neutral-mobs.count-wolves is on,
            // as in the third test.
            nether.spawn(EntityType.WOLF, 2.5D, 64.0D, 0.5D);
            StandinPlayer steve = fixture.server.join("Steve", new Location(nether, 0.5D, 64.0D, 0.5D));
            // Low health, low food, burning and low air give low_health, hunger, on_fire and
            // low_air.
            steve.setHealth(6.0D);
            steve.setFoodLevel(4);
            steve.setFireTicks(100);
            steve.setRemainingAir(40);
            // Damage dealt by another player gives both recent_damage and pvp_threat.
            steve.damage(2.0D, fixture.join("Alex"));
            // Creative, spectator, dead and NPC players must each be skipped by the scan.
            StandinPlayer creative = fixture.join("Carl");
            creative.setGameMode(GameMode.CREATIVE);
            StandinPlayer spectator = fixture.join("Sue");
            spectator.setGameMode(GameMode.SPECTATOR);
            StandinPlayer dead = fixture.join("Dan");
            dead.damage(100.0D, DamageCause.FALL);
            StandinPlayer npc = fixture.join("Nick");
            npc.setMetadata("NPC", new FixedMetadataValue(OTHER_PLUGIN, true));

            // After 39 ticks no scan has run yet; the fortieth tick runs the first one.
            fixture.server.tick(39);
            assertTrue(fixture.plugin.lastSnapshot(steve.getUniqueId()).isEmpty());
            fixture.server.tick(1);

            // The set must match exactly, so a key from the wolf, or any other extra key, fails
            // the test.
            assertEquals(Set.of("mob_zombie", "low_health", "recent_damage", "darkness", "hunger", "on_fire",
                    "nearby_lava", "low_air", "pvp_threat", "world_multiplier"), keys(fixture, steve));
            for (StandinPlayer skipped : List.of(creative, spectator, dead, npc)) {
                assertTrue(fixture.plugin.lastSnapshot(skipped.getUniqueId()).isEmpty(), skipped.getName());
            }
            // Exactly one event: skipped players raise none, and Steve moves straight from SAFE to
            // EXTREME in a single scan.
            assertEquals(1, events.size());
            assertEquals(steve, events.get(0).player());
            assertEquals(ThreatLevel.SAFE, events.get(0).oldLevel());
            assertEquals(ThreatLevel.EXTREME, events.get(0).newLevel());
        }
    }

    @Test
    void onlyMobsInSightAndWithinTheRadiusCount(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root, "mobs.require-line-of-sight", true)) {
            fixture.world.spawn(EntityType.ZOMBIE, 3.5D, 64.0D, 0.5D);
            // With line of sight required, this stone stands between Steve and the zombie, so only
            // the skeleton, five blocks off and in sight, remains.
            fixture.world.getBlockAt(2, 65, 0).setType(Material.STONE);
            fixture.world.spawn(EntityType.SKELETON, 0.5D, 64.0D, 5.5D);
            // Inside the scan box, but 28 blocks away.
            fixture.world.spawn(EntityType.CREEPER, 20.5D, 64.0D, 20.5D);
            StandinPlayer steve = fixture.join("Steve");

            fixture.server.tick(40);

            assertEquals(Set.of("mob_skeleton"), keys(fixture, steve));
        }
    }

    @Test
    void neutralSwitchesAndTheDefaultHostileWeightFollowTheConfig(@TempDir Path root) throws Exception {
        // Turns wolves on and sets to 20 the fallback weight used for mobs without a weight of
        // their own.
        try (ServerFixture fixture = ServerFixture.start(root, "neutral-mobs.count-wolves", true, "mobs.weights.default-hostile", 20.0D)) {
            // Endermen are Enemy on Paper, but count only when their switch is on.
            fixture.world.spawn(EntityType.ENDERMAN, 3.5D, 64.0D, 0.5D);
            fixture.world.spawn(EntityType.WOLF, 0.5D, 64.0D, 3.5D);
            StandinPlayer steve = fixture.join("Steve");

            fixture.server.tick(40);

            // Wolves have no weight of their own: 20 at 3 blocks, times 1.5.
            List<ThreatContribution> contributions = fixture.plugin.lastSnapshot(steve.getUniqueId()).orElseThrow().contributions();
            // One key only: the enderman, whose switch stays off, adds none.
            assertEquals(List.of("mob_wolf"), contributions.stream().map(ThreatContribution::key).toList());
            assertEquals(30.0D, contributions.get(0).amount(), 1e-9);
        }
    }

    @Test
    void onlineTrustedTeammatesLowerTheScore(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root)) {
            SimpleTeamworkApi teamwork = new SimpleTeamworkApi();
            // Registered as the TeamworkApi service, so the plugin can look up the teammate count
            // through the services manager.
            fixture.server.register(TeamworkApi.class, teamwork, OTHER_PLUGIN, ServicePriority.Normal);
            fixture.world.setLightLevel(0, 64, 0, 0);
            StandinPlayer steve = fixture.join("Steve");
            steve.setFoodLevel(4);
            teamwork.trust(steve.getUniqueId(), fixture.join("Alex").getUniqueId());
            teamwork.trust(steve.getUniqueId(), fixture.join("Bob").getUniqueId());
            // Olga is trusted but then leaves, so the online count, and with it the reduction,
            // covers only Alex and Bob.
            StandinPlayer offline = fixture.join("Olga");
            teamwork.trust(steve.getUniqueId(), offline.getUniqueId());
            fixture.server.quit(offline);

            fixture.server.tick(40);

            // Darkness 10 and hunger 8, less 3 for each of the two online teammates.
            assertEquals(12.0D, fixture.plugin.lastSnapshot(steve.getUniqueId()).orElseThrow().score(), 1e-9);
        }
    }
}
