/* Stand-in for a Minecraft server running the Bukkit API (Paper/Spigot), written for DKLojaPlayer2's tests and console. */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plug-ins by their plugin.yml, passes commands to their executors, fires events to their listeners,
 * runs scheduled tasks on the next tick (one tick follows each player action) and plays the game's part
 * of inventory clicks and drags. Vault (with an in-memory economy) and PlayerPoints are present.
 */
public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, World {
    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("Server");
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Deque<Task> tasks = new ArrayDeque<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<ItemStack> droppedItems = new ArrayList<>();
    private final StandInEconomy economy = new StandInEconomy();
    private final Console console = new Console();
    private Consumer<String> output = line -> { };

    public StandInServer(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        Bukkit.setServer(this);
        JavaPlugin vault = load(Vault.class.getName(), "Vault", getClass().getClassLoader(), List.of());
        services.put(Economy.class, new RegisteredServiceProvider<>(Economy.class, economy, vault));
        vault.setEnabled(true);
        load(PlayerPoints.class.getName(), "PlayerPoints", getClass().getClassLoader(), List.of()).setEnabled(true);
    }

    /** Where the console prints what players are sent and what the console dispatches. */
    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    void output(String line) {
        output.accept(line);
    }

    // --- Plug-ins ---

    /** Loads a plug-in jar as a server does: its own class loader, its plugin.yml, then onEnable. */
    public JavaPlugin loadPluginJar(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        return loadPlugin(loader);
    }

    /** Loads the plug-in whose plugin.yml the class loader holds (the build's classes, in tests). */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String name = String.valueOf(description.get("name"));
        List<String> commandNames = new ArrayList<>(section(description, "commands").keySet());
        for (Map.Entry<String, Object> permission : section(description, "permissions").entrySet()) {
            Object value = permission.getValue() instanceof Map<?, ?> map ? map.get("default") : null;
            permissionDefaults.put(permission.getKey().toLowerCase(), String.valueOf(value == null ? "op" : value).toLowerCase());
        }
        // Depend, softdepend and loadbefore in plugin.yml are not read, so plug-ins enable in load
        // order, not Bukkit's dependency order.
        JavaPlugin plugin = load(String.valueOf(description.get("main")), name, loader, commandNames);
        logger.info("Enabling " + name + " v" + description.get("version"));
        plugin.setEnabled(true);
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> description, String key) {
        return description.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private JavaPlugin load(String mainClass, String name, ClassLoader loader, List<String> commandNames) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(mainClass, true, loader).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> pluginCommands = new HashMap<>();
            for (String command : commandNames) {
                pluginCommands.put(command.toLowerCase(), new PluginCommand(command));
            }
            // A later plug-in with the same command name takes it over; Bukkit keeps the bare name
            // for the first and gives the other "plugin:command".
            commands.putAll(pluginCommands);
            plugin.init(this, name, new File(pluginsFolder, name), loader, pluginCommands);
            plugins.put(name, plugin);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load plug-in " + name + " (" + mainClass + ")", e);
        }
    }

    /** Disables the plug-ins, last loaded first, and ends every player's session. */
    public void stop() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            // Disabling here neither cancels the plug-in's tasks nor drops its listeners and
            // services, as Bukkit's plug-in manager does, and players go offline without quit
            // events.
            loaded.get(i).setEnabled(false);
        }
        players.values().forEach(player -> player.setOnline(false));
    }

    boolean permissionDefault(String permission, boolean op) {
        String value = permissionDefaults.getOrDefault(permission.toLowerCase(), "op");
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            // An unknown default counts as op here; Bukkit rejects a permission whose default it
            // does not know.
            default -> op;
        };
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the @EventHandler priority is ignored; Bukkit also
        // finds non-public handlers and calls them from LOWEST to MONITOR.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    public <T extends Event> T callEvent(T event) {
        for (Map.Entry<Listener, Method> handler : new ArrayList<>(handlers)) {
            Method method = handler.getValue();
            if (!method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (method.getAnnotation(EventHandler.class).ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                method.invoke(handler.getKey(), event);
            } catch (InvocationTargetException e) {
                // A handler's exception ends the event and the player action here; Bukkit logs it
                // and goes on to the next handler.
                throw new IllegalStateException("Could not pass event " + event.getEventName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    public StandInEconomy getEconomy() {
        return economy;
    }

    public PlayerPoints getPlayerPoints() {
        return (PlayerPoints) plugins.get("PlayerPoints");
    }

    // --- Scheduler ---

    private record Task(Plugin owner, Runnable runnable, boolean[] cancelled) implements BukkitTask {
        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled[0];
        }

        @Override
        public void cancel() {
            cancelled[0] = true;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        Task task = new Task(plugin, runnable, new boolean[1]);
        tasks.add(task);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner() == plugin);
    }

    /** Runs the tasks scheduled before this tick; those they schedule wait for the next one. */
    public void tick() {
        for (int i = tasks.size(); i > 0; i--) {
            Task task = tasks.poll();
            if (!task.isCancelled()) {
                task.runnable().run();
            }
        }
    }

    private void ticks() {
        // Ticks run only after a player action, at most twenty and only while tasks wait; a server
        // ticks twenty times a second regardless.
        for (int i = 0; i < 20 && !tasks.isEmpty(); i++) {
            tick();
        }
    }

    public int pendingTasks() {
        return tasks.size();
    }

    // --- Commands ---

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        if (sender == console) {
            output("[console] /" + line);
        }
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            command.execute(sender, label, args);
            return true;
        }
        if (label.equals("give") && args.length >= 2) {
            StandInPlayer player = getPlayerExact(args[0]);
            Material material = Material.matchMaterial(args[1]);
            if (player != null && player.isOnline() && material != null) {
                int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                player.getInventory().addItem(new ItemStack(material, amount)).values()
                        .forEach(rest -> dropItemNaturally(player.getLocation(), rest));
                sender.sendMessage("Gave " + amount + " [" + material + "] to " + player.getName());
                return true;
            }
        }
        sender.sendMessage("Unknown command: " + label);
        return false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            output("[console] " + ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every check passes here; Bukkit's console is an operator, so permissions defaulting
            // to false or not op are refused to it.
            return true;
        }
    }

    // --- Players ---

    /** A player joins; the same name always has the same UUID, as on an offline-mode server. */
    public StandInPlayer join(String name, boolean op) {
        // Names match ignoring case, so "bob" after "Bob" reuses the first UUID, while
        // offline-mode servers hash the exact name; no join event is fired.
        StandInPlayer player = players.computeIfAbsent(name.toLowerCase(), key -> new StandInPlayer(this, name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
        player.setOp(op);
        player.setOnline(true);
        return player;
    }

    public void quit(StandInPlayer player) {
        player.closeInventory();
        player.setOnline(false);
        ticks();
    }

    public StandInPlayer getPlayerExact(String name) {
        // Players who have quit are returned too; Bukkit's getPlayerExact gives only online
        // players.
        return players.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id) && player.isOnline()) {
                return player;
            }
        }
        return null;
    }

    /** Knows the name of anyone who has joined; anyone else has none. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new StandInPlayer(this, null, id);
    }

    /** The player types a line: a command when it starts with "/", else chat. */
    public void chat(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            player.performCommand(text.substring(1));
        } else {
            // Fired on the calling thread, whereas the server fires this event from a chat thread.
            AsyncPlayerChatEvent event = callEvent(new AsyncPlayerChatEvent(player, text));
            if (!event.isCancelled()) {
                // The event's format and recipient set are not used; the server formats with
                // getFormat and sends only to getRecipients.
                String line = "<" + player.getName() + "> " + event.getMessage();
                players.values().stream().filter(StandInPlayer::isOnline).forEach(other -> other.sendMessage(line));
            }
        }
        ticks();
    }

    /** A click on a raw slot of the open screen; when no handler cancelled it, the game moves the items. */
    public void click(StandInPlayer player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalStateException(player.getName() + " has no screen open");
        }
        InventoryClickEvent event = callEvent(new InventoryClickEvent(view, rawSlot, click));
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            vanillaClick(player, view, rawSlot, click);
        }
        ticks();
    }

    private void vanillaClick(StandInPlayer player, InventoryView view, int rawSlot, ClickType click) {
        Inventory inventory = view.getInventory(rawSlot);
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        if (click.isShiftClick()) {
            if (current != null) {
                Inventory other = inventory == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                Map<Integer, ItemStack> rest = other.addItem(current);
                inventory.setItem(slot, rest.isEmpty() ? null : rest.get(0));
            }
            return;
        }
        if (click == ClickType.MIDDLE) {
            return;
        }
        // Any other click type, such as NUMBER_KEY, DROP or DOUBLE_CLICK, acts as a left click
        // here; the game gives each its own action.
        boolean right = click == ClickType.RIGHT;
        if (cursor == null) {
            if (current != null) {
                int taken = right ? (current.getAmount() + 1) / 2 : current.getAmount();
                ItemStack picked = current.clone();
                picked.setAmount(taken);
                player.putOnCursor(picked);
                current.setAmount(current.getAmount() - taken);
                inventory.setItem(slot, current.getAmount() > 0 ? current : null);
            }
        } else if (current == null || current.isSimilar(cursor)) {
            int have = current == null ? 0 : current.getAmount();
            int moved = Math.min(right ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
            if (moved > 0) {
                ItemStack placed = cursor.clone();
                placed.setAmount(have + moved);
                inventory.setItem(slot, placed);
                cursor.setAmount(cursor.getAmount() - moved);
                player.putOnCursor(cursor.getAmount() > 0 ? cursor : null);
            }
        } else {
            ItemStack swapped = current.clone();
            inventory.setItem(slot, cursor);
            player.putOnCursor(swapped);
        }
    }

    /** A drag of the cursor stack over raw slots; when not cancelled, the stack is spread evenly over them. */
    public void drag(StandInPlayer player, Set<Integer> rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = player.getItemOnCursor();
        if (view == null || cursor == null || rawSlots.isEmpty()) {
            return;
        }
        InventoryDragEvent event = callEvent(new InventoryDragEvent(view, rawSlots));
        if (!event.isCancelled() && player.getOpenInventory() == view) {
            // Only an even left drag is played: 10 items over 3 slots puts 3 in each and leaves 1
            // on the cursor. The game's right drag cannot be asked for.
            int each = Math.max(1, cursor.getAmount() / rawSlots.size());
            for (int rawSlot : new TreeSet<>(rawSlots)) {
                ItemStack current = view.getItem(rawSlot);
                int room = cursor.getMaxStackSize() - (current == null ? 0 : current.getAmount());
                int moved = Math.min(Math.min(each, cursor.getAmount()), room);
                if ((current == null || current.isSimilar(cursor)) && moved > 0) {
                    ItemStack placed = cursor.clone();
                    placed.setAmount((current == null ? 0 : current.getAmount()) + moved);
                    view.setItem(rawSlot, placed);
                    cursor.setAmount(cursor.getAmount() - moved);
                }
            }
            player.putOnCursor(cursor.getAmount() > 0 ? cursor : null);
        }
        ticks();
    }

    public void close(StandInPlayer player) {
        player.closeInventory();
        ticks();
    }

    // --- World, inventories, logging ---

    public World getWorld() {
        return this;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // No item entity is spawned and the location is ignored; the copy is only recorded and
        // printed.
        ItemStack dropped = item.clone();
        droppedItems.add(dropped);
        output("[world] dropped " + dropped.getAmount() + " " + dropped.getType());
        return () -> dropped;
    }

    public List<ItemStack> getDroppedItems() {
        return droppedItems;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public Logger getLogger() {
        return logger;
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
        return this;
    }
}
