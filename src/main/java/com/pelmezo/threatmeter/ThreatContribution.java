/*
 * Holds one keyed, labelled amount that adds to or subtracts from a threat score.
 */
package com.pelmezo.threatmeter;

public record ThreatContribution(String key, String label, double amount, String detail) {
}
