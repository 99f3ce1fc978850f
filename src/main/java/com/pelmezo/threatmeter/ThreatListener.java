/*
 * Bukkit listener that records player damage into the service's recent-damage tracker and clears
 * per-player volatile state on lifecycle events. Quit, death and world change also hide the boss
 * bar. All handlers run at MONITOR priority, so they observe outcomes after other listeners.
 */
package com.pelmezo.threatmeter;

import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class ThreatListener implements Listener {
    private final ThreatService service;
    private final ThreatDisplayService displayService;
    private final EntityResolver entityResolver;
    private final PlayerEligibility eligibility;

    public ThreatListener(
        final ThreatService service,
        final ThreatDisplayService displayService,
        final EntityResolver entityResolver,
        final PlayerEligibility eligibility
    ) {
        this.service = service;
        this.displayService = displayService;
        this.entityResolver = entityResolver;
        this.eligibility = eligibility;
    }

    /**
     * ignoreCancelled skips cancelled damage, and MONITOR means the final damage includes changes
     * made by other listeners.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(final EntityDamageEvent event) {
        final ThreatMeterConfig config = service.config();
        // Example: with a minimum of 1.0, a hit whose final damage is 0.5 is not recorded.
        if (!config.enabled()
                || !(event.getEntity() instanceof Player player)
                || event.getFinalDamage() < config.recentDamage().minimumFinalDamage()
                || config.disabledWorld(player.getWorld().getName())) {
            return;
        }

        // The source defaults to the cause name, such as FALL. It becomes player-sourced only when
        // the damager resolves to a different player who is not hidden from PvP threat, so
        // self-inflicted damage keeps the cause name.
        boolean playerSource = false;
        String sourceName = event.getCause().name();
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            final Optional<Player> attacker = entityResolver.playerSource(byEntity.getDamager());
            if (attacker.isPresent() && !attacker.orElseThrow().getUniqueId().equals(player.getUniqueId())) {
                final Player attackingPlayer = attacker.orElseThrow();
                if (!eligibility.hiddenFromPvpThreat(attackingPlayer)) {
                    playerSource = true;
                    // Shows the attacker's name only when the config allows it, otherwise the
                    // generic "player".
                    sourceName = config.pvpThreat().revealPlayerNames() ? attackingPlayer.getName() : "player";
                }
            }
        }

        // Damage is clamped at zero. The cause name is stored apart from the display source name.
        service.recentDamageTracker().record(
            player.getUniqueId(),
            new RecentDamage(
                Math.max(0.0D, event.getFinalDamage()),
                System.currentTimeMillis(),
                event.getCause().name(),
                playerSource,
                sourceName
            )
        );
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(final PlayerJoinEvent event) {
        // Called only for its side effect of creating the player's state on join.
        service.stateFor(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(final PlayerQuitEvent event) {
        // Clears state and the boss bar entry so nothing is kept for a player who has left.
        service.removeVolatile(event.getPlayer().getUniqueId());
        displayService.removeBossBar(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(final PlayerDeathEvent event) {
        service.removeVolatile(event.getEntity().getUniqueId());
        displayService.removeBossBar(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(final PlayerChangedWorldEvent event) {
        service.removeVolatile(event.getPlayer().getUniqueId());
        displayService.removeBossBar(event.getPlayer());
    }

    /**
     * Only completed teleports clear volatile state; the boss bar is left in place here.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(final PlayerTeleportEvent event) {
        service.removeVolatile(event.getPlayer().getUniqueId());
    }
}
