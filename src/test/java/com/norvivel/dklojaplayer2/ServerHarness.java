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
        // The folder or jar holding the plug-in's built classes.
        URL classes = DKLojaplayer2.class.getProtectionDomain().getCodeSource().getLocation();
        server.loadPlugin(new URLClassLoader(new URL[] {classes}, ServerHarness.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.norvivel.")) {
                    return super.loadClass(name, resolve);
                }
                // The lock and the findLoadedClass check keep one class per name in this loader;
                // defining a name twice throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        });
    }

    public void restart() throws IOException {
        // Stop comes first, so the old plug-in saves shops.yml and cancels its tasks before a new
        // one reads the folder. Players are not carried over and must join again.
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
        // The restart drops every player; callers have to join them again.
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

    public void open(StandInPlayer player, String shop) {
        type(player, "/dklojaplayer open " + shop);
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
        // Null when no screen is open. Colour codes are stripped, so tests compare plain text.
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
        // Null when the player has had no message.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public boolean saw(StandInPlayer player, String text) {
        // Substring match over every message received so far, not only the last one.
        return player.getMessages().stream().anyMatch(message -> message.contains(text));
    }

    /** A shop owner who may create every kind of shop. */
    public StandInPlayer owner(String name) {
        return join(name, "dklojaplayer.create", "dklojaplayer.create.currency", "dklojaplayer.create.trade");
    }

    /** Creates a shop through its screens: type slot 3 (BUY) or 5 (SELL), currency slot 1, 3, 5 or 7. */
    public void createShop(StandInPlayer owner, String name, int typeSlot, int currencySlot) {
        type(owner, "/dklojaplayer create " + name);
        click(owner, typeSlot);
        click(owner, currencySlot);
    }

    /** In the item configuration screen: picks a slot, then the stack of that material in the inventory. */
    public void stock(StandInPlayer owner, int slot, Material material) {
        click(owner, slot);
        click(owner, rawSlotOf(owner, material));
    }

    /** The raw slot of the first stack of that material in the player's own inventory, below the open screen. */
    public int rawSlotOf(StandInPlayer player, Material material) {
        // Only the 36 main inventory slots are searched, and the first match wins. The raw slot is
        // counted past the open screen's size.
        for (int index = 0; index < 36; index++) {
            ItemStack item = player.getInventory().getItem(index);
            if (item != null && item.getType() == material) {
                return player.getOpenInventory().getTopInventory().getSize() + index;
            }
        }
        throw new AssertionError("no " + material + " in " + player.getName() + "'s inventory");
    }

    /** A VAULT, PLAYERPOINTS or BOTH (one price) shop selling one item in slot 0 at that price. */
    public void pricedShop(StandInPlayer owner, String name, int typeSlot, int currencySlot, Material material, String price) {
        give(owner, material, 1);
        createShop(owner, name, typeSlot, currencySlot);
        stock(owner, 0, material);
        click(owner, 11);
        type(owner, price);
        // Closing ends the item screen after the typed price.
        close(owner);
    }

    /** A BOTH shop: a diamond in slot 0 for $10 or 4 points, an emerald in slot 1 for $20 only. */
    public void bothShop(StandInPlayer owner, String name) {
        give(owner, Material.DIAMOND, 1);
        give(owner, Material.EMERALD, 1);
        createShop(owner, name, 3, 5);
        stock(owner, 0, Material.DIAMOND);
        click(owner, 11);
        // Slot 6 of the item menu takes two typed prices, money first and then points.
        click(owner, 6);
        type(owner, "10");
        type(owner, "4");
        stock(owner, 1, Material.EMERALD);
        click(owner, 11);
        // Slot 2 takes a money price only.
        click(owner, 2);
        // The owner is left in the shop's screens; callers close them if needed.
        type(owner, "20");
    }

    /**
     * An ITEM shop selling one item in slot 0 for a trade item: back in the item screen, a left click on the
     * stocked item opens its menu, the trade screen's barrier opens the selection screen, the payment stack
     * is put in it and the screen closed.
     */
    public void tradeShop(StandInPlayer owner, String name, int typeSlot, Material product, Material payment, int amount) {
        give(owner, product, 1);
        give(owner, payment, amount);
        createShop(owner, name, typeSlot, 7);
        stock(owner, 0, product);
        // Slot 22 leads back to the item screen, where slot 0 is the stocked item.
        click(owner, 22);
        click(owner, 0);
        click(owner, 10);
        click(owner, 15);
        // The whole payment stack is picked, so its amount is what the trade asks for.
        click(owner, rawSlotOf(owner, payment));
        click(owner, 0);
        close(owner);
    }

    /** An admin reopens a BUY ITEM shop with /dklojaplayer edit and the item menu of its item in slot 0. */
    public void editTradeItem(StandInPlayer admin, String shop) {
        type(admin, "/dklojaplayer edit " + shop);
        click(admin, 3);
        click(admin, 7);
        click(admin, 0);
    }

    public double money(StandInPlayer player) {
        return server.getEconomy().getBalance(player);
    }

    public void money(StandInPlayer player, double amount) {
        server.getEconomy().setBalance(player, amount);
    }

    public int points(StandInPlayer player) {
        // Points are looked up by the player's UUID.
        return server.getPlayerPoints().getAPI().look(player.getUniqueId());
    }

    public void points(StandInPlayer player, int amount) {
        server.getPlayerPoints().getAPI().set(player.getUniqueId(), amount);
    }

    public static void delete(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }
}
