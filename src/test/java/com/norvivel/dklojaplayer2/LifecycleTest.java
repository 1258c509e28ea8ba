/*
 * Tests the plugin across starts, stops and reloads. A start writes the data files, and a stop
 * cancels pending tasks and saves every shop, even one left unfinished. The reload command rereads
 * config.yml and shops.yml edited on disk, and shops.yml comes out identical after a further stop
 * and start. The language test shows a messages file in the data folder, bundled texts filling a
 * key removed from it, and English texts for an unknown language.
 */
package com.norvivel.dklojaplayer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

/** Jobs 1 and 25 to 27: start and stop, reload, persistence and language. */
class LifecycleTest {
    /**
     * Each test gets its own data folder, so files written by one test are never read by another.
     */
    @TempDir
    File folder;
    ServerHarness harness;
    StandInPlayer alice;

    @BeforeEach
    void start() throws Exception {
        harness = new ServerHarness(folder);
        alice = harness.owner("Alice");
    }

    @Test
    void startWritesItsFilesAndStopSavesShopsAndCancelsTasks() throws Exception {
        List<String> logs = new ArrayList<>();
        // A handler on the plugin's logger collects each message text; restart comes after it is
        // added, so the start line is caught too.
        Logger.getLogger("DKLojaPlayer2").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logs.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        harness.restart();
        // The start log names the kind of server, and the harness runs as Paper/Spigot, not Folia.
        assertTrue(logs.contains("Detectado servidor: Paper/Spigot"));
        assertTrue(harness.dataFile("config.yml").isFile());
        assertTrue(harness.dataFile("messages_en.yml").isFile());
        assertTrue(harness.dataFile("shops.yml").isFile());

        alice = harness.owner("Alice");
        // Unsaved is only created by command and left at the type screen, yet the stop still
        // writes its owner to shops.yml.
        harness.type(alice, "/dklojaplayer create Unsaved");
        harness.close(alice);
        harness.give(alice, Material.EMERALD, 1);
        harness.createShop(alice, "Store", 3, 1);
        harness.stock(alice, 0, Material.EMERALD);
        harness.click(alice, 22);
        // A middle click on the stocked item schedules one task, the one that would remove it, and
        // that task stays pending until the stop.
        harness.server.callEvent(new InventoryClickEvent(alice.getOpenInventory(), 0, ClickType.MIDDLE));
        assertEquals(1, harness.server.pendingTasks());

        harness.server.stop();

        // The stop leaves no pending task, and the item is still in shops.yml, so the task was
        // cancelled rather than run.
        assertEquals(0, harness.server.pendingTasks());
        assertTrue(harness.shopsYml().contains("shops.unsaved.owner"));
        assertTrue(harness.shopsYml().contains("shops.store.items.0.item"), "the removal task never ran");
        assertTrue(logs.contains("DKLojaPlayer2 foi desabilitado!"));
    }

    @Test
    void reloadRereadsConfigMessagesAndShops() throws Exception {
        harness.pricedShop(alice, "Store", 3, 1, Material.DIAMOND, "5");
        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        harness.type(alice, "/dklojaplayer reload");
        assertEquals("You do not have permission to do that.", harness.lastMessage(alice));

        // Both files are changed on disk while the plugin runs, so only the reload can bring in
        // the Portuguese language and the new price 7.0.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(harness.dataFile("config.yml"));
        config.set("language", "pt-br");
        config.save(harness.dataFile("config.yml"));
        YamlConfiguration shops = harness.shopsYml();
        shops.set("shops.store.items.0.price", 7.0);
        shops.save(harness.dataFile("shops.yml"));
        harness.type(admin, "/dklojaplayer reload");

        assertEquals("DKLojaPlayer2 recarregado com sucesso!", harness.lastMessage(admin));
        harness.open(admin, "Store");
        assertEquals("Loja: Store", harness.title(admin));
        // The lore shows the reread price in the Portuguese text, written as $7.0.
        assertTrue(harness.top(admin, 0).getItemMeta().getLore().contains("§7Preço: §a$7.0"));
    }

    @Test
    void everyShopIsTheSameAfterAStopAndAStart() throws Exception {
        // The shop name carries a colour code, so its shops.yml key is looked up below by the
        // shop_ prefix, not by name.
        harness.bothShop(alice, "&aMy Shop");
        // These clicks give slot 0 a command that opens Barter and a say command; the final checks
        // depend on the first.
        harness.click(alice, 0);
        harness.click(alice, 8);
        harness.type(alice, "dklojaplayer open Barter");
        harness.click(alice, 15);
        harness.click(alice, 40);
        harness.type(alice, "say hi %player%");
        harness.click(alice, 44);
        harness.tradeShop(alice, "Barter", 3, Material.GOLD_INGOT, Material.IRON_INGOT, 2);
        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        // The admin places a black glass pane at slot 20 through editgui.
        harness.give(admin, Material.BLACK_STAINED_GLASS_PANE, 1);
        harness.type(admin, "/dklojaplayer editgui my shop");
        harness.click(admin, harness.rawSlotOf(admin, Material.BLACK_STAINED_GLASS_PANE));
        harness.click(admin, 20);
        harness.close(admin);
        YamlConfiguration shops = harness.shopsYml();
        String myShop = shops.getConfigurationSection("shops").getKeys(false).stream()
                .filter(key -> key.startsWith("shop_")).findFirst().orElseThrow();
        // guiTitle is written straight into shops.yml, picked up by the reload, and saved again by
        // the restart.
        shops.set("shops." + myShop + ".guiTitle", "&6Market");
        shops.save(harness.dataFile("shops.yml"));
        harness.type(admin, "/dklojaplayer reload");
        harness.restart();
        // The snapshot is taken after one restart, so the comparison checks only what a second
        // stop and start rewrite.
        String before = Files.readString(harness.dataFile("shops.yml").toPath());

        harness.restart();

        assertEquals(before, Files.readString(harness.dataFile("shops.yml").toPath()));
        harness.join("Alice");
        StandInPlayer bob = harness.join("Bob");
        // The shop opens under an uppercase name, and its title shows Market with the colour code
        // dropped.
        harness.open(bob, "MY SHOP");
        assertEquals("Market", harness.title(bob));
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, harness.topType(bob, 20));
        assertTrue(harness.top(bob, 1).getItemMeta().getLore().contains("§7Price: §a$20.00"));
        // Clicking slot 0 runs the stored command and opens Barter, where the trade of 2 iron for
        // gold still works.
        harness.click(bob, 0);
        assertEquals("Shop: Barter", harness.title(bob));
        harness.give(bob, Material.IRON_INGOT, 2);
        harness.click(bob, 0);
        assertEquals(1, harness.count(bob, Material.GOLD_INGOT));
    }

    @Test
    void languageFileAndFallbackToTheBundledMessages() throws Exception {
        // With pt-br set, a messages.yml file appears in the data folder and its texts are used.
        harness.config("language", "pt-br");
        alice = harness.owner("Alice");
        assertTrue(harness.dataFile("messages.yml").isFile());
        harness.type(alice, "/dklojaplayer create Um");
        assertEquals("Loja Um criada! Escolha o tipo da loja.", harness.lastMessage(alice));
        assertEquals("Tipo da loja: Um", harness.title(alice));

        YamlConfiguration messages = YamlConfiguration.loadConfiguration(harness.dataFile("messages.yml"));
        // The create message is removed from the file, yet after a restart the same Portuguese
        // text still appears, taken from the bundled messages.
        messages.set("shop_create_success", null);
        messages.save(harness.dataFile("messages.yml"));
        harness.restart();
        alice = harness.owner("Alice");
        harness.type(alice, "/dklojaplayer create Dois");
        assertEquals("Loja Dois criada! Escolha o tipo da loja.", harness.lastMessage(alice));

        // An unknown language such as fr falls back to the English texts.
        harness.config("language", "fr");
        alice = harness.owner("Alice");
        harness.type(alice, "/dklojaplayer create Tres");
        assertEquals("Shop Tres created! Choose the shop type.", harness.lastMessage(alice));
    }
}
