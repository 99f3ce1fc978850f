/*
 * Handles the threatmeter command and its tab completion, dispatching the first argument to a
 * handler for status, toggle, debug, storage, save, backup, reload or help. The base command
 * permission gates everything, and each handler then checks its own permission through has, where
 * the admin permission also grants every specific one. Status and debug get their snapshot from
 * the plugin through resolveSnapshot, which targets the sender or, for admins, a named online
 * player. Configurable messages are rendered through MessageFormatter with the current config,
 * while fixed texts are built directly as Adventure components.
 */
package com.pelmezo.threatmeter;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class ThreatCommand implements CommandExecutor, TabCompleter {

    /**
     * Acts as a wildcard in has, and it is the only permission that allows targeting another
     * player in status or in tab completion.
     */
    private static final String ADMIN_PERMISSION = "threatmeter.admin";

    /**
     * The config is read from plugin.service() at each use rather than cached, so messages pick up
     * a reload without re-registering this command.
     */
    private final ThreatMeterPlugin plugin;

    public ThreatCommand(ThreatMeterPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the usage text itself. No arguments behaves as
     * status with no target, and any unknown subcommand shows help.
     */
    @Override
    public boolean onCommand(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String label,
            @NotNull String[] args
    ) {
        if (!has(sender, "threatmeter.command")) {
            deny(sender);
            return true;
        }
        if (args.length == 0) {
            status(sender, args);
            return true;
        }

        // Lowercasing with Locale.ROOT avoids locale-specific case rules changing how subcommand
        // names match.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> status(sender, args);
            case "toggle" -> toggle(sender);
            case "debug" -> debug(sender);
            case "storage" -> storage(sender);
            case "save" -> save(sender);
            case "backup" -> backup(sender);
            case "reload" -> reload(sender);
            case "help" -> help(sender);
            default -> help(sender);
        }
        return true;
    }

    /**
     * Offers player names as the second argument only for status and only to admins, matching what
     * resolveSnapshot will accept for a named target.
     */
    @Override
    public List<String> onTabComplete(
            @NotNull CommandSender sender,
            @NotNull Command command,
            @NotNull String alias,
            @NotNull String[] args
    ) {
        if (!has(sender, "threatmeter.command")) {
            return List.of();
        }
        if (args.length == 1) {
            return matching(List.of("status", "toggle", "debug", "storage", "save", "backup", "reload", "help"), args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("status") && has(sender, ADMIN_PERMISSION)) {
            return matching(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        return List.of();
    }

    /**
     * Either the status or the view permission is enough.
     */
    private void status(CommandSender sender, String[] args) {
        if (!has(sender, "threatmeter.status") && !has(sender, "threatmeter.view")) {
            deny(sender);
            return;
        }
        // The console has no snapshot of its own, so a bare status from it shows the storage
        // summary instead.
        if (args.length < 2 && !(sender instanceof Player)) {
            storageStatus(sender);
            return;
        }

        // resolveSnapshot sends its own message for the cases it rejects; an empty result here
        // just ends the command.
        Optional<ThreatSnapshot> snapshot = resolveSnapshot(sender, args.length >= 2 ? args[1] : null);
        if (snapshot.isEmpty()) {
            return;
        }
        sendStatus(sender, snapshot.orElseThrow());
    }

    /**
     * The player check comes before the permission check, so the console gets the player-only
     * message regardless of its permissions. toggleDisplay returns the new state, and turning the
     * display off removes the boss bar right away.
     */
    private void toggle(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(format(plugin.service().config().messages().playerOnly(), Map.of()));
            return;
        }
        if (!has(sender, "threatmeter.toggle")) {
            deny(sender);
            return;
        }

        boolean enabled = plugin.service().toggleDisplay(player.getUniqueId());
        if (!enabled) {
            plugin.displayService().removeBossBar(player);
        }
        sender.sendMessage(format(
                enabled
                        ? plugin.service().config().messages().toggleOn()
                        : plugin.service().config().messages().toggleOff(),
                Map.of()
        ));
    }

    /**
     * Always uses the sender's own snapshot, since it passes no name. It prints the top
     * debugMaxContributions entries, then the final score and level.
     */
    private void debug(CommandSender sender) {
        if (!has(sender, "threatmeter.debug")) {
            deny(sender);
            return;
        }
        Optional<ThreatSnapshot> snapshot = resolveSnapshot(sender, null);
        if (snapshot.isEmpty()) {
            return;
        }
        ThreatSnapshot threatSnapshot = snapshot.orElseThrow();

        sender.sendMessage(format(plugin.service().config().messages().debugHeader(), Map.of()));
        for (ThreatContribution contribution : threatSnapshot.topContributions(
                plugin.service().config().display().debugMaxContributions()
        )) {
            sender.sendMessage(Component.text(
                    String.format(Locale.ROOT, "%+.1f %s (%s)", contribution.amount(), contribution.label(), contribution.detail()),
                    NamedTextColor.YELLOW
            ));
        }
        sender.sendMessage(Component.text(
                String.format(Locale.ROOT, "Final score: %.1f, Level: %s", threatSnapshot.score(), threatSnapshot.level().displayName()),
                NamedTextColor.GRAY
        ));
    }

    private void reload(CommandSender sender) {
        if (!has(sender, "threatmeter.reload")) {
            deny(sender);
            return;
        }
        // False means the reload was aborted because player settings could not be saved. The
        // success message is read after the reload, so it uses the new config's text.
        if (!plugin.reloadThreatMeter()) {
            sender.sendMessage(Component.text(
                    "ThreatMeter reload aborted because player settings could not be saved. Check console.",
                    NamedTextColor.RED
            ));
            return;
        }
        sender.sendMessage(format(plugin.service().config().messages().reload(), Map.of()));
    }

    private void storage(CommandSender sender) {
        if (!has(sender, "threatmeter.storage")) {
            deny(sender);
            return;
        }
        storageStatus(sender);
    }

    /**
     * Shared by the storage subcommand and by console status. The storage line is green or red
     * depending on storageHealthy, and an issue line appears only when storageIssue has a value.
     */
    private void storageStatus(CommandSender sender) {
        ThreatService service = plugin.service();
        ThreatMeterConfig config = service.config();
        NamedTextColor storageColor = service.storageHealthy() ? NamedTextColor.GREEN : NamedTextColor.RED;

        sender.sendMessage(Component.text("ThreatMeter " + plugin.getPluginMeta().getVersion(), NamedTextColor.AQUA));
        sender.sendMessage(Component.text(
                "Tracked players: " + service.trackedPlayerCount()
                        + ", display enabled: " + service.displayEnabledCount()
                        + ", dirty: " + service.dirty(),
                NamedTextColor.GRAY
        ));
        sender.sendMessage(Component.text(
                "Scan: every " + config.scan().intervalTicks() + " ticks, display mode: " + config.display().mode()
                        + ", save: every " + config.storage().saveIntervalTicks() + " ticks",
                NamedTextColor.GRAY
        ));
        sender.sendMessage(Component.text("Storage: " + service.storageDescription(), storageColor));
        service.storageIssue().ifPresent(issue ->
                sender.sendMessage(Component.text("Storage issue: " + issue, NamedTextColor.RED))
        );
    }

    /**
     * The player count shown is read after the save completes.
     */
    private void save(CommandSender sender) {
        if (!has(sender, "threatmeter.save")) {
            deny(sender);
            return;
        }
        if (plugin.service().save()) {
            sender.sendMessage(Component.text(
                    "Saved ThreatMeter settings for " + plugin.service().trackedPlayerCount() + " player(s).",
                    NamedTextColor.GREEN
            ));
        } else {
            sender.sendMessage(Component.text("ThreatMeter player settings could not be saved. Check console.", NamedTextColor.RED));
        }
    }

    /**
     * Only the backup's parent folder and file name are shown, never its full path.
     */
    private void backup(CommandSender sender) {
        if (!has(sender, "threatmeter.backup")) {
            deny(sender);
            return;
        }
        Optional<File> backupFile = plugin.service().backupSettings();
        if (backupFile.isPresent()) {
            sender.sendMessage(Component.text(
                    "Created ThreatMeter backup: " + displayBackupPath(backupFile.orElseThrow()),
                    NamedTextColor.GREEN
            ));
        } else {
            sender.sendMessage(Component.text("ThreatMeter backup could not be created. Check console.", NamedTextColor.RED));
        }
    }

    private void help(CommandSender sender) {
        sender.sendMessage(Component.text("Threat Meter commands:", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/threatmeter - show current threat", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/threatmeter status [player] - show threat details", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/threatmeter toggle - toggle your display", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/threatmeter debug - show score breakdown", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/threatmeter storage - show storage and runtime status", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/threatmeter save - save player settings", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/threatmeter backup - back up player settings", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/threatmeter reload - reload config", NamedTextColor.YELLOW));
    }

    /**
     * A null name means the sender itself, which must then be a player. A named target requires
     * the admin permission and an exact-name match against online players. Every rejection sends
     * its own message before returning empty.
     */
    private Optional<ThreatSnapshot> resolveSnapshot(CommandSender sender, String playerName) {
        Player target;
        if (playerName == null) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(format(plugin.service().config().messages().playerOnly(), Map.of()));
                return Optional.empty();
            }
            target = player;
        } else {
            if (!has(sender, ADMIN_PERMISSION)) {
                deny(sender);
                return Optional.empty();
            }
            target = Bukkit.getPlayerExact(playerName);
            if (target == null) {
                sender.sendMessage(Component.text("Unknown player.", NamedTextColor.RED));
                return Optional.empty();
            }
        }

        // The snapshot may still be empty here, depending on what the plugin returns for this
        // player.
        return plugin.snapshotForCommand(target);
    }

    /**
     * The header and summary line use configurable templates with level, score and max_score
     * placeholders, and the remaining lines are fixed text built from the snapshot's flags and
     * hostile count.
     */
    private void sendStatus(CommandSender sender, ThreatSnapshot snapshot) {
        ThreatMeterConfig config = plugin.service().config();
        sender.sendMessage(format(config.messages().statusHeader(), Map.of()));
        sender.sendMessage(format(config.messages().statusLine(), placeholders(config, snapshot)));
        sender.sendMessage(Component.text("Nearby hostiles: " + snapshot.nearbyHostileCount(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Recent damage: " + yesNo(snapshot.recentlyDamaged()), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Low health: " + yesNo(snapshot.lowHealth()), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Dark area: " + yesNo(snapshot.darkArea()), NamedTextColor.GRAY));
    }

    private String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * Holding the admin permission satisfies every check that goes through this method.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission(ADMIN_PERMISSION);
    }

    private void deny(CommandSender sender) {
        sender.sendMessage(format(plugin.service().config().messages().noPermission(), Map.of()));
    }

    /**
     * Passes the current config at call time, so templates render with the settings in effect
     * after any reload.
     */
    private Component format(String template, Map<String, String> placeholders) {
        return MessageFormatter.message(plugin.service().config(), template, placeholders);
    }

    /**
     * The score keeps one decimal and the maximum none, so a score of 42.36 out of 100.0 renders
     * as "42.4" and "100".
     */
    private Map<String, String> placeholders(ThreatMeterConfig config, ThreatSnapshot snapshot) {
        return Map.of(
                "level", snapshot.level().displayName(),
                "score", String.format(Locale.ROOT, "%.1f", snapshot.score()),
                "max_score", String.format(Locale.ROOT, "%.0f", config.score().max())
        );
    }

    /**
     * Matching is a case-insensitive prefix test, so an empty prefix returns every option, sorted
     * case-insensitively.
     */
    private List<String> matching(List<String> options, String prefix) {
        String normalizedPrefix = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * A file at a/b/c.yml is shown as b/c.yml, and a file with no parent is shown by name alone.
     */
    private String displayBackupPath(File backupFile) {
        File parent = backupFile.getParentFile();
        if (parent == null) {
            return backupFile.getName();
        }
        return parent.getName() + "/" + backupFile.getName();
    }
}
