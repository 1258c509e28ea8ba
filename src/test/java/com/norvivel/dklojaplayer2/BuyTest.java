/*
 * Tests buying from a player shop on a new server for each test. Alice builds the shops with the
 * harness helpers, and Bob opens them by name and clicks slot 0 or 1. Each test then checks the
 * balances, points, inventory counts, console lines or messages that the click leaves. The cases
 * are Vault money, points, shops that take either, item trades, and the config switches for paying
 * the owner and for removing sold stock.
 */
package com.norvivel.dklojaplayer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

/** Jobs 16 to 19: buying with Vault money, points, either, or items. */
class BuyTest {
    /**
     * JUnit gives each test its own empty folder, so no shop, balance or config passes from one
     * test to the next.
     */
    @TempDir
    File folder;
    ServerHarness harness;
    StandInPlayer alice;
    StandInPlayer bob;

    /**
     * Alice comes from harness.owner and builds the shops; Bob joins as a plain player and is the
     * customer in most tests here.
     */
    @BeforeEach
    void start() throws Exception {
        harness = new ServerHarness(folder);
        alice = harness.owner("Alice");
        bob = harness.join("Bob");
    }

    @Test
    void buyWithVaultMoney() {
        // The price is 10 and Bob has 100, so one left click takes 10 from Bob, credits the same
        // 10 to Alice and gives Bob one diamond.
        harness.pricedShop(alice, "Gems", 3, 1, Material.DIAMOND, "10");
        harness.money(bob, 100);

        harness.open(bob, "Gems");
        harness.click(bob, 0);

        assertEquals(90, harness.money(bob));
        assertEquals(10, harness.money(alice));
        assertEquals(1, harness.count(bob, Material.DIAMOND));
        assertTrue(harness.saw(alice, "Bob bought from your shop"));
    }

    @Test
    void vaultAmountsByClickAndTooLittleMoney() {
        harness.pricedShop(alice, "Gems", 3, 1, Material.DIAMOND, "10");
        harness.money(bob, 705);
        harness.open(bob, "Gems");

        // A right click buys 64 diamonds at 10 each, so 705 - 640 leaves 65.
        harness.click(bob, 0, ClickType.RIGHT);
        assertEquals(64, harness.count(bob, Material.DIAMOND));
        assertEquals(65, harness.money(bob));

        // A shift left click buys as many as the rest pays for: 65 / 10 gives 6 more diamonds, 70
        // in all, and leaves 5.
        harness.click(bob, 0, ClickType.SHIFT_LEFT);
        assertEquals(70, harness.count(bob, Material.DIAMOND));
        assertEquals(5, harness.money(bob));

        // With 5 left against a price of 10, the click is refused and neither the count nor the
        // balance moves.
        harness.click(bob, 0);
        assertTrue(harness.lastMessage(bob).startsWith("Not enough money"));
        assertEquals(70, harness.count(bob, Material.DIAMOND));
        assertEquals(5, harness.money(bob));
    }

    @Test
    void ownerPaymentRules() throws Exception {
        harness.pricedShop(alice, "Gems", 3, 1, Material.DIAMOND, "10");
        harness.money(alice, 50);
        // Alice buying from her own shop pays 10 out of 50 and gets nothing back, and she gets no
        // sale notice.
        harness.open(alice, "Gems");
        harness.click(alice, 0);
        assertEquals(40, harness.money(alice), "the owner buying from the own shop is not paid back");
        assertFalse(harness.saw(alice, "bought from your shop"));

        // After Alice quits, Bob's 10 still reaches her balance: 40 + 10 = 50.
        harness.server.quit(alice);
        harness.money(bob, 100);
        harness.open(bob, "Gems");
        harness.click(bob, 0);
        assertEquals(50, harness.money(alice), "an offline owner is paid through Vault");

        // The players join again after the config change, as in the other tests that call
        // harness.config; with pay-shop-owner off, Bob still pays 10 but Alice's balance stays at
        // 0.
        harness.config("shop-payments.pay-shop-owner", false);
        alice = harness.join("Alice");
        bob = harness.join("Bob");
        harness.money(bob, 100);
        harness.open(bob, "Gems");
        harness.click(bob, 0);
        assertEquals(90, harness.money(bob));
        assertEquals(0, harness.money(alice));
    }

    @Test
    void itemLeavesTheShopAfterPurchaseWhenConfigured() throws Exception {
        harness.pricedShop(alice, "Gems", 3, 1, Material.DIAMOND, "10");
        // With remove-item-after-purchase on, one sale empties slot 0: both players get a notice,
        // and the reopened shop shows nothing there.
        harness.config("shop-stock.remove-item-after-purchase", true);
        alice = harness.join("Alice");
        bob = harness.join("Bob");
        harness.money(bob, 100);

        harness.open(bob, "Gems");
        harness.click(bob, 0);

        assertTrue(harness.saw(bob, "This item has left the shop's stock."));
        assertTrue(harness.saw(alice, "Item DIAMOND left the stock of shop Gems."));
        harness.open(bob, "Gems");
        assertNull(harness.top(bob, 0));
    }

    @Test
    void purchaseCommandsRunFromTheConsoleWithPlaceholders() {
        // Alice builds this shop by hand: she types the price 10 in chat, then types two purchase
        // commands, each after a click on slot 40.
        harness.give(alice, Material.DIAMOND, 1);
        harness.createShop(alice, "Gems Shop", 3, 1);
        harness.stock(alice, 0, Material.DIAMOND);
        harness.click(alice, 11);
        harness.type(alice, "10");
        harness.click(alice, 0);
        harness.click(alice, 15);
        harness.click(alice, 40);
        harness.type(alice, "give %player% EMERALD %amount%");
        harness.click(alice, 40);
        harness.type(alice, "say %player% %amount% %price% %item% %shop% %player_uuid%");
        harness.close(alice);
        // Console output is captured only from here, after setup, so the list holds only the lines
        // the purchase produces.
        List<String> console = new ArrayList<>();
        harness.server.setOutput(console::add);
        harness.money(bob, 100);

        harness.open(bob, "Gems Shop");
        harness.click(bob, 0);

        // The give command ran, so Bob has one emerald; the say line shows every placeholder
        // filled in, with the price written as 10.00.
        assertEquals(1, harness.count(bob, Material.EMERALD));
        assertTrue(console.contains("[console] /say Bob 1 10.00 DIAMOND Gems Shop " + bob.getUniqueId()), console.toString());
    }

    @Test
    void buyWithPlayerPointsRoundsUp() {
        // The points price 2.5 is charged as 3, so Bob goes from 10 to 7 and Alice gets 3.
        harness.pricedShop(alice, "Points", 3, 3, Material.DIAMOND, "2.5");
        harness.points(bob, 10);

        harness.open(bob, "Points");
        harness.click(bob, 0);

        assertEquals(7, harness.points(bob));
        assertEquals(3, harness.points(alice));
        assertEquals(1, harness.count(bob, Material.DIAMOND));

        // With 2 points against 3, the purchase fails and the balance stays at 2.
        harness.points(bob, 2);
        harness.click(bob, 0);
        assertTrue(harness.lastMessage(bob).startsWith("Not enough points"));
        assertEquals(2, harness.points(bob));
    }

    @Test
    void buyInBothShopPaysWithMoneyElsePoints() {
        // The balances below show slot 0 selling a diamond for 10 money or 4 points, and slot 1
        // selling an emerald for 20 money only.
        harness.bothShop(alice, "Both");
        harness.close(alice);
        // Bob starts with one diamond of his own, so the final stack check can show that bought
        // diamonds merge with it.
        harness.give(bob, Material.DIAMOND, 1);
        harness.money(bob, 15);
        harness.points(bob, 5);
        harness.open(bob, "Both");

        // Money is tried first: 15 - 10 = 5, and the points stay untouched.
        harness.click(bob, 0);
        assertEquals(5, harness.money(bob));
        assertEquals(5, harness.points(bob));

        // Money 5 is short of 10, so points pay: 5 - 4 = 1, and Bob now holds 1 + 2 = 3 diamonds.
        harness.click(bob, 0);
        assertEquals(5, harness.money(bob));
        assertEquals(1, harness.points(bob));
        assertEquals(3, harness.count(bob, Material.DIAMOND));

        // Neither 5 money nor 1 point covers the price, so the refusal speaks of funds, not of
        // money or points alone.
        harness.click(bob, 0);
        assertTrue(harness.lastMessage(bob).startsWith("Not enough funds"));

        harness.points(bob, 100);
        harness.click(bob, 1);
        assertEquals(0, harness.count(bob, Material.EMERALD), "a money-only item is not sold for points");
        // With 25 money the emerald sells for 20, leaving 5.
        harness.money(bob, 25);
        harness.click(bob, 1);
        assertEquals(1, harness.count(bob, Material.EMERALD));
        assertEquals(5, harness.money(bob));

        // A shift click with money only: 35 / 10 gives 3 packs and leaves 5.
        harness.money(bob, 35);
        harness.points(bob, 0);
        harness.click(bob, 0, ClickType.SHIFT_LEFT);
        assertEquals(5, harness.money(bob), "shift click buys the packs that the money pays for");
        // A shift click with points only: 9 / 4 gives 2 packs and leaves 1, so the diamonds add up
        // to 3 + 3 + 2 = 8 in one stack at slot 0.
        harness.money(bob, 0);
        harness.points(bob, 9);
        harness.click(bob, 0, ClickType.SHIFT_LEFT);
        assertEquals(1, harness.points(bob));
        assertEquals(8, bob.getInventory().getItem(0).getAmount(), "bought diamonds stack with the plain one");
    }

    @Test
    void buyByTrade() {
        // One diamond costs 3 iron ingots: Bob's 5 drop to 2, and the 3 go to Alice.
        harness.tradeShop(alice, "Barter", 3, Material.DIAMOND, Material.IRON_INGOT, 3);
        harness.give(bob, Material.IRON_INGOT, 5);

        harness.open(bob, "Barter");
        harness.click(bob, 0);

        assertEquals(2, harness.count(bob, Material.IRON_INGOT));
        assertEquals(1, harness.count(bob, Material.DIAMOND));
        assertEquals(3, harness.count(alice, Material.IRON_INGOT));

        // A second try with 2 ingots against the 3 needed changes nothing.
        harness.click(bob, 0);
        assertEquals(2, harness.count(bob, Material.IRON_INGOT), "too few items are refused");
        assertEquals(1, harness.count(bob, Material.DIAMOND));
    }

    @Test
    void tradeNeedsTheOwnerOnline() {
        // With Alice gone, the trade is cancelled before anything moves, so Bob keeps all 5 ingots
        // and gets no diamond.
        harness.tradeShop(alice, "Barter", 3, Material.DIAMOND, Material.IRON_INGOT, 3);
        harness.server.quit(alice);
        harness.give(bob, Material.IRON_INGOT, 5);

        harness.open(bob, "Barter");
        harness.click(bob, 0);

        assertTrue(harness.saw(bob, "The shop owner is offline. The trade was cancelled."));
        assertEquals(5, harness.count(bob, Material.IRON_INGOT));
        assertEquals(0, harness.count(bob, Material.DIAMOND));
    }

    @Test
    void buyByTradeWithSeveralItems() {
        // Alice sets up a trade that asks for 2 iron ingots and 1 gold ingot together, clicking
        // her own items by raw slot.
        harness.give(alice, Material.DIAMOND, 1);
        harness.give(alice, Material.IRON_INGOT, 2);
        harness.give(alice, Material.GOLD_INGOT, 1);
        harness.createShop(alice, "Multi", 3, 7);
        harness.stock(alice, 0, Material.DIAMOND);
        harness.click(alice, 12);
        harness.click(alice, harness.rawSlotOf(alice, Material.IRON_INGOT));
        harness.click(alice, 10);
        harness.click(alice, harness.rawSlotOf(alice, Material.GOLD_INGOT));
        harness.click(alice, 11);
        harness.click(alice, 40);
        harness.give(bob, Material.IRON_INGOT, 2);
        harness.give(bob, Material.GOLD_INGOT, 1);

        harness.open(bob, "Multi");
        harness.click(bob, 0);

        assertEquals(1, harness.count(bob, Material.DIAMOND));
        assertEquals(0, harness.count(bob, Material.IRON_INGOT) + harness.count(bob, Material.GOLD_INGOT));
        assertEquals(2, harness.count(alice, Material.IRON_INGOT));
        assertEquals(1, harness.count(alice, Material.GOLD_INGOT));

        // An admin reopens the trade item editor and clicks coal into it; afterwards Bob, holding
        // 3 coal and no iron or gold, gets no second diamond and keeps all his coal.
        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        harness.give(admin, Material.COAL, 3);
        harness.editTradeItem(admin, "Multi");
        harness.click(admin, 10);
        harness.click(admin, 15);
        harness.click(admin, harness.rawSlotOf(admin, Material.COAL));
        harness.click(admin, 0);
        harness.close(admin);
        harness.give(bob, Material.COAL, 3);
        harness.open(bob, "Multi");
        harness.click(bob, 0);
        assertEquals(1, harness.count(bob, Material.DIAMOND), "without the several items the trade is refused");
        assertEquals(3, harness.count(bob, Material.COAL), "and the single trade item is given back");
    }
}
