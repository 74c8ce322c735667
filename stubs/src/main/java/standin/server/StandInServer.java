// Stand-in server (host part): a Minecraft server that loads plugins/*.jar by plugin.yml, runs them on the Bukkit API
// stand-in and takes console lines (join, quit, as, click, kill, papi, wait, stop, discord ..., console commands).
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.google.gson.Gson;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import standin.discord.DiscordStandIn;

/**
 * Keeps the server's state (properties, known names, online players, commands) in one object that
 * serves as Bukkit's server. Plug-in loading, stopping and every console line other than chat,
 * wait, stop and discord go through scheduler.call, and every printed line is kept for output().
 */
public final class StandInServer implements Server {
    private record Offline(StandInServer server, UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public boolean hasPlayedBefore() {
            return server.knownNames.containsKey(getUniqueId);
        }

        @Override
        public Player getPlayer() {
            return server.getPlayer(getUniqueId);
        }
    }

    private record CachedName(String name, String uuid) {
    }

    private final Path folder;
    private final Properties properties = new Properties();
    private final List<String> output = new ArrayList<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    /** Names of the players that have ever joined (usercache.json), so offline players keep their names. */
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final List<URLClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public long getTime() {
            return scheduler.currentTick() % 24000;
        }
    };
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("CONSOLE: " + message);
        }

        @Override
        public void sendMessage(String... messages) {
            for (String message : messages) sendMessage(message);
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private volatile boolean stopped;

    private StandInServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath();
        Files.createDirectories(this.folder.resolve("plugins"));
        Path propertiesFile = this.folder.resolve("server.properties");
        properties.setProperty("motd", "A Minecraft Server");
        properties.setProperty("server-ip", "");
        properties.setProperty("max-players", "20");
        properties.setProperty("online-mode", "false");
        if (Files.exists(propertiesFile)) {
            try (Reader reader = Files.newBufferedReader(propertiesFile)) {
                properties.load(reader);
            }
        } else {
            try (Writer writer = Files.newBufferedWriter(propertiesFile)) {
                properties.store(writer, "Minecraft server properties");
            }
        }
        Path cache = this.folder.resolve("usercache.json");
        if (Files.exists(cache)) {
            try (Reader reader = Files.newBufferedReader(cache)) {
                for (CachedName entry : new Gson().fromJson(reader, CachedName[].class)) knownNames.put(UUID.fromString(entry.uuid()), entry.name());
            }
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String text = formatter.formatMessage(record);
                print(record.getLevel() == Level.INFO ? text : record.getLevel() + ": " + text);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        scheduler = new StandInScheduler(logger);
    }

    /** Starts a server in the folder (made if missing, with plugins/), sets it as Bukkit's server; no console reading. */
    public static StandInServer start(Path serverFolder) {
        StandInServer server;
        try {
            server = new StandInServer(serverFolder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            Bukkit.setServer(server);
        } catch (RuntimeException e) {
            server.scheduler.shutdown();
            throw e;
        }
        server.logger.info("Starting stand-in server in " + server.folder);
        PlaceholderAPIPlugin placeholderApi = new PlaceholderAPIPlugin();
        placeholderApi.init(server, new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin.class.getName()),
                server.folder.resolve("plugins/PlaceholderAPI").toFile(), null);
        server.pluginManager.addPlugin(placeholderApi);
        placeholderApi.setEnabled(true);
        try {
            DiscordStandIn.start();
        } catch (Throwable t) {
            server.logger.log(Level.WARNING, "Discord stand-in did not start", t);
        }
        return server;
    }

    /**
     * Loads a plug-in jar or class folder by its plugin.yml and enables it. Classes are looked up in the server first,
     * so a folder that is already on the class path gives the same classes.
     */
    public Plugin loadPlugin(URL jarOrClassesFolder) {
        return scheduler.call(() -> {
            URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesFolder}, StandInServer.class.getClassLoader());
            loaders.add(loader);
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + jarOrClassesFolder);
            PluginDescriptionFile description;
            try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(reader);
            }
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, folder.resolve("plugins").resolve(description.getName()).toFile(), loader);
            // Only each command's own name is registered, lower-cased; unlike Bukkit, its aliases
            // from plugin.yml and the pluginname:command form are not found by dispatch or
            // getPluginCommand.
            description.getCommands().forEach((name, props) -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin, props)));
            description.getPermissions().forEach((name, props) -> {
                // Only a default of true is recorded; Bukkit also gives the op and not op defaults
                // their meaning, which this stub does not record.
                if ("true".equals(String.valueOf(props.get("default")))) defaultPermissions.add(name);
            });
            pluginManager.addPlugin(plugin);
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + description.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                pluginManager.disablePlugin(plugin);
            }
            return plugin;
        });
    }

    /** Runs one console line as typed at the console; returns when it has run. */
    public void console(String typed) {
        String line = typed.strip();
        if (line.isEmpty() || stopped) return;
        print("> " + line);
        String[] words = line.split(" ", 3);
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> stop();
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "discord" -> DiscordStandIn.console(line.substring("discord".length()).strip());
                default -> {
                    if (words[0].equalsIgnoreCase("as") && words.length == 3 && !words[2].startsWith("/")) {
                        chat(online(words[1]), words[2]);
                    } else {
                        scheduler.call(() -> {
                            runOnMainThread(words, line);
                            return null;
                        });
                    }
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            logger.warning("Cannot run '" + line + "': " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runOnMainThread(String[] words, String line) {
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            case "quit" -> {
                StandInPlayer player = online(words[1]);
                pluginManager.callEvent(new PlayerQuitEvent(player));
                online.remove(player);
                // A fixed line is logged; unlike Bukkit, a quit message that a listener sets on
                // the event is not broadcast.
                logger.info(player.getName() + " left the game");
            }
            case "as" -> {
                StandInPlayer player = online(words[1]);
                logger.info(player.getName() + " issued server command: " + words[2]);
                dispatch(player, words[2].substring(1));
            }
            case "click" -> {
                StandInPlayer player = online(words[1]);
                if (!player.hasInventoryOpen()) throw new IllegalArgumentException(player.getName() + " has no inventory open");
                pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(words[2])));
            }
            case "kill" -> {
                StandInPlayer victim = online(words[1]);
                StandInPlayer killer = words.length > 2 ? online(words[2]) : null;
                victim.setKiller(killer);
                PlayerDeathEvent event = new PlayerDeathEvent(victim,
                        killer == null ? victim.getName() + " died" : victim.getName() + " was slain by " + killer.getName());
                pluginManager.callEvent(event);
                if (event.getDeathMessage() != null) broadcast(event.getDeathMessage());
            }
            case "papi" -> print("[PlaceholderAPI] " + PlaceholderAPI.setPlaceholders(getOfflinePlayer(words[1]), words[2]));
            default -> dispatch(console, line.startsWith("/") ? line.substring(1) : line);
        }
    }

    private void join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, op, knownNames.containsKey(uuid));
        knownNames.put(uuid, name);
        online.add(player);
        // The join line is logged before the event fires and is not sent to players; Bukkit
        // instead broadcasts the event's join message after the listeners have run.
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Chat comes from the player's connection, off the main thread; a line not cancelled goes to everyone. */
    private void chat(StandInPlayer player, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        pluginManager.callEvent(event);
        // The stub sends a fixed "<name> message" line to every online player; Bukkit formats the
        // line with the event's format and sends it only to the event's recipients.
        if (!event.isCancelled()) broadcast("<" + player.getName() + "> " + event.getMessage());
    }

    private void broadcast(String message) {
        print(message);
        for (StandInPlayer player : online) player.show(message);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ", -1);
        String label = args[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + command.getPlugin().getName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** The online player of that name, or null. */
    public StandInPlayer player(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Everything printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
        }
    }

    boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    /** Disables the plug-ins in reverse order, stops the scheduler and unsets Bukkit's server. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        logger.info("Stopping the server");
        scheduler.call(() -> {
            List<Plugin> plugins = Arrays.asList(pluginManager.getPlugins());
            Collections.reverse(plugins);
            plugins.forEach(pluginManager::disablePlugin);
            return null;
        });
        scheduler.shutdown();
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }
        List<CachedName> cache = new ArrayList<>();
        knownNames.forEach((uuid, name) -> cache.add(new CachedName(name, uuid.toString())));
        try {
            Files.writeString(folder.resolve("usercache.json"), new Gson().toJson(cache));
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save usercache.json", e);
        }
        Bukkit.setServer(null);
        logger.info("Server stopped");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar discordlink-stubs-1.0.0-server.jar <serverFolder>");
            System.exit(2);
        }
        StandInServer server = start(Path.of(args[0]));
        File[] jars = server.folder.resolve("plugins").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars are loaded and enabled one at a time in file-name order; unlike Bukkit, depend,
        // softdepend and loadbefore in plugin.yml do not change this order, and each plug-in is
        // enabled as soon as it loads rather than after all are loaded.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                server.loadPlugin(jar.toURI().toURL());
            } catch (Exception e) {
                server.logger.log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
        server.logger.info("Done. Console: join <name> [op] | quit <name> | as <name> /<command> | as <name> <chat> | click <name> <slot>"
                + " | kill <victim> [killer] | papi <name> <text> | discord ... | wait <seconds> | stop | <console command>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) server.console(line);
        server.stop();
        System.exit(0);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        // A fixed string; Bukkit reports the running server build here, in front of the same "(MC:
        // version)" suffix.
        return "stand-in 1.0.0 (MC: 1.20.4)";
    }

    @Override
    public String getMotd() {
        return properties.getProperty("motd");
    }

    @Override
    public String getIp() {
        return properties.getProperty("server-ip");
    }

    @Override
    public int getMaxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players"));
    }

    @Override
    public boolean getOnlineMode() {
        return Boolean.parseBoolean(properties.getProperty("online-mode"));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new Offline(this, id, knownNames.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        for (Map.Entry<UUID, String> known : knownNames.entrySet()) {
            if (known.getValue().equalsIgnoreCase(name)) return new Offline(this, known.getKey(), known.getValue());
        }
        return new Offline(this, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }
}
