/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
