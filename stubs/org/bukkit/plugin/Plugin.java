/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getLogger();
}
