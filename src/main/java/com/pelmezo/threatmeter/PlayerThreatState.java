/*
 * Mutable per-player state. Only displayEnabled is saved by PlayerSettingsStorage; the last
 * snapshot and the display and alert times live in memory only.
 */
package com.pelmezo.threatmeter;

public final class PlayerThreatState {
    private boolean displayEnabled;
    /**
     * Null until first set, since the constructor leaves it unset.
     */
    private ThreatSnapshot lastSnapshot;
    /**
     * Both times start at zero, so elapsed time measured from a real clock is very large for a new
     * state.
     */
    private long lastDisplayMillis;
    private long lastAlertMillis;

    public PlayerThreatState(boolean displayEnabled) {
        this.displayEnabled = displayEnabled;
    }

    public boolean displayEnabled() {
        return displayEnabled;
    }

    public void setDisplayEnabled(boolean displayEnabled) {
        this.displayEnabled = displayEnabled;
    }

    public ThreatSnapshot lastSnapshot() {
        return lastSnapshot;
    }

    public void setLastSnapshot(ThreatSnapshot lastSnapshot) {
        this.lastSnapshot = lastSnapshot;
    }

    public long lastDisplayMillis() {
        return lastDisplayMillis;
    }

    public void setLastDisplayMillis(long lastDisplayMillis) {
        this.lastDisplayMillis = lastDisplayMillis;
    }

    public long lastAlertMillis() {
        return lastAlertMillis;
    }

    public void setLastAlertMillis(long lastAlertMillis) {
        this.lastAlertMillis = lastAlertMillis;
    }
}
