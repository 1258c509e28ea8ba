/* Stand-in for a Minecraft server's console, written for DKLojaPlayer2: a person plays the players by typing. */
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Starts the stand-in server in a folder, loads the plug-in jar from its plugins/ folder, then reads one
 * action a line from standard input. Usage: StandInConsole [server folder] [plug-in jar].
 */
public final class StandInConsole {
    private static final String USAGE = "Actions: join <player> [op] | quit <player> | perm <player> <permission> true|false"
            + " | give <player> <MATERIAL> [amount] | money <player> [amount] | points <player> [amount]"
            + " | <player> /<command> | /<command> | <player> chat <text>"
            + " | <player> click <raw slot> [LEFT|RIGHT|MIDDLE|SHIFT_LEFT|SHIFT_RIGHT] | <player> drag <raw slot> ..."
            + " | <player> close | <player> view | stop";

    private final StandInServer server;

    private StandInConsole(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "run");
        File jar = new File(args.length > 1 ? args[1] : "target/DKLojaPlayer2.jar");
        printLogs();
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        File installed = new File(plugins, jar.getName());
        Files.copy(jar.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);

        StandInServer server = new StandInServer(folder);
        server.setOutput(System.out::println);
        server.loadPluginJar(installed);
        System.out.println("Stand-in server ready in " + folder + ". " + USAGE);

        StandInConsole console = new StandInConsole(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Stop ends the loop here and is never dispatched, so no plug-in sees it as a command.
            if (line.equals("stop")) {
                break;
            }
            try {
                console.run(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
        System.out.println("Server stopped.");
    }

    private static void printLogs() {
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // This prints the raw message, so {0} parameters stay unfilled and thrown
                // exceptions are not shown, unlike the default console handler.
                System.out.println("[" + record.getLoggerName() + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> {
                StandInPlayer player = server.join(words[1], words.length > 2 && words[2].equals("op"));
                System.out.println(player.getName() + " joined" + (player.isOp() ? " as op" : ""));
            }
            case "quit" -> server.quit(player(words[1]));
            case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
            case "give" -> player(words[1]).getInventory().addItem(new ItemStack(material(words[2]),
                    words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "money" -> {
                StandInPlayer player = player(words[1]);
                if (words.length > 2) {
                    server.getEconomy().setBalance(player, Double.parseDouble(words[2]));
                }
                System.out.println(player.getName() + " has $" + server.getEconomy().getBalance(player));
            }
            case "points" -> {
                StandInPlayer player = player(words[1]);
                if (words.length > 2) {
                    server.getPlayerPoints().getAPI().set(player.getUniqueId(), Integer.parseInt(words[2]));
                }
                System.out.println(player.getName() + " has " + server.getPlayerPoints().getAPI().look(player.getUniqueId()) + " points");
            }
            default -> playerAction(words, line);
        }
    }

    private void playerAction(String[] words, String line) {
        if (words.length < 2) {
            System.out.println(USAGE);
            return;
        }
        StandInPlayer player = player(words[0]);
        String rest = line.substring(words[0].length()).strip();
        if (rest.startsWith("/")) {
            server.chat(player, rest);
            return;
        }
        switch (words[1]) {
            case "chat" -> server.chat(player, rest.substring("chat".length()).strip());
            case "click" -> server.click(player, Integer.parseInt(words[2]),
                    words.length > 3 ? ClickType.valueOf(words[3].toUpperCase()) : ClickType.LEFT);
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                Arrays.stream(words, 2, words.length).forEach(slot -> slots.add(Integer.parseInt(slot)));
                server.drag(player, slots);
            }
            case "close" -> server.close(player);
            case "view" -> view(player);
            default -> System.out.println(USAGE);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " has joined");
        }
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return material;
    }

    private static void view(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        int offset = 0;
        if (view != null) {
            System.out.println("Screen: " + ChatColor.stripColor(view.getTitle()));
            print(view.getTopInventory(), 0);
            offset = view.getTopInventory().getSize();
        } else {
            System.out.println("No screen open");
        }
        System.out.println("Cursor: " + describe(player.getItemOnCursor()));
        System.out.println("Inventory (raw slots from " + offset + "):");
        print(player.getInventory(), offset);
    }

    private static void print(Inventory inventory, int offset) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                System.out.println("  " + (slot + offset) + ": " + describe(item));
            }
        }
    }

    private static String describe(ItemStack item) {
        if (item == null) {
            return "empty";
        }
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            text.append(" | ").append(ChatColor.stripColor(String.join(" / ", meta.getLore())));
        }
        return text.toString();
    }
}
