package com.pelmezo.threatmeter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandinPlayer;
import standin.StandinServer;
import standin.StandinWorld;

/**
 * The stand-in server with ThreatMeter loaded from plugin.yml, its data under a temporary folder.
 */
final class ServerFixture implements AutoCloseable {
    final Path root;
    final StandinServer server;
    final ThreatMeterPlugin plugin;
    final StandinWorld world;

    private ServerFixture(Path root) throws Exception {
        this.root = root;
        this.server = new StandinServer(root.toFile());
        this.plugin = (ThreatMeterPlugin) server.load();
        this.world = server.world("world");
    }

    /**
     * Overrides, given as path and value pairs, go into the data folder's config.yml before the
     * plugin loads; with none, the plugin writes its default.
     */
    static ServerFixture start(Path root, Object... overrides) throws Exception {
        if (overrides.length > 0) {
            writeConfig(root, overrides);
        }
        return new ServerFixture(root);
    }

    /**
     * Stops this server and starts a new one on the same folder.
     */
    ServerFixture restart() throws Exception {
        server.stop();
        return new ServerFixture(root);
    }

    static YamlConfiguration config(Object... overrides) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream in = ServerFixture.class.getClassLoader().getResourceAsStream("config.yml")) {
            config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (int i = 0; i < overrides.length; i += 2) {
            config.set((String) overrides[i], overrides[i + 1]);
        }
        return config;
    }

    static void writeConfig(Path root, Object... overrides) throws Exception {
        Path dataFolder = root.resolve("plugins/ThreatMeter");
        Files.createDirectories(dataFolder);
        config(overrides).save(dataFolder.resolve("config.yml").toFile());
    }

    StandinPlayer join(String name) {
        return server.join(name, new Location(world, 0.5D, 64.0D, 0.5D));
    }

    List<String> log() {
        return server.log();
    }

    @Override
    public void close() {
        server.stop();
    }
}
