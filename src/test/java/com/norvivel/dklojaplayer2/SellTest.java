/*
 * Tests selling to Alice's shops, with Bob as the seller, and checks who pays whom. A money sale
 * draws on Alice's Vault balance and needs her online and able to pay. A trade sale takes the
 * payment items from her inventory. The refusal cases end with Bob's items and balance unchanged.
 */
package com.norvivel.dklojaplayer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

/** Jobs 20 and 21: selling to a SELL shop for money or for items. */
class SellTest {
    @TempDir
    File folder;
    ServerHarness harness;
    StandInPlayer alice;
    StandInPlayer bob;

    @BeforeEach
    void start() throws Exception {
        harness = new ServerHarness(folder);
        alice = harness.owner("Alice");
        bob = harness.join("Bob");
    }

    /**
     * Each diamond sells for 10 out of Alice's 100: one click moves one diamond to Alice and 10 to
     * Bob.
     */
    @Test
    void sellForMoneyPaidByTheOwner() {
        harness.pricedShop(alice, "Buyer", 5, 1, Material.DIAMOND, "10");
        harness.money(alice, 100);
        harness.give(bob, Material.DIAMOND, 5);

        harness.open(bob, "Buyer");
        harness.click(bob, 0);

        assertEquals(4, harness.count(bob, Material.DIAMOND));
        assertEquals(10, harness.money(bob));
        assertEquals(90, harness.money(alice));
        assertEquals(1, harness.count(alice, Material.DIAMOND));

        // A shift click sells the remaining 4 diamonds, so Bob's money goes from 10 to 50.
        harness.click(bob, 0, ClickType.SHIFT_LEFT);
        assertEquals(0, harness.count(bob, Material.DIAMOND));
        assertEquals(50, harness.money(bob));
    }

    @Test
    void sellIsRefusedToTheOwnOrAnOfflineOrPoorOwner() {
        harness.pricedShop(alice, "Buyer", 5, 1, Material.DIAMOND, "10");
        harness.give(alice, Material.DIAMOND, 1);
        harness.give(bob, Material.DIAMOND, 1);

        // An owner cannot sell to her own shop.
        harness.open(alice, "Buyer");
        harness.click(alice, 0);
        assertTrue(harness.saw(alice, "You cannot sell to your own shop."));

        // Alice has no money yet, so she cannot pay the 10.
        harness.open(bob, "Buyer");
        harness.click(bob, 0);
        assertTrue(harness.saw(bob, "The shop owner cannot pay for this sale."));

        // After Alice gets money and leaves, the sale is refused because she is offline; through
        // all three refusals Bob keeps his diamond and 0 money.
        harness.money(alice, 100);
        harness.server.quit(alice);
        harness.click(bob, 0);
        assertTrue(harness.saw(bob, "The shop owner is offline."));
        assertEquals(1, harness.count(bob, Material.DIAMOND));
        assertEquals(0, harness.money(bob));
    }

    @Test
    void sellForItems() {
        // Each diamond trades for 2 emeralds taken from Alice's 3.
        harness.tradeShop(alice, "Swap", 5, Material.DIAMOND, Material.EMERALD, 2);
        harness.give(alice, Material.EMERALD, 3);
        harness.give(bob, Material.DIAMOND, 2);

        harness.open(bob, "Swap");
        harness.click(bob, 0);

        assertEquals(1, harness.count(bob, Material.DIAMOND));
        assertEquals(2, harness.count(bob, Material.EMERALD));
        assertEquals(1, harness.count(alice, Material.EMERALD));
        assertEquals(1, harness.count(alice, Material.DIAMOND));

        // Alice has 1 emerald left against the 2 needed, so the second sale is refused and nothing
        // moves.
        harness.click(bob, 0);
        assertTrue(harness.saw(bob, "The shop owner does not have this trade's payment items."));
        assertEquals(1, harness.count(bob, Material.DIAMOND));
        assertEquals(2, harness.count(bob, Material.EMERALD));
        assertEquals(1, harness.count(alice, Material.EMERALD));
    }
}
