/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable, CommandSender {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    EntityType getType();

    int getFireTicks();

    float getFallDistance();

    boolean isDead();

    /**
     * Other entities in the box of these half-extents around this one.
     */
    List<Entity> getNearbyEntities(double x, double y, double z);
}
