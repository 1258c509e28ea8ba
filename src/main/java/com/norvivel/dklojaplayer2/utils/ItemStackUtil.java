/*
 * Applies changes to an item's meta through one shared helper, which reads the meta, lets a
 * callback edit it and writes it back onto the item. The setters are thin callbacks over that
 * helper.
 */
package com.norvivel.dklojaplayer2.utils;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStackUtil {

    public static boolean modifyItemMeta(ItemStack item, Consumer<ItemMeta> metaModifier) {
        if (item == null) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        // Items without meta return false, and the callback never runs.
        if (meta == null) {
            return false;
        }

        metaModifier.accept(meta);
        // The edits reach the item only through this write-back, and its result is what the helper
        // returns.
        return item.setItemMeta(meta);
    }

    public static boolean setDisplayName(ItemStack item, String displayName) {
        return modifyItemMeta(item, meta -> meta.setDisplayName(displayName));
    }

    public static boolean setLore(ItemStack item, List<String> lore) {
        return modifyItemMeta(item, meta -> meta.setLore(lore));
    }

    public static boolean setDisplayNameAndLore(ItemStack item, String displayName, List<String> lore) {
        return modifyItemMeta(item, meta -> {
            meta.setDisplayName(displayName);
            meta.setLore(lore);
        });
    }
}
