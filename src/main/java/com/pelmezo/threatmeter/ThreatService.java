/*
 * Keeps per-player state keyed by UUID: a persisted display toggle and a transient last snapshot,
 * plus the recent-damage tracker. Only the display toggle reaches storage. toggleDisplay sets the
 * dirty flag, and a successful load or save clears it. Config and storage can be replaced in
 * place, after which load rebuilds the map from the current storage and drops any snapshots.
 */
package com.pelmezo.threatmeter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class ThreatService {

    private final ThreatCalculator calculator = new ThreatCalculator();
    private final RecentDamageTracker recentDamageTracker = new RecentDamageTracker();
    private PlayerSettingsStorage settingsStorage;
    private final Map<UUID, PlayerThreatState> states = new HashMap<>();
    private ThreatMeterConfig config;
    /**
     * Only toggleDisplay sets this flag. States created by stateFor do not set it, so they are
     * written only by a full save or alongside a later toggle.
     */
    private boolean dirty;

    public ThreatService(ThreatMeterConfig config, PlayerSettingsStorage settingsStorage) {
        this.config = config;
        this.settingsStorage = settingsStorage;
    }

    public void load() {
        states.clear();
        Map<UUID, Boolean> storedSettings = settingsStorage.load();
        // Each stored player gets a new state that has no last snapshot.
        storedSettings.forEach((playerId, displayEnabled) -> states.put(playerId, new PlayerThreatState(displayEnabled)));
        dirty = false;
    }

    public boolean save() {
        boolean saved = settingsStorage.save(states);
        // On failure the flag keeps its value, so saveIfDirty can retry later.
        if (saved) {
            dirty = false;
        }
        return saved;
    }

    public boolean saveIfDirty() {
        if (dirty) {
            return save();
        }
        return true;
    }

    public ThreatMeterConfig config() {
        return config;
    }

    public void updateConfig(ThreatMeterConfig config) {
        this.config = config;
    }

    public void updateStorage(PlayerSettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    public boolean dirty() {
        return dirty;
    }

    public int trackedPlayerCount() {
        return states.size();
    }

    public long displayEnabledCount() {
        return states.values().stream().filter(PlayerThreatState::displayEnabled).count();
    }

    public Optional<File> backupSettings() {
        return settingsStorage.backup(states);
    }

    public String storageDescription() {
        return settingsStorage.description();
    }

    public boolean storageHealthy() {
        return settingsStorage.healthy();
    }

    public boolean storageSavesBlocked() {
        return settingsStorage.savesBlocked();
    }

    public Optional<String> storageIssue() {
        return settingsStorage.lastFailureMessage();
    }

    public RecentDamageTracker recentDamageTracker() {
        return recentDamageTracker;
    }

    public PlayerThreatState stateFor(UUID playerId) {
        // An unknown player gets a state with the configured default display setting, and that
        // state is kept. lastSnapshot and calculate also pass through here, so even a query adds
        // an entry to trackedPlayerCount.
        return states.computeIfAbsent(playerId, ignored -> new PlayerThreatState(config.display().defaultEnabled()));
    }

    public boolean toggleDisplay(UUID playerId) {
        PlayerThreatState state = stateFor(playerId);
        state.setDisplayEnabled(!state.displayEnabled());
        dirty = true;
        return state.displayEnabled();
    }

    public ThreatSnapshot calculate(ThreatInput input, long nowMillis) {
        ThreatSnapshot snapshot = calculator.calculate(input, config, nowMillis);
        // The stored snapshot is what the scan task later reads as the old level when it detects a
        // change.
        stateFor(input.playerUuid()).setLastSnapshot(snapshot);
        return snapshot;
    }

    public Optional<ThreatSnapshot> lastSnapshot(UUID playerId) {
        return Optional.ofNullable(stateFor(playerId).lastSnapshot());
    }

    public void removeVolatile(UUID playerId) {
        recentDamageTracker.remove(playerId);
        // Uses get rather than stateFor, so an untracked player adds no entry. The display setting
        // is kept.
        PlayerThreatState state = states.get(playerId);
        if (state != null) {
            state.setLastSnapshot(null);
        }
    }

    public void cleanup() {
        long nowMillis = System.currentTimeMillis();
        // Both configured durations are passed, measured against the current time, so the tracker
        // can expire entries by either window.
        recentDamageTracker.cleanup(nowMillis, config.recentDamage().durationMillis(), config.pvpThreat().durationMillis());
    }

    public void clearTransientState() {
        recentDamageTracker.clear();
        // States and their display settings survive; only snapshots and damage history are
        // dropped.
        states.values().forEach(state -> state.setLastSnapshot(null));
    }
}
