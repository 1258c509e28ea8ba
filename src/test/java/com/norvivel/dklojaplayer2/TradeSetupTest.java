/*
 * Checks how an ITEM shop's item gets its price in items, either one stack through the trade setup
 * and selection screens or several stacks through the multiple items screen. Before each test
 * Alice creates the BUY ITEM shop Barter and stocks a diamond in slot 0, so every test starts in
 * that diamond's item menu. Results are read from shops.yml; one test also has Bob buy with plain
 * iron, and another restarts the server before its last check.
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

/** Jobs 8 and 9: the trade item, or several, that an ITEM shop's item costs. */
class TradeSetupTest {
    /**
     * Each test starts from an empty data folder, so Barter is the only shop unless a test makes
     * another.
     */
    @TempDir
    File folder;
    ServerHarness harness;
    StandInPlayer alice;

    @BeforeEach
    void start() throws Exception {
        harness = new ServerHarness(folder);
        alice = harness.owner("Alice");
        harness.give(alice, Material.DIAMOND, 1);
        // Type slot 3 and currency slot 7 make the shop BUY with items as its currency.
        harness.createShop(alice, "Barter", 3, 7);
        harness.stock(alice, 0, Material.DIAMOND);
    }

    @Test
    void oneTradeItemFromTheSelectionScreen() {
        harness.give(alice, Material.IRON_INGOT, 5);
        harness.give(alice, Material.GOLD_INGOT, 1);
        // Slot 10 opens trade setup; its confirm button at slot 22 is refused while slot 15 holds
        // no trade item.
        harness.click(alice, 10);
        assertEquals("Trade setup - slot 0", harness.title(alice));
        harness.click(alice, 22);
        assertEquals("Put in a trade item first.", harness.lastMessage(alice));

        // Slot 15 opens the selection screen; the five ingots go in as two stacks, in slots 0 and
        // 1, and closing saves them as one trade of five.
        harness.click(alice, 15);
        assertEquals("Select the trade item", harness.title(alice));
        harness.click(alice, harness.rawSlotOf(alice, Material.IRON_INGOT), ClickType.RIGHT);
        harness.click(alice, 0);
        harness.click(alice, harness.rawSlotOf(alice, Material.IRON_INGOT));
        harness.click(alice, 1);
        harness.close(alice);

        YamlConfiguration shops = harness.shopsYml();
        assertEquals(Material.IRON_INGOT, shops.getItemStack("shops.barter.items.0.tradeItem").getType());
        assertEquals(5, shops.getInt("shops.barter.items.0.tradeAmount"));
        assertTrue(harness.saw(alice, "Cost: 5x IRON_INGOT"));
    }

    @Test
    void mixedKindsAreRefusedAndTheScreenButtonsWork() {
        harness.give(alice, Material.IRON_INGOT, 2);
        harness.give(alice, Material.GOLD_INGOT, 1);
        harness.click(alice, 10);
        harness.click(alice, 15);
        // Iron and gold together are refused on close, both are given back and no trade item is
        // written.
        harness.click(alice, harness.rawSlotOf(alice, Material.IRON_INGOT));
        harness.click(alice, 0);
        harness.click(alice, harness.rawSlotOf(alice, Material.GOLD_INGOT));
        harness.click(alice, 1);
        harness.close(alice);
        assertTrue(harness.saw(alice, "Use one kind of item only."));
        assertEquals(2, harness.count(alice, Material.IRON_INGOT), "refused items are given back");
        assertEquals(1, harness.count(alice, Material.GOLD_INGOT));
        assertFalse(harness.shopsYml().contains("shops.barter.items.0.tradeItem"));

        // A second shop is made only to check the cancel button at slot 18, which closes the trade
        // setup screen.
        harness.type(alice, "/dklojaplayer create Other");
        harness.click(alice, 3);
        harness.click(alice, 7);
        harness.give(alice, Material.EMERALD, 3);
        harness.stock(alice, 0, Material.EMERALD);
        harness.click(alice, 10);
        harness.click(alice, 18);
        assertNull(harness.title(alice));
        assertEquals("Trade setup cancelled.", harness.lastMessage(alice));
    }

    @Test
    void confirmSavesTheStackInSlot15AndRightClickGivesItBack() {
        harness.give(alice, Material.IRON_INGOT, 4);
        harness.click(alice, 10);
        harness.click(alice, 15);
        // Four iron ingots go in slot 0, and closing the selection screen saves them.
        harness.click(alice, harness.rawSlotOf(alice, Material.IRON_INGOT));
        harness.click(alice, 0);
        harness.close(alice);

        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        harness.editTradeItem(admin, "Barter");
        harness.click(admin, 10);
        // Reopened by the admin, the setup screen shows the saved stack in slot 15, and slot 22
        // confirms it unchanged.
        assertEquals(Material.IRON_INGOT, harness.topType(admin, 15));
        assertEquals(4, harness.top(admin, 15).getAmount());
        harness.click(admin, 22);
        assertTrue(harness.saw(admin, "Trade set!"));
        assertEquals(4, harness.shopsYml().getInt("shops.barter.items.0.tradeAmount"));
        // Bob holds exactly four plain iron ingots, the price, and gets the diamond.
        StandInPlayer bob = harness.join("Bob");
        harness.give(bob, Material.IRON_INGOT, 4);
        harness.open(bob, "Barter");
        harness.click(bob, 0);
        assertEquals(1, harness.count(bob, Material.DIAMOND), "plain iron pays for the confirmed trade");

        harness.editTradeItem(admin, "Barter");
        harness.click(admin, 10);
        // A right click on slot 15 gives the stack to the admin and puts the barrier back.
        harness.click(admin, 15, ClickType.RIGHT);
        assertEquals(Material.BARRIER, harness.topType(admin, 15));
        assertEquals(4, harness.count(admin, Material.IRON_INGOT));
    }

    @Test
    void severalTradeItemsOnTheMultipleItemsScreen() throws Exception {
        harness.give(alice, Material.IRON_INGOT, 2);
        harness.give(alice, Material.GOLD_INGOT, 3);
        // Slot 12 opens the multiple items screen; iron goes in slots 10 and 11, slot 44 turns the
        // page, gold goes in slot 20 and slot 40 confirms.
        harness.click(alice, 12);
        assertEquals("Multiple items: DIAMOND", harness.title(alice));
        harness.click(alice, harness.rawSlotOf(alice, Material.IRON_INGOT));
        harness.click(alice, 10);
        harness.give(alice, Material.IRON_INGOT, 1);
        harness.click(alice, harness.rawSlotOf(alice, Material.IRON_INGOT));
        harness.click(alice, 11);
        harness.click(alice, 44);
        harness.click(alice, harness.rawSlotOf(alice, Material.GOLD_INGOT));
        harness.click(alice, 20);
        harness.click(alice, 40);

        assertTrue(harness.saw(alice, "Trade with several items set!"));
        YamlConfiguration shops = harness.shopsYml();
        int iron = 0;
        int gold = 0;
        // Sums by material over every saved entry, so the check does not depend on the order or
        // number of keys.
        for (String index : shops.getConfigurationSection("shops.barter.items.0.tradeItems").getKeys(false)) {
            Material type = shops.getItemStack("shops.barter.items.0.tradeItems." + index + ".item").getType();
            int amount = shops.getInt("shops.barter.items.0.tradeItems." + index + ".amount");
            iron += type == Material.IRON_INGOT ? amount : 0;
            gold += type == Material.GOLD_INGOT ? amount : 0;
        }
        assertEquals(3, iron, "two stacks of one kind add up");
        assertEquals(3, gold);

        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        harness.editTradeItem(admin, "Barter");
        harness.click(admin, 12);
        harness.give(admin, Material.EMERALD, 1);
        // The emerald placed on the first page is never confirmed; slot 44 shows an arrow and
        // leads to another page.
        harness.click(admin, harness.rawSlotOf(admin, Material.EMERALD));
        harness.click(admin, 12);
        assertEquals(Material.ARROW, harness.topType(admin, 44));
        harness.click(admin, 44);
        assertEquals("Multiple items: DIAMOND", harness.title(admin));
        assertNull(harness.top(admin, 10), "the next page is empty");
        harness.give(admin, Material.COAL, 1);
        harness.click(admin, harness.rawSlotOf(admin, Material.COAL));
        harness.click(admin, 10);
        // Slot 38 cancels, giving back the coal put on the second page.
        harness.click(admin, 38);
        assertEquals("Cancelled.", harness.lastMessage(admin));
        assertEquals(1, harness.count(admin, Material.COAL), "items put in and not confirmed are given back");
        harness.editTradeItem(admin, "Barter");
        harness.click(admin, 12);
        // Closing the screen with coal in it also gives the coal back.
        harness.click(admin, harness.rawSlotOf(admin, Material.COAL));
        harness.click(admin, 12);
        harness.close(admin);
        assertEquals(1, harness.count(admin, Material.COAL), "and when the screen is closed");
        // After a restart shops.yml still holds only two entries, iron and gold, so neither the
        // emerald nor the coal was saved.
        harness.restart();
        assertEquals(2, harness.shopsYml().getConfigurationSection("shops.barter.items.0.tradeItems").getKeys(false).size(),
                "cancel discards the items put on every page");
    }
}
