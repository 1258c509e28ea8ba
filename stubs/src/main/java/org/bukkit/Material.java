/* Stand-in for the Bukkit API (Minecraft server), written for DKLojaPlayer2's tests and console: only the members the plug-in calls. */
package org.bukkit;

public enum Material {
    AIR(0), STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, GLASS, WHITE_WOOL, COAL, IRON_INGOT, GOLD_INGOT, DIAMOND,
    EMERALD, REDSTONE, LAPIS_LAZULI, APPLE, BREAD, WHEAT, ARROW, PAPER, BOOK, CHEST, BARRIER,
    COMMAND_BLOCK, LIME_CONCRETE, RED_CONCRETE, RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    EXPERIENCE_BOTTLE, ENDER_PEARL(16), EGG(16), ENCHANTED_BOOK(1), DIAMOND_SWORD(1), IRON_PICKAXE(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public static Material matchMaterial(String name) {
        try {
            // Unlike Bukkit, spaces are not turned into underscores, so "diamond sword" gives null
            // rather than DIAMOND_SWORD.
            return valueOf(name.trim().toUpperCase().replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
