/*
 * Five ordered threat levels with severities 0 to 4 and display names. The comparisons use
 * severity, not declaration order.
 */
package com.pelmezo.threatmeter;

import java.util.Locale;

public enum ThreatLevel {
    SAFE(0, "SAFE"),
    LOW(1, "LOW"),
    MODERATE(2, "MODERATE"),
    HIGH(3, "HIGH"),
    EXTREME(4, "EXTREME");

    private final int severity;
    private final String displayName;

    ThreatLevel(final int severity, final String displayName) {
        this.severity = severity;
        this.displayName = displayName;
    }

    public int severity() {
        return severity;
    }

    public String displayName() {
        return displayName;
    }

    public boolean atLeast(final ThreatLevel other) {
        return this.severity >= other.severity;
    }

    public boolean higherThan(final ThreatLevel other) {
        return this.severity > other.severity;
    }

    /**
     * Trims the input, maps hyphens to underscores and uppercases it: " extreme " gives EXTREME.
     * Null or an unknown name such as "very-high" returns the fallback.
     */
    public static ThreatLevel parse(final String raw, final ThreatLevel fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return ThreatLevel.valueOf(raw.trim().replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
