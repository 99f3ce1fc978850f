package com.pelmezo.threatmeter;

import java.util.Locale;

/**
 * How a player's threat level is shown. Parsing matches ThreatLevel.parse.
 */
public enum DisplayMode {
    ACTIONBAR,
    BOSSBAR,
    CHAT_ON_CHANGE,
    OFF;

    /**
     * Trims, turns '-' into '_' and ignores case, so " chat-on-change " gives CHAT_ON_CHANGE. Null
     * or unknown names return the fallback.
     */
    public static DisplayMode parse(final String raw, final DisplayMode fallback) {
        if (raw == null) {
            return fallback;
        }
        try {
            return DisplayMode.valueOf(raw.trim().replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
