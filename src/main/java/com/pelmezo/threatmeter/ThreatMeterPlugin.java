/*
 * Wires the threat meter into a Bukkit server. On enable it loads config and stored player
 * settings and builds the calculation, display and input services. It then registers itself as the
 * ThreatMeterApi service, registers the listener and the command, and schedules three repeating
 * tasks. The tasks list keeps the scheduler handles so that disable and reload can cancel them.
 * Reload saves first, swaps in the new config and storage, reloads the settings, clears boss bars
 * and restarts the tasks. Shutdown cancels the tasks, removes boss bars, saves, drops transient
 * state and unregisters the API.
 */
package com.pelmezo.threatmeter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ThreatMeterPlugin extends JavaPlugin implements ThreatMeterApi {

    private ThreatService service;
    private ThreatDisplayService displayService;
    private ThreatInputFactory inputFactory;
    private PlayerEligibility eligibility;
    /**
     * Holds the handle of each repeating task started by startTasks; stopTasks cancels and empties
     * it so a reload never leaves duplicate timers running.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        ThreatMeterConfig config = ThreatMeterConfig.fromConfig(getConfig(), getLogger());
        service = new ThreatService(config, new PlayerSettingsStorage(getDataFolder(), config.storage().database(), getLogger()));
        // Settings are loaded before any listener or task exists, because load clears the state
        // map and would discard states created earlier.
        service.load();
        displayService = new ThreatDisplayService(service);
        EntityResolver entityResolver = new EntityResolver();
        HostileMobClassifier hostileMobClassifier = new HostileMobClassifier();
        eligibility = new PlayerEligibility();
        inputFactory = new ThreatInputFactory(service, hostileMobClassifier, entityResolver);

        // This plugin is both owner and provider of the service, which lets onDisable remove it
        // with unregisterAll(this).
        getServer().getServicesManager().register(ThreatMeterApi.class, this, this, ServicePriority.Highest);
        getServer().getPluginManager().registerEvents(
                new ThreatListener(service, displayService, entityResolver, eligibility), this);
        registerCommand();
        startTasks();
        getLogger().info("ThreatMeter enabled.");
    }

    @Override
    public void onDisable() {
        stopTasks();
        // These null checks cover an onEnable that threw before the fields were assigned, for
        // example while reading the config.
        if (displayService != null) {
            displayService.removeAllBossBars(getServer().getOnlinePlayers());
        }
        if (service != null) {
            // A failed save is only logged; shutdown still clears transient state and unregisters
            // the service.
            if (!service.save()) {
                getLogger().severe("ThreatMeter could not save player settings during shutdown. Check storage settings before stopping again.");
            }
            service.clearTransientState();
        }
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("ThreatMeter disabled.");
    }

    public ThreatService service() {
        return service;
    }

    public ThreatDisplayService displayService() {
        return displayService;
    }

    /**
     * Saves before anything changes, because load() below replaces all states from the new
     * storage. On failure the old config and storage stay in place. A store whose load failed
     * refuses every save until a later load, which only this reload can bring, so it is not saved.
     */
    public boolean reloadThreatMeter() {
        if (!service.storageSavesBlocked() && !service.save()) {
            getLogger().severe("ThreatMeter reload aborted because player settings could not be saved.");
            return false;
        }
        reloadConfig();
        ThreatMeterConfig config = ThreatMeterConfig.fromConfig(getConfig(), getLogger());
        service.updateConfig(config);
        service.updateStorage(new PlayerSettingsStorage(getDataFolder(), config.storage().database(), getLogger()));
        service.load();
        // Boss bars are cleared and the tasks restarted so the scan and save intervals from the
        // new config take effect; the next scan redraws bars for eligible players.
        displayService.removeAllBossBars(getServer().getOnlinePlayers());
        stopTasks();
        startTasks();
        return true;
    }

    @Override
    public Optional<ThreatSnapshot> snapshot(Player player) {
        return snapshotForCommand(player);
    }

    public Optional<ThreatSnapshot> snapshotForCommand(Player player) {
        // An ineligible player gets no fresh calculation, only the stored last snapshot, which may
        // be empty. An eligible player gets a new snapshot, which calculate also stores as the
        // last one.
        if (!eligibility.eligibleForScan(player, service.config())) {
            return service.lastSnapshot(player.getUniqueId());
        }
        long nowMillis = System.currentTimeMillis();
        return Optional.of(service.calculate(inputFactory.inputFor(player, nowMillis), nowMillis));
    }

    @Override
    public Optional<ThreatSnapshot> lastSnapshot(UUID playerId) {
        return service.lastSnapshot(playerId);
    }

    @Override
    public int trackedPlayerCount() {
        return service.trackedPlayerCount();
    }

    @Override
    public long displayEnabledCount() {
        return service.displayEnabledCount();
    }

    @Override
    public String storageDescription() {
        return service.storageDescription();
    }

    @Override
    public boolean storageHealthy() {
        return service.storageHealthy();
    }

    private void registerCommand() {
        PluginCommand command = getCommand("threatmeter");
        if (command == null) {
            throw new IllegalStateException("Command 'threatmeter' is missing from plugin.yml.");
        }
        ThreatCommand threatCommand = new ThreatCommand(this);
        command.setExecutor(threatCommand);
        command.setTabCompleter(threatCommand);
    }

    private void startTasks() {
        ThreatMeterConfig config = service.config();
        // The scan interval serves as both the initial delay and the period, so the first scan
        // runs one interval after start. Intervals are read only here, which is why reload must
        // restart the tasks.
        tasks.add(getServer().getScheduler().runTaskTimer(this, new ThreatScanTask(getServer(), service, displayService, eligibility, inputFactory),
                config.scan().intervalTicks(), config.scan().intervalTicks()));
        // Damage tracker cleanup runs every 600 ticks, which is 30 seconds at the standard 20
        // ticks per second.
        tasks.add(getServer().getScheduler().runTaskTimer(this, service::cleanup, 600L, 600L));
        tasks.add(getServer().getScheduler().runTaskTimer(this, () -> {
            // saveIfDirty writes only after a display toggle. A failed save leaves the dirty flag
            // set, so the next run tries again.
            if (!service.saveIfDirty()) {
                getLogger().warning("ThreatMeter player settings save failed; the next scheduled save will retry.");
            }
        }, config.storage().saveIntervalTicks(), config.storage().saveIntervalTicks()));
    }

    private void stopTasks() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
