package com.norvivel.dklojaplayer2;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import standin.server.StandInPlayer;
import standin.server.StandInServer;

/**
 * Starts the stand-in server in a folder and loads the plug-in from the build's classes, each start with
 * classes of its own (as a server restart), then plays players' actions.
 */
public class ServerHarness {
    public final File folder;
    public StandInServer server;

    public ServerHarness(File folder) throws IOException {
        this.folder = folder;
        start();
    }

    public void start() throws IOException {
        server = new StandInServer(folder);
        URL classes = DKLojaplayer2.class.getProtectionDomain().getCodeSource().getLocation();
        server.loadPlugin(new URLClassLoader(new URL[] {classes}, ServerHarness.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.norvivel.")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        });
    }

    public void restart() throws IOException {
        server.stop();
        start();
    }

    public File dataFile(String name) {
        return new File(folder, "plugins/DKLojaPlayer2/" + name);
    }

    /** Changes config.yml in the data folder and restarts, as an admin editing the file would. */
    public void config(String path, Object value) throws IOException {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set(path, value);
        config.save(dataFile("config.yml"));
        restart();
    }

    public YamlConfiguration shopsYml() {
        return YamlConfiguration.loadConfiguration(dataFile("shops.yml"));
    }

    public StandInPlayer join(String name, String... permissions) {
        StandInPlayer player = server.join(name, false);
        for (String permission : permissions) {
            player.setPermission(permission, true);
        }
        return player;
    }

    public void type(StandInPlayer player, String line) {
        server.chat(player, line);
    }

    public void click(StandInPlayer player, int rawSlot) {
        server.click(player, rawSlot, ClickType.LEFT);
    }

    public void click(StandInPlayer player, int rawSlot, ClickType click) {
        server.click(player, rawSlot, click);
    }

    public void drag(StandInPlayer player, Integer... rawSlots) {
        server.drag(player, Set.of(rawSlots));
    }

    public void close(StandInPlayer player) {
        server.close(player);
    }

    public String title(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        return view == null ? null : org.bukkit.ChatColor.stripColor(view.getTitle());
    }

    public ItemStack top(StandInPlayer player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    public Material topType(StandInPlayer player, int slot) {
        ItemStack item = top(player, slot);
        return item == null ? null : item.getType();
    }

    public void give(StandInPlayer player, Material material, int amount) {
        player.getInventory().addItem(new ItemStack(material, amount));
    }

    public int count(StandInPlayer player, Material material) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                total += item.getAmount();
            }
        }
        return total;
    }

    public String lastMessage(StandInPlayer player) {
        var messages = player.getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public boolean saw(StandInPlayer player, String text) {
        return player.getMessages().stream().anyMatch(message -> message.contains(text));
    }

    public static void delete(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }
}
