/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.attribute;

public interface Attribute {
    Attribute MAX_HEALTH = new Attribute() {
        @Override
        public String toString() {
            return "max_health";
        }
    };
}
