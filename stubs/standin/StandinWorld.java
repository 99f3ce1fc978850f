/* Stand-in for a Minecraft world on the Paper server: blocks with a material and a light level, and entities at locations. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/**
 * Every block is AIR with light 15 until it is set.
 */
public final class StandinWorld implements World {
    private final StandinServer server;
    private final String name;
    private final Map<List<Integer>, Material> materials = new HashMap<>();
    private final Map<List<Integer>, Byte> lightLevels = new HashMap<>();
    final List<StandinEntity> entities = new ArrayList<>();

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(x, y, z);
    }

    public void setLightLevel(int x, int y, int z, int level) {
        lightLevels.put(List.of(x, y, z), (byte) level);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        // Entities are matched by their location point alone. Bukkit instead tests whether each
        // entity's bounding box meets the box of half-widths x, y and z around the location.
        return entities.stream()
                .filter(entity -> Math.abs(entity.getLocation().getX() - location.getX()) <= x
                        && Math.abs(entity.getLocation().getY() - location.getY()) <= y
                        && Math.abs(entity.getLocation().getZ() - location.getZ()) <= z)
                .map(Entity.class::cast)
                .toList();
    }

    public StandinEntity spawn(EntityType type, double x, double y, double z) {
        Location location = new Location(this, x, y, z);
        StandinEntity entity = switch (type) {
            case BEE, WOLF, IRON_GOLEM -> new StandinEntity(server, type, location);
            default -> new StandinEntity.Monster(server, type, location);
        };
        entities.add(entity);
        return entity;
    }

    /**
     * An arrow at the shooter's location, as if just shot.
     */
    public StandinEntity.Arrow spawnArrow(LivingEntity shooter) {
        StandinEntity.Arrow arrow = new StandinEntity.Arrow(server, shooter);
        entities.add(arrow);
        return arrow;
    }

    /**
     * False when a block that is not AIR lies on the straight line between the two points.
     */
    boolean clearLine(Location from, Location to) {
        double distance = from.distance(to);
        for (double step = 0.0D; step <= distance; step += 0.1D) {
            double share = distance == 0.0D ? 0.0D : step / distance;
            Location point = new Location(this,
                    from.getX() + (to.getX() - from.getX()) * share,
                    from.getY() + (to.getY() - from.getY()) * share,
                    from.getZ() + (to.getZ() - from.getZ()) * share);
            if (point.getBlock().getType() != Material.AIR) {
                return false;
            }
        }
        return true;
    }

    private final class StandinBlock implements Block {
        private final List<Integer> position;

        private StandinBlock(int x, int y, int z) {
            this.position = List.of(x, y, z);
        }

        @Override
        public Material getType() {
            return materials.getOrDefault(position, Material.AIR);
        }

        @Override
        public void setType(Material type) {
            materials.put(position, type);
        }

        @Override
        public byte getLightLevel() {
            return lightLevels.getOrDefault(position, (byte) 15);
        }

        @Override
        public Block getRelative(int modX, int modY, int modZ) {
            return getBlockAt(position.get(0) + modX, position.get(1) + modY, position.get(2) + modZ);
        }
    }
}
