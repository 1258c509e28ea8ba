/*
 * Drives the plug-in's shop creation screens end to end as a player would, by clicking raw slots
 * and typing chat lines through ServerHarness, then reads shops.yml back so each test checks what
 * was saved and not only what the screen shows. Every test gets its own server in an empty
 * temporary folder, and Alice, who holds every create permission, is joined before each one. Other
 * players are joined inside tests, with fewer permissions or with dklojaplayer.admin, to check
 * refusals and edits by a second player.
 */
package com.norvivel.dklojaplayer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

/** Jobs 4 to 7 and 10 to 12: a shop's type, currency, stock, prices, commands and items, set in its screens. */
class ShopSetupTest {
    /**
     * JUnit gives each test a new empty folder, so config.yml and shops.yml start from nothing
     * every time.
     */
    @TempDir
    File folder;
    ServerHarness harness;
    /**
     * Replaced after each harness.config call, because a restart builds a new server and the old
     * player object belongs to the stopped one.
     */
    StandInPlayer alice;

    @BeforeEach
    void start() throws Exception {
        harness = new ServerHarness(folder);
        alice = harness.owner("Alice");
    }

    /**
     * Gives the material saved for that slot, or null when the slot has no item; the tests pass
     * lower-case keys, such as store for the shop named Store.
     */
    private Material stocked(String shopKey, int slot) {
        var item = harness.shopsYml().getItemStack("shops." + shopKey + ".items." + slot + ".item");
        return item == null ? null : item.getType();
    }

    /**
     * getString returns null for a missing key and the text form of numbers, so a price of 2.5 is
     * compared as "2.5".
     */
    private String item(String shopKey, int slot, String key) {
        return harness.shopsYml().getString("shops." + shopKey + ".items." + slot + "." + key);
    }

    @Test
    void typeAndCurrencyLeadToTheItemScreen() {
        harness.type(alice, "/dklojaplayer create Store");
        // Slot 5 is SELL; the currency screen that follows shows a chest in slot 7.
        harness.click(alice, 5);
        assertEquals("Shop currency: Store", harness.title(alice));
        assertEquals(Material.CHEST, harness.topType(alice, 7));

        // Choosing the chest saves the currency as ITEM before the 54-slot edit screen opens.
        harness.click(alice, 7);

        assertEquals("Edit shop: Store", harness.title(alice));
        assertEquals(54, alice.getOpenInventory().getTopInventory().getSize());
        assertEquals(Material.BARRIER, harness.topType(alice, 53));
        YamlConfiguration shops = harness.shopsYml();
        assertEquals("SELL", shops.getString("shops.store.shopType"));
        assertEquals("ITEM", shops.getString("shops.store.currency"));
    }

    @Test
    void currencyPermissionsAndAdminOnlySettings() throws Exception {
        // Carl holds only dklojaplayer.create, so currency slot 1 and trade slot 7 are each
        // refused with their own message and no screen stays open.
        StandInPlayer carl = harness.join("Carl", "dklojaplayer.create");
        harness.createShop(carl, "Plain", 3, 1);
        assertTrue(harness.saw(carl, "You do not have permission to create currency shops."));
        assertTrue(harness.saw(carl, "Required permission: dklojaplayer.create.currency"));
        assertNull(harness.title(carl));
        harness.type(carl, "/dklojaplayer create Plain2");
        harness.click(carl, 3);
        harness.click(carl, 7);
        assertTrue(harness.saw(carl, "You do not have permission to create trade shops."));

        // config writes config.yml and restarts, which is why Alice is joined again before she
        // acts.
        harness.config("shop-creation.currency-shops-admin-only", true);
        alice = harness.owner("Alice");
        harness.createShop(alice, "Money", 3, 3);
        assertTrue(harness.saw(alice, "Only admins can create PlayerPoints shops."));
        // dklojaplayer.admin passes the admin-only check that stopped Alice on the same currency
        // slot.
        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        harness.createShop(admin, "Money2", 3, 3);
        assertEquals("Edit shop: Money2", harness.title(admin));

        // The earlier currency setting stays in config.yml across this second restart.
        harness.config("shop-creation.item-trade-shops-admin-only", true);
        alice = harness.owner("Alice");
        harness.createShop(alice, "Barter", 3, 7);
        assertTrue(harness.saw(alice, "Only admins can create item trade shops."));
    }

    @Test
    void stockingTheItemScreen() {
        harness.give(alice, Material.DIAMOND, 3);
        harness.give(alice, Material.EMERALD, 2);
        harness.give(alice, Material.GOLD_INGOT, 4);
        harness.createShop(alice, "Store", 3, 1);

        // stock clicks slot 0 and then the first diamond stack, so one of the three diamonds
        // leaves the inventory and the item settings screen opens.
        harness.stock(alice, 0, Material.DIAMOND);
        assertEquals("Item settings: DIAMOND", harness.title(alice));
        assertEquals(2, harness.count(alice, Material.DIAMOND));
        assertEquals(Material.DIAMOND, stocked("store", 0));

        // Slot 22 in item settings goes back to the edit screen; the emerald stack is then picked
        // up and right-clicked into slot 1.
        harness.click(alice, 22);
        harness.click(alice, harness.rawSlotOf(alice, Material.EMERALD));
        harness.click(alice, 1, ClickType.RIGHT);
        assertEquals("Item settings: EMERALD", harness.title(alice));
        assertEquals(Material.EMERALD, stocked("store", 1));

        harness.click(alice, 22);
        // A middle click removes a stocked item without giving it back.
        harness.click(alice, 1, ClickType.MIDDLE);
        assertNull(stocked("store", 1));
        assertTrue(harness.saw(alice, "Item in slot 1 removed from the shop."));

        // A shift-right click removes the diamond and gives it back, so inventory slot 0 holds
        // three again.
        harness.click(alice, 0, ClickType.SHIFT_RIGHT);
        assertEquals(3, alice.getInventory().getItem(0).getAmount(), "the diamond given back stacks with the others");
        assertNull(stocked("store", 0));

        // All four gold ingots are picked up; the drag into slots 5 and 6 must change nothing, and
        // the next click places the stack in slot 2.
        harness.click(alice, harness.rawSlotOf(alice, Material.GOLD_INGOT));
        harness.drag(alice, 5, 6);
        assertNull(harness.top(alice, 5), "dragging into the screen is cancelled");
        harness.click(alice, 2);
        // While Alice still has her screen open, an admin stocks an emerald in slot 2 of the same
        // shop and prices it at 7, so Alice's save of slot 2 must keep her gold with its own
        // price.
        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        harness.give(admin, Material.EMERALD, 1);
        harness.type(admin, "/dklojaplayer edit Store");
        harness.click(admin, 3);
        harness.click(admin, 1);
        harness.stock(admin, 2, Material.EMERALD);
        harness.click(admin, 11);
        harness.type(admin, "7");
        // Slot 53, the barrier, saves the shop and closes the screen.
        harness.click(alice, 53);
        assertNull(harness.title(alice));
        assertTrue(harness.saw(alice, "Shop Store saved!"));
        assertEquals(Material.GOLD_INGOT, stocked("store", 2));
        assertEquals(4, harness.shopsYml().getItemStack("shops.store.items.2.item").getAmount());
        assertEquals("0.0", item("store", 2, "price"), "the item saved in a slot does not take the price of another item stored there");
    }

    @Test
    void priceTypedInChat() {
        harness.give(alice, Material.DIAMOND, 1);
        harness.createShop(alice, "Store", 3, 1);
        harness.stock(alice, 0, Material.DIAMOND);

        // Back on the edit screen; each pass of the loop reopens the diamond's menu and its price
        // button at slot 11.
        harness.click(alice, 22);
        String[][] refused = {
            {"cancel", "Price setting cancelled."},
            {"-3", "The price cannot be negative."},
            {"ten", "Invalid price. Type a number, such as 10 or 2.5."}
        };
        // Every refused answer sends her back to the edit screen and leaves the saved price at
        // 0.0.
        for (String[] input : refused) {
            harness.click(alice, 0);
            harness.click(alice, 11);
            harness.type(alice, input[0]);
            assertEquals(input[1], harness.lastMessage(alice));
            assertEquals("Edit shop: Store", harness.title(alice));
            assertEquals("0.0", item("store", 0, "price"));
        }

        harness.click(alice, 0);
        harness.click(alice, 11);
        // A comma is taken as the decimal point: "2,5" is saved as 2.5, shown with two decimals in
        // chat and as $2.5 in the lore.
        harness.type(alice, "2,5");
        assertEquals("Price of DIAMOND (slot 0) set: 2.50", harness.lastMessage(alice));
        assertEquals("2.5", item("store", 0, "price"));
        assertTrue(harness.top(alice, 0).getItemMeta().getLore().contains("§7Price: §a$2.5"));
    }

    @Test
    void bothShopPricesPerItem() {
        harness.give(alice, Material.DIAMOND, 1);
        harness.give(alice, Material.EMERALD, 1);
        harness.createShop(alice, "Both", 3, 5);
        harness.stock(alice, 0, Material.DIAMOND);
        // On a BOTH shop, slot 11 opens a currency choice for the item instead of asking for one
        // price.
        harness.click(alice, 11);
        assertEquals("Item currency: DIAMOND", harness.title(alice));
        // Slot 6 asks for the money price, then the points price.
        harness.click(alice, 6);
        harness.type(alice, "10");
        assertTrue(harness.lastMessage(alice).startsWith("Money price: $10.00. Now type the points price"));
        harness.type(alice, "4");
        assertEquals("Prices of DIAMOND (slot 0): $10.00 or 4 points", harness.lastMessage(alice));

        harness.stock(alice, 1, Material.EMERALD);
        harness.click(alice, 11);
        // Slot 4 asks for points only, and the money price left unset is saved as -1.0.
        harness.click(alice, 4);
        harness.type(alice, "7");

        assertEquals("10.0", item("both", 0, "priceVault"));
        assertEquals("4.0", item("both", 0, "pricePoints"));
        assertEquals("-1.0", item("both", 1, "priceVault"));
        assertEquals("7.0", item("both", 1, "pricePoints"));
    }

    @Test
    void purchaseCommandsScreen() {
        harness.give(alice, Material.DIAMOND, 1);
        harness.createShop(alice, "Store", 3, 1);
        harness.stock(alice, 0, Material.DIAMOND);
        // Slot 15 of the item menu opens the purchase commands screen.
        harness.click(alice, 15);
        assertEquals("Commands: DIAMOND", harness.title(alice));

        // Slot 40 closes the screen to take a command from chat, and the screen comes back after
        // an accepted line.
        harness.click(alice, 40);
        assertNull(harness.title(alice));
        harness.type(alice, "cancel");
        assertEquals("Cancelled.", harness.lastMessage(alice));
        harness.click(alice, 40);
        harness.type(alice, "give %player% DIAMOND 1");
        harness.click(alice, 40);
        harness.type(alice, "say thanks");
        assertEquals(Material.PAPER, harness.topType(alice, 10));
        assertEquals("[give %player% DIAMOND 1, say thanks]",
                harness.shopsYml().getStringList("shops.store.items.0.purchaseCommands").toString());

        // Clicking slot 9 drops give %player% DIAMOND 1, and the shorter list is already in
        // shops.yml before any save button.
        harness.click(alice, 9);
        assertEquals("[say thanks]", harness.shopsYml().getStringList("shops.store.items.0.purchaseCommands").toString());
        harness.click(alice, 44);
        assertNull(harness.title(alice));
        assertEquals("Commands saved.", harness.lastMessage(alice));
    }

    @Test
    void clickCommandRunsInsteadOfBuying() {
        // Other is made first so the click command has a shop to open.
        harness.pricedShop(alice, "Other", 3, 1, Material.EMERALD, "1");
        harness.give(alice, Material.DIAMOND, 1);
        harness.createShop(alice, "Store", 3, 1);
        harness.stock(alice, 0, Material.DIAMOND);
        // Slot 8 asks in chat for a click command; cancel saves nothing and remove clears whatever
        // is set.
        harness.click(alice, 8);
        harness.type(alice, "cancel");
        assertNull(item("store", 0, "clickCommand"));
        harness.click(alice, 8);
        harness.type(alice, "dklojaplayer open Nowhere");
        harness.click(alice, 8);
        harness.type(alice, "remove");
        assertNull(item("store", 0, "clickCommand"));
        harness.click(alice, 8);
        harness.type(alice, "dklojaplayer open Other");
        assertEquals("dklojaplayer open Other", item("store", 0, "clickCommand"));
        harness.close(alice);

        // Bob has money and clicks the diamond, but the command opens Other instead, so his
        // balance and diamonds stay as they were.
        StandInPlayer bob = harness.join("Bob");
        harness.money(bob, 100);
        harness.open(bob, "Store");
        harness.click(bob, 0);
        assertEquals("Shop: Other", harness.title(bob));
        assertEquals(100, harness.money(bob));
        assertEquals(0, harness.count(bob, Material.DIAMOND));
    }

    @Test
    void removeFromItemMenuGivesItBackWithItsTrade() {
        // Alice's shop pays three iron ingots for the diamond; the admin holds a plain diamond so
        // the returned one can be seen stacking.
        harness.tradeShop(alice, "Barter", 3, Material.DIAMOND, Material.IRON_INGOT, 3);
        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        harness.give(admin, Material.DIAMOND, 1);
        harness.editTradeItem(admin, "Barter");
        // Slot 16 of the item menu removes the item and gives back both the diamond and its three
        // iron ingots.
        harness.click(admin, 16);

        assertEquals(2, admin.getInventory().getItem(0).getAmount(), "the diamond given back stacks with a plain one");
        assertEquals(3, harness.count(admin, Material.IRON_INGOT));
        assertTrue(harness.saw(admin, "Item in slot 0 removed and given back to you."));
        assertEquals("Edit shop: Barter", harness.title(admin));
        assertFalse(harness.shopsYml().contains("shops.barter.items.0"));
    }
}
