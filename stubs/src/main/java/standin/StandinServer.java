// Stand-in for the host server, written for this project.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: loads plug-ins, keeps players, runs console lines, and prints what players
 * would see. One main thread runs console lines and sync tasks in order; async tasks run on a pool.
 * After each console line it waits until no task is queued or running (at most 10 s), so a script
 * gives the same output every time.
 */
public class StandinServer implements Server {

    private static final long IDLE_TIMEOUT_MS = 10_000;

    private final File workDir;
    private final Consumer<String> out;
    private final Logger logger;
    final World world = () -> "world";

    private final ExecutorService mainExecutor;
    private volatile Thread mainThread;
    private final ExecutorService asyncPool;
    private final Object idleLock = new Object();
    private int pending;
    private volatile boolean stopped;

    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<URLClassLoader> jarLoaders = new CopyOnWriteArrayList<>();

    private record CommandInfo(PluginCommand command, String permission, String permissionMessage, String usage) {}
    private record Permission(Object def, Map<String, Boolean> children) {}

    /** Commands by lower-case name and alias. */
    private final Map<String, CommandInfo> commands = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    private final Map<UUID, Profile> profiles = new ConcurrentHashMap<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { printTo("CONSOLE", message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return StandinServer.this.hasPermission(Map.of(), true, name); }
        @Override public boolean isOp() { return true; }
    };

    /** Every printed line goes to out. Plug-in data folders are workDir/plugins/&lt;name&gt;. */
    public StandinServer(File workDir, Consumer<String> out) {
        this.workDir = workDir.getAbsoluteFile();
        this.out = out;
        this.logger = newLogger(null);
        this.mainExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            mainThread = t;
            return t;
        });
        AtomicInteger asyncCount = new AtomicInteger();
        this.asyncPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Async task " + asyncCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        Bukkit.setServer(this);

        // LuckPerms is present on this server: a plug-in entry that reports enabled, and its API.
        JavaPlugin luckPerms = new JavaPlugin() {};
        luckPerms.init(this, new PluginDescriptionFile("LuckPerms", "5.4", null), new File(this.workDir, "plugins/LuckPerms"),
                getClass().getClassLoader(), newLogger("LuckPerms"));
        luckPerms.setEnabled(true);
        pluginManager.addPlugin(luckPerms);
        servicesManager.register(LuckPerms.class, LuckPermsStandin.create(this), luckPerms);
    }

    // ---- In-process API (Main and the plug-in's tests) ----

    /** Loads each plugins/*.jar of the working folder, in name order. */
    public void loadPlugins() {
        File[] jars = new File(workDir, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                jarLoaders.add(loader);
                loadPlugin(loader);
            } catch (Exception e) {
                logger.severe("Could not load plugins/" + jar.getName() + ": " + describe(e));
            }
        }
    }

    /** Reads plugin.yml as a resource of the loader, creates the main class and enables it, then waits until idle. */
    @SuppressWarnings("unchecked")
    public void loadPlugin(ClassLoader loader) {
        Map<String, Object> yml;
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : null;
        if (url == null) url = loader.getResource("plugin.yml");
        if (url == null) throw new IllegalArgumentException("no plugin.yml");
        try (InputStream in = url.openStream()) {
            yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read plugin.yml: " + e, e);
        }
        // A missing name, version or main key becomes the text "null" here instead of failing;
        // Bukkit rejects such a plugin.yml as an invalid description.
        PluginDescriptionFile description = new PluginDescriptionFile(
                String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + description.getMain() + ": " + e, e);
        }
        plugin.init(this, description, new File(workDir, "plugins/" + description.getName()), loader,
                newLogger(description.getName()));

        Map<String, Object> cmds = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Object> e : cmds.entrySet()) {
            Map<String, Object> c = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
            CommandInfo info = new CommandInfo(new PluginCommand(e.getKey(), plugin), (String) c.get("permission"),
                    (String) c.get("permission-message"), (String) c.get("usage"));
            // A later command with the same name replaces the earlier one here, and no label
            // prefixed with the plug-in's name is registered; Bukkit's command map keeps the first
            // owner of a name and also registers each command under the plug-in's prefix.
            commands.put(e.getKey().toLowerCase(Locale.ROOT), info);
            Object aliases = c.get("aliases");
            for (Object alias : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), info);
            }
        }
        Map<String, Object> perms = (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Object> e : perms.entrySet()) {
            Map<String, Object> p = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of();
            Map<String, Boolean> children = new HashMap<>();
            if (p.get("children") instanceof Map<?, ?> m) m.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), Boolean.TRUE.equals(v)));
            if (p.get("children") instanceof List<?> l) l.forEach(k -> children.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
            permissions.put(e.getKey().toLowerCase(Locale.ROOT), new Permission(p.getOrDefault("default", "op"), children));
        }

        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        // Each plug-in is enabled right after its own jar is read, in file-name order; the real
        // server reads every jar first, orders the plug-ins by depend and softdepend, and only
        // then enables them.
        runSync(null, () -> {
            plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                plugin.getLogger().severe("Error occurred while enabling " + description.getName() + ": " + describe(t));
                try {
                    plugin.setEnabled(false);
                } catch (Throwable t2) {
                    plugin.getLogger().severe("Error occurred while disabling " + description.getName() + ": " + describe(t2));
                }
            }
        });
        awaitIdle();
    }

    /** Runs one console line as typed at the console, then waits until idle. */
    public void run(String consoleLine) {
        if (consoleLine.trim().equals("stop")) {
            stop();
            return;
        }
        if (Thread.currentThread() == mainThread) {
            execute(consoleLine);
            return;
        }
        runSync(null, () -> execute(consoleLine));
        awaitIdle();
    }

    /** Disables every plug-in and ends the threads; a new StandinServer may be created afterwards. */
    public void stop() {
        if (stopped) return;
        runSync(null, () -> {
            for (int i = plugins.size() - 1; i >= 0; i--) {
                JavaPlugin plugin = plugins.get(i);
                if (!plugin.isEnabled()) continue;
                plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                try {
                    plugin.setEnabled(false);
                } catch (Throwable t) {
                    plugin.getLogger().severe("Error occurred while disabling " + plugin.getName() + ": " + describe(t));
                }
            }
        });
        awaitIdle();
        stopped = true;
        mainExecutor.shutdown();
        asyncPool.shutdown();
        try {
            mainExecutor.awaitTermination(5, TimeUnit.SECONDS);
            asyncPool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (URLClassLoader loader : jarLoaders) {
            try {
                loader.close();
            } catch (Exception ignored) {
                // Only releases the jar file.
            }
        }
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // ---- Threads ----

    boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    void requireMainThread(String eventName) {
        if (!isPrimaryThread()) throw new IllegalStateException(eventName + " may only be triggered synchronously.");
    }

    void runSync(Plugin owner, Runnable task) { submit(mainExecutor, owner, task); }

    void runAsync(Plugin owner, Runnable task) { submit(asyncPool, owner, task); }

    private void submit(ExecutorService executor, Plugin owner, Runnable task) {
        synchronized (idleLock) {
            pending++;
        }
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    // One line, and the server goes on.
                    (owner != null ? owner.getLogger() : logger).warning("Task failed: " + describe(t));
                } finally {
                    taskDone();
                }
            });
        } catch (RejectedExecutionException e) {
            taskDone();
        }
    }

    private void taskDone() {
        synchronized (idleLock) {
            pending--;
            idleLock.notifyAll();
        }
    }

    private void awaitIdle() {
        if (isPrimaryThread()) return;
        long deadline = System.currentTimeMillis() + IDLE_TIMEOUT_MS;
        synchronized (idleLock) {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    logger.warning("Tasks still running after " + IDLE_TIMEOUT_MS / 1000 + " s; going on");
                    return;
                }
                try {
                    idleLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ---- Output ----

    void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    static String strip(String text) {
        return text == null ? "" : ChatColor.stripColor(text);
    }

    void printTo(String name, String message) {
        for (String line : strip(message).split("\n", -1)) print("[to " + name + "] " + line);
    }

    void printReceived(String name, ItemStack item) {
        print("[" + name + " receives " + item.getType() + " \"" + itemName(item) + "\"]");
        if (item.getItemMeta() instanceof BookMeta book) {
            List<String> pages = book.getPages();
            for (int i = 0; i < pages.size(); i++) print("[page " + (i + 1) + "] " + strip(pages.get(i)).replace("\n", " | "));
        }
    }

    /** The display name; for a book without one, its title. */
    private static String itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return "";
        if (meta.hasDisplayName()) return strip(meta.getDisplayName());
        if (meta instanceof StandinItemMeta.Book book && book.getTitle() != null) return strip(book.getTitle());
        return "";
    }

    private Logger newLogger(String pluginName) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel().getName() + "] " + (pluginName != null ? "[" + pluginName + "] " : "")
                        + formatter.formatMessage(r) + (r.getThrown() != null ? " " + describe(r.getThrown()) : ""));
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    /** One line: the exception, its causes, and the first stack frame outside the JDK, server and libraries. */
    static String describe(Throwable t) {
        StringBuilder sb = new StringBuilder(t.toString());
        StackTraceElement frame = null;
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c != t) sb.append(" / caused by ").append(c);
            for (StackTraceElement e : c.getStackTrace()) {
                String cls = e.getClassName();
                if (frame == null && !cls.startsWith("java.") && !cls.startsWith("jdk.") && !cls.startsWith("sun.")
                        && !cls.startsWith("org.bukkit.") && !cls.startsWith("standin.") && !cls.startsWith("com.pelvelix.libs.")) {
                    frame = e;
                }
            }
        }
        if (frame != null) sb.append(" (at ").append(frame).append(')');
        return sb.toString();
    }

    // ---- Players and permissions ----

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The profile of a UUID; created (unseen) when name is given and none exists. */
    Profile profile(UUID id, String name) {
        if (name == null) {
            Profile p = profiles.get(id);
            return p != null ? p : new Profile(id, null);
        }
        return profiles.computeIfAbsent(id, k -> new Profile(k, name));
    }

    /** LuckPerms knows players who joined or whose group was set. */
    UUID luckPermsLookup(String name) {
        for (Profile p : profiles.values()) {
            if ((p.seen || !p.group.equals("default")) && p.name.equalsIgnoreCase(name)) return p.uuid;
        }
        return null;
    }

    /**
     * Defaults first (ops get every permission whose default is not false, others those that
     * default to true or "not op"), children following their parent, then explicit grants on top.
     */
    boolean hasPermission(Map<String, Boolean> explicit, boolean op, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        permissions.forEach((name, perm) -> {
            if (defaultValue(perm.def, op)) grant(effective, name, true);
        });
        explicit.forEach((name, value) -> grant(effective, name, value));
        Boolean value = effective.get(node.toLowerCase(Locale.ROOT));
        if (value != null) return value;
        Permission declared = permissions.get(node.toLowerCase(Locale.ROOT));
        return declared != null ? defaultValue(declared.def, op) : op;
    }

    private static boolean defaultValue(Object def, boolean op) {
        return switch (String.valueOf(def).toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not_op" -> !op;
            default -> op;
        };
    }

    private void grant(Map<String, Boolean> effective, String name, boolean value) {
        if (Boolean.valueOf(value).equals(effective.put(name, value))) return;
        Permission perm = permissions.get(name);
        if (perm != null) perm.children.forEach((child, v) -> grant(effective, child, v == value));
    }

    private StandinPlayer onlinePlayer(String name) {
        for (StandinPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    // ---- Server ----

    @Override public String getName() { return "Standin"; }
    @Override public String getVersion() { return "standin-1.0.0 (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public Logger getLogger() { return logger; }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    /** Exact name, else the online player whose name starts with it most closely, ignoring case. */
    @Override
    public Player getPlayer(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandinPlayer p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public Player getPlayerExact(String name) { return onlinePlayer(name); }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = onlinePlayer(name);
        if (p != null) return p;
        for (Profile profile : profiles.values()) {
            if (profile.seen && profile.name.equalsIgnoreCase(name)) return new StandinOfflinePlayer(profile.uuid, profile.name);
        }
        return new StandinOfflinePlayer(offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        Profile profile = profiles.get(id);
        return new StandinOfflinePlayer(id, profile != null && profile.seen ? profile.name : null);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        // The owner argument is ignored here; on Bukkit the inventory keeps it and returns it from
        // getHolder.
        return new StandinInventory(size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        CommandInfo info = commands.get(name.toLowerCase(Locale.ROOT));
        return info != null ? info.command : null;
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }

    // ---- Commands ----

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        CommandInfo info = commands.get(label);
        if (info == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (info.permission != null && !sender.hasPermission(info.permission)) {
            sender.sendMessage(info.permissionMessage != null
                    ? ChatColor.translateAlternateColorCodes('&', info.permissionMessage.replace("<permission>", info.permission))
                    : ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return;
        }
        CommandExecutor executor = info.command.getExecutor();
        boolean ok = false;
        try {
            // Nothing checks that the owning plug-in is enabled, so a disabled plug-in's executor
            // still runs; Bukkit's PluginCommand refuses that case with a CommandException.
            if (executor != null) ok = executor.onCommand(sender, info.command, label, args);
        } catch (Throwable t) {
            info.command.getPlugin().getLogger().severe("Unhandled exception executing command '" + label + "': " + describe(t));
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            return;
        }
        if (!ok && info.usage != null && !info.usage.isEmpty()) sender.sendMessage(info.usage.replace("<command>", label));
    }

    private List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) return List.of();
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        CommandInfo info = commands.get(label);
        if (info == null || (info.permission != null && !sender.hasPermission(info.permission))) return List.of();
        TabCompleter completer = info.command.getTabCompleter();
        if (completer == null && info.command.getExecutor() instanceof TabCompleter t) completer = t;
        List<String> result = completer != null ? completer.onTabComplete(sender, info.command, label, args) : null;
        if (result != null) return result;
        // Without an answer the real server offers the names of online players.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (StandinPlayer p : online) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    // ---- Console ----

    private void execute(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        String[] w = trimmed.split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
                case "quit" -> quit(player(w[1]));
                case "op" -> named(w[1]).op = true;
                case "perm" -> named(w[1]).permissions.put(w[2].toLowerCase(Locale.ROOT), true);
                case "unperm" -> named(w[1]).permissions.put(w[2].toLowerCase(Locale.ROOT), false);
                case "group" -> named(w[1]).group = w[2];
                case "vanish" -> named(w[1]).metadata.add("vanished");
                case "tp" -> {
                    Profile p = player(w[1]).profile;
                    p.x = Double.parseDouble(w[2]);
                    p.y = Double.parseDouble(w[3]);
                    p.z = Double.parseDouble(w[4]);
                }
                case "kill" -> {
                    StandinPlayer killer = player(w[1]);
                    StandinPlayer victim = player(w[2]);
                    victim.killer = killer;
                    pluginManager.callEvent(new PlayerDeathEvent(victim));
                }
                case "chat" -> chat(player(w[1]), rest(line, 2));
                case "tab" -> {
                    StandinPlayer p = player(w[1]);
                    String commandLine = rest(line, 2);
                    List<String> options = tabComplete(p, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
                    print(options.isEmpty() ? "[tab]" : "[tab] " + String.join(", ", options));
                }
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
                case "close" -> player(w[1]).closeInventory();
                case "inv" -> inv(player(w[1]));
                default -> dispatch(console, trimmed.startsWith("/") ? trimmed.substring(1) : trimmed);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("[error] cannot read: " + trimmed);
        } catch (ConsoleError e) {
            print("[error] " + e.getMessage());
        }
    }

    private static final class ConsoleError extends RuntimeException {
        ConsoleError(String message) { super(message); }
    }

    /** The online player's profile, else the one of that name's offline UUID. */
    private Profile named(String name) {
        StandinPlayer p = onlinePlayer(name);
        return p != null ? p.profile : profile(offlineUuid(name), name);
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = onlinePlayer(name);
        if (p == null) throw new ConsoleError(name + " is not online");
        return p;
    }

    /** The raw text after the first n words, spaces kept. */
    private static String rest(String line, int n) {
        String s = line.stripLeading();
        for (int i = 0; i < n; i++) {
            int space = s.indexOf(' ');
            if (space < 0) throw new ArrayIndexOutOfBoundsException();
            s = s.substring(space + 1);
            if (i < n - 1) s = s.stripLeading();
        }
        return s;
    }

    private void join(String name, String ip) {
        if (onlinePlayer(name) != null) throw new ConsoleError(name + " is online already");
        Profile profile = profile(offlineUuid(name), name);
        profile.name = name;
        profile.seen = true;
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByName(ip), 50000 + online.size());
        } catch (java.net.UnknownHostException e) {
            throw new ConsoleError("bad address " + ip);
        }
        StandinPlayer player = new StandinPlayer(this, profile, address);
        online.add(player);
        // Only PlayerJoinEvent is fired, and no join message follows it; the real server fires its
        // login events first and, after the join event, sends the event's join message to the
        // players.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandinPlayer player) {
        // As on the real server: the window closes first, then the quit event, then the player is gone.
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        // The remaining players get no quit message here, while the real server sends them the
        // event's quit message.
        online.remove(player);
    }

    private void chat(StandinPlayer player, String text) {
        if (text.startsWith("/")) {
            dispatch(player, text.substring(1));
            return;
        }
        // Chat is handled off the main thread, as on the real server.
        runAsync(null, () -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return;
            // The event's recipients and format are not used here: every online player gets
            // "<name> message"; the real server formats the line with getFormat and sends it only
            // to getRecipients.
            for (StandinPlayer p : online) p.sendMessage("<" + player.getName() + "> " + event.getMessage());
        });
    }

    private void click(StandinPlayer player, int rawSlot, String how) {
        StandinView view = player.openView();
        if (view == null) throw new ConsoleError(player.getName() + " has no inventory open");
        if (rawSlot < 0 || rawSlot >= view.top.getSize() + 36) throw new ConsoleError("no slot " + rawSlot);
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> ClickType.LEFT;
        };
        // Nothing moves after the event, whether it is cancelled or not; on the real server an
        // uncancelled click moves the items between the slots.
        pluginManager.callEvent(new InventoryClickEvent(view, rawSlot, type));
    }

    private void inv(StandinPlayer player) {
        StandinView view = player.openView();
        if (view == null) throw new ConsoleError(player.getName() + " has no inventory open");
        for (int slot = 0; slot < view.top.getSize(); slot++) {
            ItemStack item = view.top.getItem(slot);
            if (item == null || item.getType() == org.bukkit.Material.AIR) continue;
            StringBuilder sb = new StringBuilder().append(slot).append(' ').append(item.getType())
                    .append(" \"").append(itemName(item)).append('"');
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasLore()) for (String l : meta.getLore()) sb.append(" | ").append(strip(l));
            print(sb.toString());
        }
    }
}
