/* Stand-in for an entity on the Paper server: a type at a location in a world, with metadata. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.projectiles.ProjectileSource;

public class StandinEntity implements Entity {
    protected final StandinServer server;
    private final EntityType type;
    private final UUID uniqueId;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    protected Location location;
    protected int fireTicks;
    protected boolean dead;

    StandinEntity(StandinServer server, EntityType type, Location location, UUID uniqueId) {
        this.server = server;
        this.type = type;
        this.location = location;
        this.uniqueId = uniqueId;
    }

    StandinEntity(StandinServer server, EntityType type, Location location) {
        this(server, type, location, UUID.randomUUID());
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    /**
     * Always 0 here, whereas Paper reports how far the entity has fallen.
     */
    @Override
    public float getFallDistance() {
        return 0.0F;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        nearby.remove(this);
        return nearby;
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return List.copyOf(metadata.getOrDefault(metadataKey, List.of()));
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        metadata.computeIfAbsent(metadataKey, ignored -> new ArrayList<>()).add(newMetadataValue);
    }

    /**
     * Eye to eye, 1.5 blocks above each location. Players and mobs take it as LivingEntity's.
     */
    public boolean hasLineOfSight(Entity other) {
        // Uses a fixed 1.5-block eye height for every type, whereas Paper uses each entity's own
        // eye height.
        return other.getWorld() == getWorld() && ((StandinWorld) getWorld()).clearLine(eye(location), eye(other.getLocation()));
    }

    private static Location eye(Location location) {
        return new Location(location.getWorld(), location.getX(), location.getY() + 1.5D, location.getZ());
    }

    @Override
    public String getName() {
        return type.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    public static final class Arrow extends StandinEntity implements Projectile {
        private final ProjectileSource shooter;

        Arrow(StandinServer server, LivingEntity shooter) {
            super(server, EntityType.ARROW, shooter.getLocation());
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }

    /**
     * A hostile mob at full health, out of water: on Paper, monsters (endermen and piglins too),
     * slimes, ghasts and the like are Enemy.
     */
    public static final class Monster extends StandinEntity implements Enemy {
        Monster(StandinServer server, EntityType type, Location location) {
            super(server, type, location);
        }

        /**
         * Every monster reports 20 health, no absorption and full air whatever its type, whereas
         * on Paper these vary by mob and state.
         */
        @Override
        public double getHealth() {
            return 20.0D;
        }

        @Override
        public double getAbsorptionAmount() {
            return 0.0D;
        }

        @Override
        public AttributeInstance getAttribute(Attribute attribute) {
            return attribute == Attribute.MAX_HEALTH ? () -> 20.0D : null;
        }

        @Override
        public int getRemainingAir() {
            return 300;
        }

        @Override
        public int getMaximumAir() {
            return 300;
        }
    }
}
