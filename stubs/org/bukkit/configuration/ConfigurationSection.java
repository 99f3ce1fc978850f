/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Paths are keys joined by dots, so "display.bossbar.title" reads the title key of the bossbar
 * section inside the display section.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Object get(String path);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
