/* Stand-in for the Teamwork plug-in (not published): keeps who trusts whom, registered as its TeamworkApi service. */
package dev.thunder.minecraftplugins.teamwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SimpleTeamworkApi implements TeamworkApi {
    private final Map<UUID, Set<UUID>> trusted = new HashMap<>();

    public void trust(UUID playerId, UUID teammateId) {
        trusted.computeIfAbsent(playerId, ignored -> new HashSet<>()).add(teammateId);
    }

    @Override
    public int activeTrustedTeammateCount(UUID playerId) {
        Set<UUID> teammates = trusted.getOrDefault(playerId, Set.of());
        return (int) Bukkit.getOnlinePlayers().stream().map(Player::getUniqueId).filter(teammates::contains).count();
    }
}
