package com.norvivel.dklojaplayer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

/** Jobs 2, 3, 13 and 22 to 24: the /dklojaplayer actions. */
class CommandTest {
    @TempDir
    File folder;
    ServerHarness harness;
    StandInPlayer admin;

    @BeforeEach
    void start() throws Exception {
        harness = new ServerHarness(folder);
        admin = harness.join("Admin", "dklojaplayer.admin");
    }

    @Test
    void helpForNoUnknownOrIncompleteActionAndPlayersOnly() {
        harness.type(admin, "/dklojaplayer");
        harness.type(admin, "/dklojaplayer fly away");
        harness.type(admin, "/dklojaplayer open");
        assertEquals(3, admin.getMessages().stream().filter(m -> m.startsWith("DKLojaPlayer2 - Commands")).count());
        assertTrue(harness.lastMessage(admin).contains("/dklojaplayer create <shop> - Create a shop"));

        List<String> console = new ArrayList<>();
        harness.server.setOutput(console::add);
        harness.server.dispatchCommand(harness.server.getConsoleSender(), "dklojaplayer list");
        assertTrue(console.contains("[console] Only players can use this command."));
    }

    @Test
    void createOpensTheShopTypeScreen() {
        StandInPlayer alice = harness.join("Alice", "dklojaplayer.create");
        harness.type(alice, "/dklojaplayer create &aMy Shop");

        assertEquals("Shop My Shop created! Choose the shop type.", harness.lastMessage(alice));
        assertEquals("Shop type: My Shop", harness.title(alice));
        assertEquals(Material.EMERALD, harness.topType(alice, 3));
        assertEquals(Material.REDSTONE, harness.topType(alice, 5));
    }

    @Test
    void shopNameRules() {
        harness.type(admin, "/dklojaplayer create " + "x".repeat(32));
        assertEquals("Shop type: " + "x".repeat(32), harness.title(admin));
        harness.close(admin);

        harness.type(admin, "/dklojaplayer create " + "y".repeat(33));
        assertEquals("Invalid shop name: use 1 to 32 visible characters.", harness.lastMessage(admin));
        harness.type(admin, "/dklojaplayer create &c&l");
        assertEquals("Invalid shop name: use 1 to 32 visible characters.", harness.lastMessage(admin));
        harness.type(admin, "/dklojaplayer create bad\u0007name");
        assertEquals("Invalid shop name: use 1 to 32 visible characters.", harness.lastMessage(admin));

        harness.type(admin, "/dklojaplayer create Gold Shop");
        harness.close(admin);
        harness.type(admin, "/dklojaplayer create &eGOLD shop");
        assertEquals("A shop named GOLD shop already exists.", harness.lastMessage(admin));
        assertNull(harness.title(admin));
    }

    @Test
    void createPermissions() throws Exception {
        StandInPlayer nobody = harness.join("Nobody");
        harness.type(nobody, "/dklojaplayer create One");
        assertEquals("You do not have permission to do that.", harness.lastMessage(nobody));

        harness.config("shop-creation.all-shops-admin-only", true);
        StandInPlayer creator = harness.join("Creator", "dklojaplayer.create");
        harness.type(creator, "/dklojaplayer create Two");
        assertEquals("You do not have permission to do that.", harness.lastMessage(creator));
        admin = harness.join("Admin", "dklojaplayer.admin");
        harness.type(admin, "/dklojaplayer create Two");
        assertEquals("Shop type: Two", harness.title(admin));
    }

    @Test
    void editOpensTheShopTypeScreen() {
        StandInPlayer alice = harness.owner("Alice");
        harness.pricedShop(alice, "Store", 3, 1, Material.DIAMOND, "5");

        harness.type(alice, "/dklojaplayer edit Store");
        assertEquals("You do not have permission to do that.", harness.lastMessage(alice));
        harness.type(admin, "/dklojaplayer edit Nowhere");
        assertEquals("Shop Nowhere not found.", harness.lastMessage(admin));

        harness.type(admin, "/dklojaplayer edit store");
        assertEquals("Shop type: Store", harness.title(admin));
        harness.click(admin, 3);
        harness.click(admin, 1);
        assertEquals(Material.DIAMOND, harness.topType(admin, 0));
    }

    @Test
    void infoListsTypeCurrencyAndItems() {
        StandInPlayer alice = harness.owner("Alice");
        harness.pricedShop(alice, "Store", 3, 1, Material.DIAMOND, "5");

        harness.type(admin, "/dklojaplayer info Store");

        List<String> messages = admin.getMessages();
        assertTrue(messages.contains("Type: BUY"));
        assertTrue(messages.contains("Currency: VAULT"));
        assertTrue(messages.contains("Slot 0: 1x DIAMOND"));
        assertTrue(messages.contains("  Price: 5.0"));
        assertTrue(messages.contains("  No purchase commands"));
        harness.type(alice, "/dklojaplayer info Store");
        assertEquals("You do not have permission to do that.", harness.lastMessage(alice));
    }

    @Test
    void listShowsEveryShopOrNone() {
        StandInPlayer bob = harness.join("Bob");
        harness.type(bob, "/dklojaplayer list");
        assertEquals("No shops have been created yet.", harness.lastMessage(bob));

        StandInPlayer alice = harness.owner("Alice");
        harness.pricedShop(alice, "Store", 3, 1, Material.DIAMOND, "5");
        harness.type(bob, "/dklojaplayer list");

        List<String> messages = bob.getMessages();
        assertTrue(messages.contains("Shop: Store"));
        assertTrue(messages.contains("  Owner: Alice"));
        assertTrue(messages.contains("  Type: BUY"));
        assertTrue(messages.contains("  Currency: VAULT"));
        assertTrue(messages.contains("  Items: 1"));
    }

    @Test
    void deleteRemovesTheShopFromShopsYml() {
        StandInPlayer alice = harness.owner("Alice");
        harness.pricedShop(alice, "Store", 3, 1, Material.DIAMOND, "5");
        harness.type(alice, "/dklojaplayer delete Store");
        assertEquals("You do not have permission to do that.", harness.lastMessage(alice));

        harness.type(admin, "/dklojaplayer delete Store");

        assertEquals("Shop Store deleted.", harness.lastMessage(admin));
        assertFalse(harness.shopsYml().contains("shops.store"));
        harness.open(admin, "Store");
        assertEquals("Shop Store not found.", harness.lastMessage(admin));
    }
}
