/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    /**
     * Entities whose location lies in the box of these half-extents around the location.
     */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
}
