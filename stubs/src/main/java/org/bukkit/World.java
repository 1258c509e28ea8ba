/* Stand-in for the Bukkit API (Minecraft server), written for DKLojaPlayer2's tests and console: only the members the plug-in calls. */
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    Item dropItemNaturally(Location location, ItemStack item);
}
