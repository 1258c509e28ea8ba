package com.norvivel.dklojaplayer2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInPlayer;

class CreateShopTest {
    @TempDir
    File folder;

    @Test
    void createOpensTheShopTypeScreen() throws Exception {
        ServerHarness harness = new ServerHarness(folder);
        StandInPlayer alice = harness.join("Alice", "dklojaplayer.create");

        harness.type(alice, "/dklojaplayer create Loja1");

        assertEquals(Material.EMERALD, harness.topType(alice, 3));
        assertEquals(Material.REDSTONE, harness.topType(alice, 5));
    }
}
