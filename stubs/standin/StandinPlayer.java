/* Stand-in for a player on the Paper server: its state, permissions, and all it is sent, kept and printed. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class StandinPlayer extends StandinEntity implements Player {
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();
    private double health = 20.0D;
    private double absorption;
    private double maxHealth = 20.0D;
    private int foodLevel = 20;
    private int remainingAir = 300;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    boolean online = true;

    StandinPlayer(StandinServer server, String name, Location location) {
        // Offline-mode id, so a player who joins again under the same name is the same player.
        super(server, EntityType.PLAYER, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * A permission granted or taken away by hand; others follow their plugin.yml default.
     */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, server.permissionDefault(permission, op));
    }

    @Override
    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    @Override
    public double getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(double absorption) {
        this.absorption = absorption;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? () -> maxHealth : null;
    }

    public void setMaxHealth(double maxHealth) {
        this.maxHealth = maxHealth;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    @Override
    public int getRemainingAir() {
        return remainingAir;
    }

    public void setRemainingAir(int remainingAir) {
        this.remainingAir = remainingAir;
    }

    /**
     * Fixed at 300, whereas Paper lets the maximum air be changed.
     */
    @Override
    public int getMaximumAir() {
        return 300;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * Damage with no entity behind it.
     */
    public void damage(double amount, DamageCause cause) {
        applyDamage(new EntityDamageEvent(this, cause, amount));
    }

    /**
     * Damage from an entity; a projectile's hit has the PROJECTILE cause.
     */
    public void damage(double amount, Entity source) {
        applyDamage(new EntityDamageByEntityEvent(source, this, source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK, amount));
    }

    private void applyDamage(EntityDamageEvent event) {
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Absorption soaks damage first and health stops at 0, with no armour or effects as on
        // Paper. For example, 4 damage against 1 absorption leaves 20 health at 17. The dead flag
        // lets the death event fire only once.
        double absorbed = Math.min(absorption, event.getFinalDamage());
        absorption -= absorbed;
        health = Math.max(0.0D, health - (event.getFinalDamage() - absorbed));
        if (health <= 0.0D && !dead) {
            dead = true;
            server.getPluginManager().callEvent(new PlayerDeathEvent(this));
        }
    }

    /**
     * Fires the teleport event; unless it is cancelled the player moves, and a move into another
     * world fires the world change after it.
     */
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        StandinWorld from = (StandinWorld) getWorld();
        from.entities.remove(this);
        location = event.getTo();
        ((StandinWorld) getWorld()).entities.add(this);
        if (from != getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(server.show(name, "chat", message));
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(server.show(name, "action bar", message));
    }

    @Override
    public void showBossBar(BossBar bar) {
        bossBars.add(bar);
        server.show(name, "boss bar shown", bar.name());
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) {
            server.show(name, "boss bar hidden", bar.name());
        }
    }

    @Override
    public void playSound(Location soundLocation, String sound, float volume, float pitch) {
        sounds.add(sound);
        System.out.println("[" + name + "] sound: " + sound);
    }

    /**
     * Chat lines as plain text, oldest first.
     */
    public List<String> messages() {
        return messages;
    }

    public List<String> actionBars() {
        return actionBars;
    }

    public List<BossBar> bossBars() {
        return bossBars;
    }

    public List<String> sounds() {
        return sounds;
    }
}
