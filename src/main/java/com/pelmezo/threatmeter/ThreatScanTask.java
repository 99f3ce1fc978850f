/*
 * Recalculates a threat snapshot for each eligible online player once per scan interval, from a
 * synchronous timer. When the level differs from the previous snapshot it fires
 * PlayerThreatLevelChangeEvent, then updates the display. Ineligible players lose their boss bar
 * instead. Config and the timestamp are read once per run, so every player in a pass is scored
 * against the same values.
 */
package com.pelmezo.threatmeter;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class ThreatScanTask implements Runnable {

    private final Server server;
    private final ThreatService service;
    private final ThreatDisplayService displayService;
    private final PlayerEligibility eligibility;
    private final ThreatInputFactory inputFactory;

    public ThreatScanTask(Server server, ThreatService service, ThreatDisplayService displayService,
                          PlayerEligibility eligibility, ThreatInputFactory inputFactory) {
        this.server = server;
        this.service = service;
        this.displayService = displayService;
        this.eligibility = eligibility;
        this.inputFactory = inputFactory;
    }

    @Override
    public void run() {
        ThreatMeterConfig config = service.config();
        long nowMillis = System.currentTimeMillis();
        for (Player player : server.getOnlinePlayers()) {
            if (!eligibility.eligibleForScan(player, config)) {
                displayService.removeBossBar(player);
                continue;
            }
            PlayerThreatState state = service.stateFor(player.getUniqueId());
            // The old level must be read before calculate, which overwrites the stored snapshot. A
            // player with no prior snapshot counts as SAFE, so a first scan that lands on any
            // other level fires a change event.
            ThreatLevel oldLevel = state.lastSnapshot() == null ? ThreatLevel.SAFE : state.lastSnapshot().level();
            ThreatSnapshot snapshot = service.calculate(inputFactory.inputFor(player, nowMillis), nowMillis);
            if (oldLevel != snapshot.level()) {
                server.getPluginManager().callEvent(new PlayerThreatLevelChangeEvent(player, oldLevel, snapshot.level(), snapshot));
            }
            displayService.display(player, snapshot, oldLevel);
        }
    }
}
