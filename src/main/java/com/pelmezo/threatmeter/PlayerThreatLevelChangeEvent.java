/*
 * Bukkit event reporting a player's change from one ThreatLevel to another, together with the
 * ThreatSnapshot behind it. It only carries values; whoever constructs it decides when it fires.
 * Bukkit's event system finds listeners through the static getHandlerList.
 */
package com.pelmezo.threatmeter;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

public final class PlayerThreatLevelChangeEvent extends Event {
    /**
     * Shared by all instances; getHandlers and getHandlerList must return this same list for
     * listener registration to work.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ThreatLevel oldLevel;
    private final ThreatLevel newLevel;
    private final ThreatSnapshot snapshot;

    public PlayerThreatLevelChangeEvent(Player player, ThreatLevel oldLevel, ThreatLevel newLevel, ThreatSnapshot snapshot) {
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.snapshot = snapshot;
    }

    public Player player() {
        return player;
    }

    public ThreatLevel oldLevel() {
        return oldLevel;
    }

    public ThreatLevel newLevel() {
        return newLevel;
    }

    public ThreatSnapshot snapshot() {
        return snapshot;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
