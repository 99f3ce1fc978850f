/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads and writes the sections as YAML through SnakeYAML, in block style.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map.", null);
        }
        map.clear();
        if (loaded != null) {
            ((Map<?, ?>) loaded).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    /**
     * A missing file gives an empty configuration; an unreadable one is logged and gives an empty
     * configuration too.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // Nothing stored yet.
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }
}
