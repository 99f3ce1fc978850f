/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /**
     * The registration of highest priority, or null when the service has none.
     */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    void unregisterAll(Plugin plugin);
}
