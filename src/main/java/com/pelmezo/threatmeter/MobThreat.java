/*
 * Immutable record of one mob's threat contribution and boss flag.
 */
package com.pelmezo.threatmeter;

public record MobThreat(String key, String label, double baseWeight, double distance, boolean boss) {
}
