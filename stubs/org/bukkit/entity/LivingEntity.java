/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();

    double getAbsorptionAmount();

    AttributeInstance getAttribute(Attribute attribute);

    int getRemainingAir();

    int getMaximumAir();

    boolean hasLineOfSight(Entity other);
}
