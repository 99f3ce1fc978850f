/* Stand-in for the Teamwork plug-in's service (not published): the member that ThreatMeter calls. */
package dev.thunder.minecraftplugins.teamwork;

import java.util.UUID;

public interface TeamworkApi {
    /**
     * How many of the player's trusted teammates are online now.
     */
    int activeTrustedTeammateCount(UUID playerId);
}
