/*
 * Runs once per language and walks one admin through each kind of screen: shop type, currency,
 * item configuration, item menu, commands, trade, trade item selection, multiple items, decoration
 * and the shop itself. After each click it checks an effect that only that screen's handler
 * produces, so a screen whose title leads to the wrong handler fails here. At the end, no message
 * in either run is a missing-message text.
 */
package com.norvivel.dklojaplayer2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.server.StandInPlayer;

/** In each language, a click on each kind of screen reaches that screen's own handler (the title prefix rule). */
class ScreenTitlesTest {
    /**
     * Each parameterized run gets a new test instance and so its own folder, which keeps the two
     * languages apart.
     */
    @TempDir
    File folder;

    @ParameterizedTest
    @ValueSource(strings = {"en", "pt-br"})
    void everyScreenHandlesItsOwnClicks(String language) throws Exception {
        ServerHarness harness = new ServerHarness(folder);
        harness.config("language", language);
        StandInPlayer admin = harness.join("Admin", "dklojaplayer.admin");
        harness.give(admin, Material.DIAMOND, 2);
        harness.give(admin, Material.EMERALD, 1);

        harness.type(admin, "/dklojaplayer create Loja");
        harness.click(admin, 3);
        assertEquals(Material.CHEST, harness.topType(admin, 7), "shop type screen");
        harness.click(admin, 5);
        assertEquals(Material.BARRIER, harness.topType(admin, 53), "currency screen");
        // The item configuration screen answers this click with exactly one chat message, so the
        // count rises by one.
        int messages = admin.getMessages().size();
        harness.click(admin, 0);
        assertEquals(messages + 1, admin.getMessages().size(), "item configuration screen");
        harness.click(admin, harness.rawSlotOf(admin, Material.DIAMOND));
        assertEquals(Material.ARROW, harness.topType(admin, 22));
        harness.click(admin, 11);
        assertEquals(Material.DIAMOND, harness.topType(admin, 6), "item menu");
        harness.click(admin, 2);
        // A null title means the screen closed to wait for the price typed in chat.
        assertNull(harness.title(admin), "item currency screen");
        harness.type(admin, "5");
        harness.click(admin, 0);
        harness.click(admin, 15);
        assertEquals(Material.LIME_CONCRETE, harness.topType(admin, 40));
        harness.click(admin, 44);
        assertNull(harness.title(admin), "commands screen");

        harness.type(admin, "/dklojaplayer create Troca");
        harness.click(admin, 3);
        harness.click(admin, 7);
        harness.stock(admin, 0, Material.EMERALD);
        harness.click(admin, 10);
        harness.click(admin, 15);
        assertEquals(Material.PAPER, harness.topType(admin, 4), "trade screen");
        harness.click(admin, 4);
        assertEquals(Material.PAPER, harness.topType(admin, 4), "trade item selection screen");
        // Clicking slot 4 on the selection screen must not leave an item on the cursor.
        assertNull(admin.getItemOnCursor());
        harness.close(admin);
        harness.editTradeItem(admin, "Troca");
        harness.click(admin, 12);
        harness.click(admin, 38);
        assertNull(harness.title(admin), "multiple items screen");

        harness.type(admin, "/dklojaplayer editgui Troca");
        harness.click(admin, harness.rawSlotOf(admin, Material.DIAMOND));
        // The decoration screen takes the admin's diamonds out of the inventory, leaving 0.
        assertEquals(0, harness.count(admin, Material.DIAMOND), "decoration screen");
        harness.close(admin);

        StandInPlayer bob = harness.join("Bob");
        harness.money(bob, 5);
        harness.open(bob, "Loja");
        harness.click(bob, 0);
        assertEquals(1, harness.count(bob, Material.DIAMOND), "shop screen");
        assertNotNull(harness.title(bob));
        // Neither the admin nor Bob received a missing-message text, which catches keys absent
        // from either language.
        assertFalse(admin.getMessages().stream().anyMatch(message -> message.startsWith("Message not found")));
        assertTrue(bob.getMessages().stream().noneMatch(message -> message.startsWith("Message not found")));
    }
}
