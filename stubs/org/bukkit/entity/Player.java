/* Stand-in for the Paper API (no registry serves it): only the members ThreatMeter and the stand-in server call. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;

public interface Player extends LivingEntity {
    boolean isOnline();

    int getFoodLevel();

    GameMode getGameMode();

    void playSound(Location location, String sound, float volume, float pitch);
}
