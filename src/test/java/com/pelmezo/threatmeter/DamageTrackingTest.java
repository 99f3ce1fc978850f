/*
 * Checks that the recent-damage tracker records only hits that went through and tells player
 * sources from others, and that quitting, dying, changing world and teleporting wipe a player's
 * tracked state. Each test starts a server on a temporary folder, joins players, drives damage or
 * movement, then reads the tracker back through recent. A listener registered under another plugin
 * cancels chosen events, so the tests can compare cancelled events with ones that went through.
 */
package com.pelmezo.threatmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinPlayer;

class DamageTrackingTest {

    /**
     * Asks the tracker for the latest hit at the current time, passing the two long arguments as
     * they stand; each test calls it straight after the hit it checks.
     */
    private static Optional<RecentDamage> recent(ServerFixture fixture, StandinPlayer player) {
        return fixture.plugin.service().recentDamageTracker()
                .recentDamageFor(player.getUniqueId(), System.currentTimeMillis(), 10_000L, 15_000L);
    }

    @Test
    void hitsThatWentThroughAreRecordedAndPlayersBehindThemArePvp(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root, "pvp-threat.enabled", true, "pvp-threat.reveal-player-names", true)) {
            fixture.server.registerEvents(new Listener() {
                @EventHandler
                public void onDamage(EntityDamageEvent event) {
                    // Cancels exactly the 3.0 hits, so the first fall below is dropped; the
                    // assertion after the 0.5 fall shows that neither fall left a record.
                    event.setCancelled(event.getFinalDamage() == 3.0D);
                }
            }, ThreatScanTest.OTHER_PLUGIN);
            StandinPlayer steve = fixture.join("Steve");
            StandinPlayer alex = fixture.join("Alex");

            steve.damage(3.0D, DamageCause.FALL);
            steve.damage(0.5D, DamageCause.FALL);
            assertTrue(recent(fixture, steve).isEmpty());

            // Alex shot the arrow, so the source resolves through the projectile's shooter to a
            // player and the record carries Alex's name.
            steve.damage(4.0D, fixture.world.spawnArrow(alex));
            RecentDamage arrow = recent(fixture, steve).orElseThrow();
            assertEquals("PROJECTILE", arrow.cause());
            assertTrue(arrow.playerCaused());
            assertEquals("Alex", arrow.sourceName());

            // A zombie has no player behind it, so the newest record replaces the arrow's and is
            // not player-caused.
            steve.damage(2.0D, fixture.world.spawn(EntityType.ZOMBIE, 1.5D, 64.0D, 0.5D));
            assertFalse(recent(fixture, steve).orElseThrow().playerCaused());

            // With the vanished metadata on Alex, a direct hit from Alex is recorded as not
            // player-caused and is named by its cause rather than by the player, even though
            // reveal-player-names is on.
            alex.setMetadata("vanished", new FixedMetadataValue(ThreatScanTest.OTHER_PLUGIN, true));
            steve.damage(2.0D, alex);
            RecentDamage hidden = recent(fixture, steve).orElseThrow();
            assertFalse(hidden.playerCaused());
            assertEquals("ENTITY_ATTACK", hidden.sourceName());
        }
    }

    @Test
    void quitDeathWorldChangeAndTeleportClearVolatileState(@TempDir Path root) throws Exception {
        try (ServerFixture fixture = ServerFixture.start(root, "display.mode", "BOSSBAR", "display.bossbar.enabled", true)) {
            fixture.server.registerEvents(new Listener() {
                @EventHandler
                public void onTeleport(PlayerTeleportEvent event) {
                    // Cancels any teleport past x 100, so the move to x 200 below never happens.
                    event.setCancelled(event.getTo().getX() > 100.0D);
                }
            }, ThreatScanTest.OTHER_PLUGIN);
            StandinPlayer steve = fixture.join("Steve");
            // Lowering Steve's health gives him a score high enough for the boss bar that the
            // final assertion expects to survive his teleport.
            steve.setHealth(10.0D);
            StandinPlayer[] players = {fixture.join("Quinn"), fixture.join("Dora"), fixture.join("Walt"), steve};
            for (StandinPlayer player : players) {
                // One fall each gives all four players a recent-damage record, and the 40 ticks
                // let a scan build their snapshots before anything is cleared.
                player.damage(2.0D, DamageCause.FALL);
            }
            fixture.server.tick(40);

            // A cancelled teleport clears nothing.
            steve.teleport(new Location(fixture.world, 200.0D, 64.0D, 0.0D));
            assertTrue(recent(fixture, steve).isPresent());

            // The first three players each leave a different way: a quit, a death from a 100 fall,
            // and a move to another world. Steve's teleport to x 10 stays in the world and is not
            // cancelled.
            fixture.server.quit(players[0]);
            players[1].damage(100.0D, DamageCause.FALL);
            players[2].teleport(new Location(fixture.server.world("world_nether"), 0.0D, 64.0D, 0.0D));
            steve.teleport(new Location(fixture.world, 10.0D, 64.0D, 0.0D));

            // All four players, Steve included, must have lost both their recent damage and their
            // last snapshot.
            for (StandinPlayer player : players) {
                assertTrue(recent(fixture, player).isEmpty(), player.getName());
                assertTrue(fixture.plugin.lastSnapshot(player.getUniqueId()).isEmpty(), player.getName());
            }
            assertTrue(players[0].bossBars().isEmpty() && players[1].bossBars().isEmpty() && players[2].bossBars().isEmpty());
            // A teleport within the world keeps the boss bar.
            assertEquals(1, steve.bossBars().size());
        }
    }
}
