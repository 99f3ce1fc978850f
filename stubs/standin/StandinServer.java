/* Stand-in for the Paper server: loads the plug-in from its plugin.yml, ticks its tasks, and passes it events, commands and services. */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server, PluginManager, ServicesManager {
    private final File root;
    private final StandinScheduler scheduler = new StandinScheduler();
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new HashMap<>();
    private final StandinConsole console = new StandinConsole(this);
    private final List<String> log = new ArrayList<>();
    private JavaPlugin plugin;

    /**
     * A server whose plugins keep their data under root/plugins.
     */
    public StandinServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml from the class path, creates its main class, registers its commands and
     * permissions, and enables it. A throw from onEnable is logged and disables it again.
     */
    public JavaPlugin load() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml on the class path");
            }
            // Read as plain maps: permission names hold dots, which config paths would split.
            description = new Yaml().load(in);
        }
        // Bukkit rejects a plugin.yml that lacks a name, version or main, but this stub turns a
        // missing value into the text null and goes on.
        String name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, new Meta(name, version), new File(root, "plugins/" + name), pluginLogger(name));
        // Only the usage is read. The aliases, description, permission and permission-message,
        // which the server applies, are ignored here, so a command answers to its own name only
        // and not to a plugin-prefixed form.
        section(description, "commands").forEach((command, settings) -> {
            PluginCommand pluginCommand = new PluginCommand(command, plugin);
            pluginCommand.setUsage(String.valueOf(settings.getOrDefault("usage", "/" + command)));
            commands.put(command.toLowerCase(Locale.ROOT), pluginCommand);
        });
        section(description, "permissions").forEach((permission, settings) ->
                permissionDefaults.put(permission, String.valueOf(settings.getOrDefault("default", "op"))));
        System.out.println("[Server] Enabling " + name + " v" + version);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name + " (Is it up to date?)", exception);
            disable();
        }
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> description, String key) {
        return description.get(key) instanceof Map<?, ?> section ? (Map<String, Map<String, Object>>) section : Map.of();
    }

    /**
     * Disables the plugin as the server does at shutdown.
     */
    public void stop() {
        if (plugin != null && plugin.isEnabled()) {
            System.out.println("[Server] Disabling " + plugin.getName());
            disable();
        }
        System.out.println("[Server] Stopped");
    }

    private void disable() {
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        scheduler.cancelTasks(plugin);
        unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public StandinWorld world(String name) {
        return worlds.computeIfAbsent(name, ignored -> new StandinWorld(this, name));
    }

    public StandinPlayer join(String name, Location location) {
        StandinPlayer player = new StandinPlayer(this, name, location);
        players.put(name.toLowerCase(Locale.ROOT), player);
        ((StandinWorld) location.getWorld()).entities.add(player);
        System.out.println("[Server] " + name + " joined " + location);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandinPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        ((StandinWorld) player.getWorld()).entities.remove(player);
        player.online = false;
        System.out.println("[Server] " + player.getName() + " left");
    }

    public StandinConsole console() {
        return console;
    }

    /**
     * Runs a command line typed by a player or the console, with or without its leading slash.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        // Unlike the server, this stub calls no PlayerCommandPreprocessEvent or ServerCommandEvent
        // before the command runs, so listeners for those events never see these lines.
        System.out.println("[" + sender.getName() + "] typed: " + commandLine);
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * The completions for a partly typed line; a trailing space starts a new, empty argument.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        // No TabCompleteEvent is called here, unlike on the server.
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * plugin.yml's default for the permission: true, false, op or not op; an unknown permission
     * is for operators.
     */
    boolean permissionDefault(String permission, boolean op) {
        // Only true, false, notop and !op are read as such, with spaces taken out first. Other
        // spellings that Bukkit accepts, such as notoperator, fall through to the op default here.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT).replace(" ", "")) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op" -> !op;
            default -> op;
        };
    }

    /**
     * Prints what a player or the console is sent and returns it as plain text.
     */
    String show(String recipient, String kind, Component component) {
        String text = plain(component);
        System.out.println("[" + recipient + "] " + kind + ": " + text);
        return text;
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent textComponent ? textComponent.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    /**
     * The plugin's log lines, oldest first.
     */
    public List<String> log() {
        return log;
    }

    private Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown());
                log.add(line);
                System.out.println(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public int activeTaskCount(Plugin owner) {
        return scheduler.activeTaskCount(owner);
    }

    /**
     * Registers every @EventHandler method with the handler list of its event class, found through
     * the static getHandlerList of that class or the nearest superclass that has one.
     */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // The server throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException with the same message.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        // This stub searches only the methods that the listener class declares itself, while
        // Bukkit also takes the public handlers it inherits. A handler with the wrong parameters
        // is skipped silently here, where Bukkit logs it.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlerList(method.getParameterTypes()[0]).register(
                    new RegisteredListener(listener, method, handler.priority(), owner, handler.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Try the superclass.
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("Cannot read the handler list of " + type.getName(), exception);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + eventClass.getName());
    }

    /**
     * Runs the event's handlers by priority; a handler that throws is logged and the rest still run.
     */
    @Override
    public void callEvent(Event event) {
        // Bukkit skips the listeners of a plugin that is not enabled, but this stub calls every
        // registered one.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            try {
                listener.callEvent(event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                listener.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + listener.getPlugin().getName(), cause);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin owner, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> registrations = services.computeIfAbsent(service, ignored -> new ArrayList<>());
        // Bukkit calls a ServiceRegisterEvent for each registration, and none is called here.
        registrations.add(new RegisteredServiceProvider<>(provider, priority, owner));
        registrations.sort(Comparator.comparing((RegisteredServiceProvider<?> registration) -> registration.getPriority()).reversed());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registrations = services.getOrDefault(service, List.of());
        return registrations.isEmpty() ? null : (RegisteredServiceProvider<T>) registrations.get(0);
    }

    @Override
    public void unregisterAll(Plugin owner) {
        // Bukkit calls a ServiceUnregisterEvent for each removed provider, and none is called
        // here.
        services.values().forEach(registrations -> registrations.removeIf(registration -> registration.getPlugin() == owner));
    }

    private record Meta(String getName, String getVersion) implements PluginMeta {
    }
}
