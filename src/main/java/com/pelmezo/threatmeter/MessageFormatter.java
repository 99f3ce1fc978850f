/*
 * Builds Adventure components from configured text in two steps. First, {key} placeholders are
 * replaced by plain string substitution. Then a shared serializer parses ampersand colour codes.
 * The message variant adds the configured prefix first; raw does not.
 */
package com.pelmezo.threatmeter;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageFormatter {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private MessageFormatter() {
    }

    public static Component message(ThreatMeterConfig config, String rawMessage, Map<String, String> placeholders) {
        // The prefix is joined before substitution, so {key} tokens inside the prefix are replaced
        // as well.
        String formatted = config.messages().prefix() + rawMessage;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Values are inserted before colour parsing, so an ampersand code inside a value is
            // rendered as colour too.
            formatted = formatted.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return LEGACY.deserialize(formatted);
    }

    public static Component raw(String rawMessage, Map<String, String> placeholders) {
        String formatted = rawMessage;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            formatted = formatted.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return LEGACY.deserialize(formatted);
    }
}
