/* The README's example on the stand-in Paper server: starts it with ThreatMeter, plays a short scene, and stops it. */
package standin;

import java.nio.file.Files;

import dev.thunder.minecraftplugins.teamwork.SimpleTeamworkApi;
import dev.thunder.minecraftplugins.teamwork.TeamworkApi;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.ServicePriority;

public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        StandinServer server = new StandinServer(Files.createTempDirectory("threatmeter-example").toFile());
        // Registered as the Teamwork plug-in would register it; nobody is trusted yet.
        server.register(TeamworkApi.class, new SimpleTeamworkApi(), null, ServicePriority.Normal);
        server.load();

        StandinWorld world = server.world("world");
        world.setLightLevel(0, 64, 0, 0);
        world.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
        world.spawn(EntityType.SKELETON, 0.5, 64, 7.5);
        world.spawn(EntityType.CREEPER, -10.5, 64, 4.5);
        StandinPlayer steve = server.join("Steve", new Location(world, 0.5, 64, 0.5));
        steve.setOp(true);
        steve.setFoodLevel(5);
        StandinPlayer alex = server.join("Alex", new Location(world, 20.5, 64, 0.5));
        steve.damage(4.0D, world.spawnArrow(alex));

        server.tick(40);
        server.dispatch(steve, "/threatmeter");
        server.dispatch(steve, "/threatmeter debug");
        server.dispatch(steve, "/threatmeter toggle");
        server.dispatch(server.console(), "threatmeter storage");
        server.stop();
    }
}
