/*
 * Drives an admin's setup of a player shop through a chain of chest GUIs: first the shop type (buy
 * or sell), then the currency, then a 54-slot item configuration screen. In that screen slots 0–44
 * hold the shop's items and slot 53 holds the close-and-save button. Each selection handler writes
 * the choice to the held shop, reloads the shop through ShopManager, applies the choice to the
 * instance it will save, saves it, and copies that state back into the held shop. Opening the item
 * screen appends prices and click hints to each item's lore; saving strips those lines again,
 * keeps slot data for items that are still similar to the stored ones, and parses a price from the
 * lore of new items. Two small holder classes carry the shop, item and slot for a pending price or
 * per-item currency choice between GUI steps.
 */
package com.norvivel.dklojaplayer2.gui;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
import com.norvivel.dklojaplayer2.shop.Shop;
import com.norvivel.dklojaplayer2.shop.ShopManager;
import com.norvivel.dklojaplayer2.utils.LangManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance edits one Shop; every GUI title and every reload uses that shop's name to look it
 * up.
 */
public class ShopAdminGUI {

    private final ShopManager shopManager;
    /**
     * Held shop reference, updated in place by syncShopState, so code that shares this same object
     * sees reloaded items and settings without getting a new reference.
     */
    private final Shop shop;
    private final LangManager langManager;
    private final DKLojaplayer2 plugin;

    /**
     * Immutable record of which shop, item and slot are waiting for a price to be entered; the
     * shorter constructors leave isBothCurrency false and specificCurrency null.
     */
    public static class PendingPriceInfo {
        private final Shop shop;
        private final ItemStack item;
        private final int slot;
        private final boolean isBothCurrency;
        private final Shop.CurrencyType specificCurrency;

        public PendingPriceInfo(Shop shop, ItemStack item, int slot) {
            this.shop = shop;
            this.item = item;
            this.slot = slot;
            this.isBothCurrency = false;
            this.specificCurrency = null;
        }

        public PendingPriceInfo(Shop shop, ItemStack item, int slot, boolean isBothCurrency) {
            this.shop = shop;
            this.item = item;
            this.slot = slot;
            this.isBothCurrency = isBothCurrency;
            this.specificCurrency = null;
        }

        public PendingPriceInfo(Shop shop, ItemStack item, int slot, boolean isBothCurrency, Shop.CurrencyType specificCurrency) {
            this.shop = shop;
            this.item = item;
            this.slot = slot;
            this.isBothCurrency = isBothCurrency;
            this.specificCurrency = specificCurrency;
        }

        public Shop getShop() { return shop; }
        public ItemStack getItem() { return item; }
        public int getSlot() { return slot; }
        public boolean isBothCurrency() { return isBothCurrency; }
        public Shop.CurrencyType getSpecificCurrency() { return specificCurrency; }
    }

    public ShopAdminGUI(DKLojaplayer2 plugin, ShopManager shopManager, Shop shop) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.shop = shop;
        this.langManager = plugin.getLangManager();
    }

    /**
     * Builds a 9-slot chooser with an emerald in slot 3 for BUY and redstone in slot 5 for SELL;
     * handleShopTypeSelectionClick maps clicks back by material alone, so the icons here and the
     * checks there must change together.
     */
    public void openShopTypeSelectionGUI(Player player) {
        String title = langManager.colorize(langManager.getMessage("gui_shop_type_selection_title_prefix") + shop.getName());
        Inventory gui = Bukkit.createInventory(null, 9, title);

        ItemStack buyShopItem = new ItemStack(Material.EMERALD);
        try {
            ItemMeta buyMeta = buyShopItem.getItemMeta();
            if (buyMeta != null) {
            buyMeta.setDisplayName(langManager.getMessage("shop_type_buy_name"));
            // A lore message containing line breaks becomes one lore line per part, so "A\nB"
            // gives two lines; a message without a break becomes a single-line list.
            buyMeta.setLore(langManager.getMessage("shop_type_buy_lore").contains("\n") ? 
                Arrays.asList(langManager.getMessage("shop_type_buy_lore").split("\n")) : 
                Arrays.asList(langManager.getMessage("shop_type_buy_lore")));
            buyShopItem.setItemMeta(buyMeta);
            }
        } catch (UnsupportedOperationException e) {
            // When metadata cannot be set, the bare emerald is still placed; the click handler
            // only looks at the material, so the choice still works without a name or lore.
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for EMERALD. Using item without metadata.");
        }
        gui.setItem(3, buyShopItem);

        ItemStack sellShopItem = new ItemStack(Material.REDSTONE);
        try {
            ItemMeta sellMeta = sellShopItem.getItemMeta();
            if (sellMeta != null) {
            sellMeta.setDisplayName(langManager.getMessage("shop_type_sell_name"));
            sellMeta.setLore(langManager.getMessage("shop_type_sell_lore").contains("\n") ? 
                Arrays.asList(langManager.getMessage("shop_type_sell_lore").split("\n")) : 
                Arrays.asList(langManager.getMessage("shop_type_sell_lore")));
            sellShopItem.setItemMeta(sellMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for REDSTONE. Using item without metadata.");
        }
        gui.setItem(5, sellShopItem);

        player.openInventory(gui);
    }

    /**
     * Only the material of the clicked stack matters, so any emerald or redstone click selects a
     * type; clicks on any other material return without changing or saving anything.
     */
    public void handleShopTypeSelectionClick(Player player, ItemStack clickedItem) {
        Shop.ShopType selectedShopType;

        if (clickedItem.getType() == Material.EMERALD) {
            selectedShopType = Shop.ShopType.BUY;
        } else if (clickedItem.getType() == Material.REDSTONE) {
            selectedShopType = Shop.ShopType.SELL;
        } else {
            return;
        }

        shop.setShopType(selectedShopType);
        // The shop is reloaded from storage before saving, and the type is set again on whichever
        // instance is saved, because the reloaded object is a separate instance from the held one.
        Shop reloadedShop = shopManager.reloadShop(shop.getName());
        // When reloading returns null, the held shop itself is saved, and syncShopState then only
        // copies its own settings back and returns early.
        Shop targetShop = reloadedShop != null ? reloadedShop : shop;
        targetShop.setShopType(selectedShopType);
        shopManager.saveShop(targetShop);
        syncShopState(targetShop);
        
        // Type selection always leads straight to the currency step, which uses the type just
        // stored on the held shop.
        openCurrencySelectionGUI(player);
    }

    /**
     * Builds a 9-slot chooser: gold ingot in slot 1 for VAULT, experience bottle in slot 3 for
     * PLAYERPOINTS, diamond in slot 5 for BOTH and chest in slot 7 for ITEM; the handler
     * identifies each option by that material.
     */
    public void openCurrencySelectionGUI(Player player) {
        String title = langManager.colorize(langManager.getMessage("gui_currency_selection_title_prefix") + shop.getName());
        Inventory gui = Bukkit.createInventory(null, 9, title);

        ItemStack vaultItem = new ItemStack(Material.GOLD_INGOT);
        try {
            ItemMeta vaultMeta = vaultItem.getItemMeta();
            if (vaultMeta != null) {
            vaultMeta.setDisplayName(langManager.getMessage("currency_vault_name"));
            vaultMeta.setLore(langManager.getMessage("currency_vault_lore").contains("\n") ? 
                Arrays.asList(langManager.getMessage("currency_vault_lore").split("\n")) : 
                Arrays.asList(langManager.getMessage("currency_vault_lore")));
            vaultItem.setItemMeta(vaultMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for GOLD_INGOT");
        }
        gui.setItem(1, vaultItem);

        ItemStack pointsItem = new ItemStack(Material.EXPERIENCE_BOTTLE);
        try {
            ItemMeta pointsMeta = pointsItem.getItemMeta();
            if (pointsMeta != null) {
            pointsMeta.setDisplayName(langManager.getMessage("currency_playerpoints_name"));
            pointsMeta.setLore(langManager.getMessage("currency_playerpoints_lore").contains("\n") ? 
                Arrays.asList(langManager.getMessage("currency_playerpoints_lore").split("\n")) : 
                Arrays.asList(langManager.getMessage("currency_playerpoints_lore")));
            pointsItem.setItemMeta(pointsMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for EXPERIENCE_BOTTLE");
        }
        gui.setItem(3, pointsItem);

        ItemStack bothItem = new ItemStack(Material.DIAMOND);
        try {
            ItemMeta bothMeta = bothItem.getItemMeta();
            if (bothMeta != null) {
            bothMeta.setDisplayName(langManager.getMessage("currency_both_name"));
            bothMeta.setLore(langManager.getMessage("currency_both_lore").contains("\n") ? 
                Arrays.asList(langManager.getMessage("currency_both_lore").split("\n")) : 
                Arrays.asList(langManager.getMessage("currency_both_lore")));
            bothItem.setItemMeta(bothMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for DIAMOND");
        }
        gui.setItem(5, bothItem);

        ItemStack tradeItem = new ItemStack(Material.CHEST);
        try {
            ItemMeta tradeMeta = tradeItem.getItemMeta();
            if (tradeMeta != null) {
            tradeMeta.setDisplayName(langManager.getMessage("currency_item_name"));
            tradeMeta.setLore(langManager.getMessage("currency_item_lore").contains("\n") ? 
                Arrays.asList(langManager.getMessage("currency_item_lore").split("\n")) : 
                Arrays.asList(langManager.getMessage("currency_item_lore")));
            tradeItem.setItemMeta(tradeMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for CHEST");
        }
        gui.setItem(7, tradeItem);

        player.openInventory(gui);
    }

    /**
     * Any holder of dklojaplayer.admin skips every check. For the three currency options, a
     * non-admin is refused outright when the config makes currency shops admin-only, and otherwise
     * needs dklojaplayer.create.currency. The chest option uses the item-trade admin-only flag and
     * dklojaplayer.create.trade instead. A refusal sends the message, closes the inventory and
     * saves nothing.
     */
    public void handleCurrencySelectionClick(Player player, ItemStack clickedItem) {
        Shop.CurrencyType selectedType = null;
        // The type is read before the reload so it can be written onto the reloaded instance
        // together with the new currency.
        Shop.ShopType selectedShopType = shop.getShopType();

        if (clickedItem.getType() == Material.GOLD_INGOT) {
            selectedType = Shop.CurrencyType.VAULT;
            if (!player.hasPermission("dklojaplayer.admin")) {
                if (plugin.getConfigManager().isCurrencyShopsAdminOnly()) {
                    player.sendMessage(langManager.getMessage("permission_admin_only_vault"));
                    player.closeInventory();
                    return;
                } else {
                    if (!player.hasPermission("dklojaplayer.create.currency")) {
                        player.sendMessage(langManager.getMessage("permission_no_currency"));
                        // The permission node is passed as the %permission% replacement so the
                        // generic "permission_required" message names the node that is missing.
                        Map<String, String> replacements = new HashMap<>();
                        replacements.put("%permission%", "dklojaplayer.create.currency");
                        player.sendMessage(langManager.getMessage("permission_required", replacements));
                        player.closeInventory();
                        return;
                    }
                }
            }
        } else if (clickedItem.getType() == Material.EXPERIENCE_BOTTLE) {
            selectedType = Shop.CurrencyType.PLAYERPOINTS;
            if (!player.hasPermission("dklojaplayer.admin")) {
                if (plugin.getConfigManager().isCurrencyShopsAdminOnly()) {
                    player.sendMessage(langManager.getMessage("permission_admin_only_playerpoints"));
                    player.closeInventory();
                    return;
                } else {
                    if (!player.hasPermission("dklojaplayer.create.currency")) {
                        player.sendMessage(langManager.getMessage("permission_no_currency"));
                        Map<String, String> replacements = new HashMap<>();
                        replacements.put("%permission%", "dklojaplayer.create.currency");
                        player.sendMessage(langManager.getMessage("permission_required", replacements));
                        player.closeInventory();
                        return;
                    }
                }
            }
        } else if (clickedItem.getType() == Material.DIAMOND) {
            selectedType = Shop.CurrencyType.BOTH;
            if (!player.hasPermission("dklojaplayer.admin")) {
                if (plugin.getConfigManager().isCurrencyShopsAdminOnly()) {
                    player.sendMessage(langManager.getMessage("permission_admin_only_both"));
                    player.closeInventory();
                    return;
                } else {
                    if (!player.hasPermission("dklojaplayer.create.currency")) {
                        player.sendMessage(langManager.getMessage("permission_no_currency"));
                        Map<String, String> replacements = new HashMap<>();
                        replacements.put("%permission%", "dklojaplayer.create.currency");
                        player.sendMessage(langManager.getMessage("permission_required", replacements));
                        player.closeInventory();
                        return;
                    }
                }
            }
        } else if (clickedItem.getType() == Material.CHEST) {
            selectedType = Shop.CurrencyType.ITEM;
            if (!player.hasPermission("dklojaplayer.admin")) {
                if (plugin.getConfigManager().isItemTradeShopsAdminOnly()) {
                    player.sendMessage(langManager.getMessage("permission_admin_only_trade"));
                    player.closeInventory();
                    return;
                } else {
                    if (!player.hasPermission("dklojaplayer.create.trade")) {
                        player.sendMessage(langManager.getMessage("permission_no_trade"));
                        Map<String, String> replacements = new HashMap<>();
                        replacements.put("%permission%", "dklojaplayer.create.trade");
                        player.sendMessage(langManager.getMessage("permission_required", replacements));
                        player.closeInventory();
                        return;
                    }
                }
            }
        } else {
            // Unrecognised materials, such as empty slots in the chooser, are ignored without
            // closing the inventory.
            return;
        }

        shop.setCurrencyType(selectedType);
        Shop reloadedShop = shopManager.reloadShop(shop.getName());
        if (reloadedShop != null) {
            reloadedShop.setCurrencyType(selectedType);
            reloadedShop.setShopType(selectedShopType);
            shopManager.saveShop(reloadedShop);
            syncShopState(reloadedShop);
        } else {
            shop.setShopType(selectedShopType);
            shopManager.saveShop(shop);
        }
        
        // The item screen reloads again when it opens, so it shows what was just saved.
        openShopItemConfigGUI(player);
    }

    /**
     * Reloads before drawing so the screen shows stored items rather than a stale in-memory map;
     * the debug count is taken after syncShopState has copied the reloaded items in.
     */
    public void openShopItemConfigGUI(Player player) {
        Shop reloadedShop = shopManager.reloadShop(shop.getName());
        if (reloadedShop != null) {
            syncShopState(reloadedShop);
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Loja recarregada ao abrir GUI de configuração - Total de itens: " + shop.getItemsBySlot().size());
            }
        }
        String title = langManager.colorize(langManager.getMessage("gui_item_config_title_prefix") + shop.getName());
        // The 54-slot layout has 45 item slots (0–44), an empty strip in 45–52, and the
        // close-and-save button in 53; saveItemsFromGUIToShop reads back only slots 0–44.
        Inventory gui = Bukkit.createInventory(null, 54, title);

        for (int slot = 0; slot < 45; slot++) {
            Shop.ShopItemData itemData = shop.getItemDataAtSlot(slot);
            if (itemData != null) {
                // The stored stack is cloned so that the price and click lines added for display
                // never reach the ItemStack kept in the shop data.
                ItemStack displayItem = itemData.getItemStack().clone();
                // Items with both prices get the two-price lore, which handles a negative value as
                // an unset price; all other items show the single price.
                if (itemData.hasBothPrices()) {
                    addPriceToLore(displayItem, itemData.getPriceVault(), itemData.getPricePoints());
                } else {
                    addPriceToLore(displayItem, itemData.getPrice());
                }
                gui.setItem(slot, displayItem);
            }
        }

        gui.setItem(53, getCloseAndSaveButton(langManager));

        player.openInventory(gui);
    }

    /**
     * Copies type, currency and title, and for a different source also replaces the contents of
     * the held shop's item and decorative maps. The map objects stay the same, but the
     * ShopItemData values become shared with the source.
     */
    private void syncShopState(Shop source) {
        if (source == null) {
            return;
        }

        shop.setShopType(source.getShopType());
        shop.setCurrencyType(source.getCurrencyType());
        shop.setGuiTitle(source.getGuiTitle());
        // When the source is the held shop itself, clearing its map and then calling putAll from
        // that same, now empty map would erase every item, so the method stops here.
        if (source == shop) {
            return;
        }

        shop.getItemsBySlot().clear();
        shop.getItemsBySlot().putAll(source.getItemsBySlot());

        shop.getDecorativeItemsBySlot().clear();
        shop.getDecorativeItemsBySlot().putAll(source.getDecorativeItemsBySlot());
    }

    /**
     * Static so other classes can build the same button; isControlItem recognises it by comparing
     * against a freshly built copy, so its name and lore must come out identical each time they
     * are built.
     */
    public static ItemStack getCloseAndSaveButton(LangManager langManager) {
        ItemStack closeButton = new ItemStack(Material.BARRIER);
        try {
            ItemMeta closeMeta = closeButton.getItemMeta();
            if (closeMeta != null) {
            closeMeta.setDisplayName(langManager.getMessage("close_save_button_name"));
            closeMeta.setLore(langManager.getMessage("close_save_button_lore").contains("\n") ? 
                Arrays.asList(langManager.getMessage("close_save_button_lore").split("\n")) : 
                Arrays.asList(langManager.getMessage("close_save_button_lore")));
            closeButton.setItemMeta(closeMeta);
            }
        } catch (UnsupportedOperationException e) {
        }
        return closeButton;
    }

    /**
     * Only 54-slot inventories (the item configuration screen) can hold the control button; any
     * other size, or a null item, gives false.
     */
    public boolean isControlItem(ItemStack item, int inventorySize) {
        if (item == null) return false;

        if (inventorySize == 54) {
            ItemStack closeButton = getCloseAndSaveButton(langManager);
            // isSimilar compares material and metadata while ignoring stack size, so any barrier
            // carrying the current localized name and lore counts as the button.
            return item.isSimilar(closeButton);
        }
        return false;
    }

    /**
     * Rebuilds the shop's slot map from the GUI contents, starting from a freshly reloaded copy
     * when one is available so data held only in storage is taken into account.
     */
    public void saveItemsFromGUIToShop(Inventory gui) {
        Shop reloadedShop = shopManager.reloadShop(shop.getName());
        
        Map<Integer, Shop.ShopItemData> existingItems;
        if (reloadedShop != null) {
            // The existing entries are copied into a new map before the live map is cleared; the
            // copy keeps the ShopItemData objects so unchanged slots can reuse them.
            existingItems = new HashMap<>(reloadedShop.getItemsBySlot());
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Loja recarregada do arquivo antes de salvar");
            }
            // Clearing first means a slot left empty in the GUI ends up with no entry, which
            // removes that item from the shop.
            reloadedShop.getItemsBySlot().clear();
        } else {
            existingItems = new HashMap<>(shop.getItemsBySlot());
            plugin.getLogger().warning("Não foi possível recarregar loja " + shop.getName() + ", usando dados atuais");
            shop.getItemsBySlot().clear();
        }
        
        Shop targetShop = reloadedShop != null ? reloadedShop : shop;
        // Type, currency and title chosen in earlier steps live on the held shop, so they override
        // whatever the stored copy carries.
        targetShop.setShopType(shop.getShopType());
        targetShop.setCurrencyType(shop.getCurrencyType());
        targetShop.setGuiTitle(shop.getGuiTitle());
        
        // Only slots 0–44 are read, so the button in slot 53 and anything placed in 45–52 is never
        // saved as a shop item.
        for (int slot = 0; slot < 45; slot++) {
            ItemStack item = gui.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;

            Shop.ShopItemData existingData = existingItems.get(slot);
            // The price and click lines are stripped from a clone before the comparison, because
            // the stored stack never had them and isSimilar would otherwise fail.
            ItemStack cleanItem = item.clone();
            removePriceFromLore(cleanItem);
            // Preservar os dados do slot apenas se o item ainda é o mesmo
            if (existingData != null && cleanItem.isSimilar(existingData.getItemStack())) {
                // Reusing the old data keeps its prices, trade settings and purchase commands;
                // only its stack is replaced by the stripped clone, which can take a new amount
                // because isSimilar ignores stack size.
                existingData.setItemStack(cleanItem);
                if (plugin.getConfigManager().isDebugEnabled()) {
                    String dataType = existingData.hasBothPrices() ? "BOTH" : (existingData.isItemTrade() ? "TRADE" : "NORMAL");
                    plugin.getLogger().info("[DEBUG] Preservando dados " + dataType + " do slot " + slot + " - Comandos: " + existingData.getPurchaseCommands().size());
                }
                targetShop.getItemsBySlot().put(slot, existingData);
            } else {
                // The price is read from the original item, since the clone has already lost its
                // price line; a newly placed item without such a line gets 0.0.
                double price = extractPriceFromLore(item);
                targetShop.setItemAtSlot(slot, cleanItem, price);
            }
        }
        
        shopManager.saveShop(targetShop);
    }

    /**
     * Single-price lore: an earlier "Preço:" line is removed first so the price does not pile up
     * when the screen is redrawn. VAULT shops use the vault price message and every other currency
     * uses the points message.
     */
    private void addPriceToLore(ItemStack item, double price) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new java.util.ArrayList<>();
        }

        lore.removeIf(line -> line.contains("Preço:"));

        String priceKey = shop.getCurrencyType() == Shop.CurrencyType.VAULT ? 
            "item_price_lore_vault" : "item_price_lore_points";
        // The price goes in through String.valueOf, so 10 becomes "10.0"; the two-price version
        // formats with a fixed number of decimals instead.
        String priceLine = langManager.getMessage(priceKey).replace("%price%", String.valueOf(price));
        lore.add(priceLine);

        // BUY shops get the buy click hints and every other type gets the sell hints; the hint
        // message is split on line breaks the same way as the GUI icons.
        String clickInfoKey = shop.getShopType() == Shop.ShopType.BUY ? "item_click_info_buy" : "item_click_info_sell";

        List<String> clickInfo = langManager.getMessage(clickInfoKey).contains("\n") ? 
                Arrays.asList(langManager.getMessage(clickInfoKey).split("\n")) : 
                Arrays.asList(langManager.getMessage(clickInfoKey));
        lore.addAll(clickInfo);

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Two-price lore, where a negative value means that currency is unset. With vault 5 and points
     * -1, only "5.00" is shown; with vault 5 and points 100, the combined message gets "5.00" and
     * "100". When both are negative, the combined message is used as well.
     */
    private void addPriceToLore(ItemStack item, double priceVault, double pricePoints) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new java.util.ArrayList<>();
        }

        // Before the new lines are added, every earlier price, cost and click-hint line is
        // dropped, matched on color-stripped text in either language. Any line containing "points"
        // or "pontos" is dropped too, including the item's own description lines.
        lore.removeIf(line -> {
            String stripped = ChatColor.stripColor(line);
            return stripped.contains("Preço:") || stripped.contains("Price:") || 
                   stripped.contains("Custo:") || stripped.contains("Cost:") ||
                   stripped.contains("Clique esquerdo:") || stripped.contains("Left click:") ||
                   stripped.contains("Clique direito:") || stripped.contains("Right click:") ||
                   stripped.contains("Shift + Clique:") || stripped.contains("Shift + Click:") ||
                   stripped.contains("points") || stripped.contains("pontos");
        });

        String priceLine;
        boolean onlyVault = priceVault >= 0 && pricePoints < 0;
        boolean onlyPoints = pricePoints >= 0 && priceVault < 0;
        
        if (onlyVault) {
            priceLine = langManager.getMessage("item_price_lore_vault")
                    .replace("%price%", String.format("%.2f", priceVault));
        } else if (onlyPoints) {
            priceLine = langManager.getMessage("item_price_lore_points")
                    .replace("%price%", String.format("%.0f", pricePoints));
        } else {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%vault_price%", String.format("%.2f", priceVault));
            replacements.put("%points_price%", String.format("%.0f", pricePoints));
            priceLine = langManager.getMessage("item_price_lore_both", replacements);
        }
        // A blank line separates the item's own lore from the price; removePriceFromLore drops it
        // again when the item is saved.
        lore.add("");
        lore.add(priceLine);

        String clickInfoKey = shop.getShopType() == Shop.ShopType.BUY ? "item_click_info_buy" : "item_click_info_sell";

        List<String> clickInfo = langManager.getMessage(clickInfoKey).contains("\n") ? 
                Arrays.asList(langManager.getMessage(clickInfoKey).split("\n")) : 
                Arrays.asList(langManager.getMessage(clickInfoKey));
        lore.addAll(clickInfo);

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Scans the color-stripped lore top to bottom and returns the first number found after "Preço:
     * " or "Price: ", trying the Portuguese pattern first on each line; no metadata, no lore or no
     * match gives 0.0.
     */
    private double extractPriceFromLore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getLore() == null) {
            return 0.0;
        }

        // The lazy gap skips currency symbols or other text up to the first digit run, with an
        // optional decimal part, so "Preço: $12.50" yields 12.50.
        Pattern pricePatternPT = Pattern.compile("Preço: .*?([0-9]+\\.?[0-9]*)");
        Pattern pricePatternEN = Pattern.compile("Price: .*?([0-9]+\\.?[0-9]*)");

        for (String line : meta.getLore()) {
            String cleanLine = ChatColor.stripColor(line);

            Matcher matcherPT = pricePatternPT.matcher(cleanLine);
            if (matcherPT.find()) {
                try {
                    return Double.parseDouble(matcherPT.group(1));
                } catch (NumberFormatException e) {
                }
            }

            Matcher matcherEN = pricePatternEN.matcher(cleanLine);
            if (matcherEN.find()) {
                try {
                    return Double.parseDouble(matcherEN.group(1));
                } catch (NumberFormatException e) {
                }
            }
        }

        return 0.0;
    }

    /**
     * Undoes the display lore on a working copy of the lore list. Price, cost and click-hint lines
     * are removed in both languages, while other lines, including any that mention points, are
     * kept.
     */
    private void removePriceFromLore(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || meta.getLore() == null) {
            return;
        }

        List<String> lore = new java.util.ArrayList<>(meta.getLore());
        boolean priceRemoved = lore.removeIf(line -> {
            String cleanLine = ChatColor.stripColor(line);
            return cleanLine.contains("Preço:") || cleanLine.contains("Price:") ||
                    cleanLine.contains("Custo:") || cleanLine.contains("Cost:") ||
                    cleanLine.contains("Clique esquerdo:") || cleanLine.contains("Left click:") ||
                    cleanLine.contains("Clique direito:") || cleanLine.contains("Right click:") ||
                    cleanLine.contains("Shift + Clique:") || cleanLine.contains("Shift + Click:");
        });
        // Remover também a linha em branco que addPriceToLore coloca antes do preço
        if (priceRemoved && !lore.isEmpty() && lore.get(lore.size() - 1).isEmpty()) {
            lore.remove(lore.size() - 1);
        }

        // An emptied lore is stored as null, so an item that had no lore before display ends with
        // no lore again instead of an empty list.
        meta.setLore(lore.isEmpty() ? null : lore);
        item.setItemMeta(meta);
    }

    /**
     * Per-item currency chooser: gold ingot in slot 2, experience bottle in slot 4, diamond in
     * slot 6. The title is the message plus the material's enum name, for example
     * "...DIAMOND_SWORD", and is not passed through colorize like the other titles.
     */
    public void openItemCurrencySelectionGUI(Player player, ItemStack item, int slot) {
        String title = langManager.getMessage("item_currency_selection_title") + item.getType().name();
        Inventory gui = Bukkit.createInventory(null, 9, title);

        ItemStack vaultItem = new ItemStack(Material.GOLD_INGOT);
        try {
            ItemMeta vaultMeta = vaultItem.getItemMeta();
            if (vaultMeta != null) {
            vaultMeta.setDisplayName(langManager.getMessage("item_currency_vault_name"));
            List<String> vaultLore = new java.util.ArrayList<>();
            vaultLore.add(langManager.getMessage("item_currency_vault_lore_1"));
            vaultLore.add(langManager.getMessage("item_currency_vault_lore_2"));
            vaultMeta.setLore(vaultLore);
            vaultItem.setItemMeta(vaultMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for GOLD_INGOT");
        }
        gui.setItem(2, vaultItem);

        ItemStack pointsItem = new ItemStack(Material.EXPERIENCE_BOTTLE);
        try {
            ItemMeta pointsMeta = pointsItem.getItemMeta();
            if (pointsMeta != null) {
            pointsMeta.setDisplayName(langManager.getMessage("item_currency_points_name"));
            List<String> pointsLore = new java.util.ArrayList<>();
            pointsLore.add(langManager.getMessage("item_currency_points_lore_1"));
            pointsLore.add(langManager.getMessage("item_currency_points_lore_2"));
            pointsMeta.setLore(pointsLore);
            pointsItem.setItemMeta(pointsMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for EXPERIENCE_BOTTLE");
        }
        gui.setItem(4, pointsItem);

        ItemStack bothItem = new ItemStack(Material.DIAMOND);
        try {
            ItemMeta bothMeta = bothItem.getItemMeta();
            if (bothMeta != null) {
            bothMeta.setDisplayName(langManager.getMessage("item_currency_both_name"));
            List<String> bothLore = new java.util.ArrayList<>();
            bothLore.add(langManager.getMessage("item_currency_both_lore_1"));
            bothLore.add(langManager.getMessage("item_currency_both_lore_2"));
            bothLore.add(langManager.getMessage("item_currency_both_lore_3"));
            bothMeta.setLore(bothLore);
            bothItem.setItemMeta(bothMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility issue: Could not set ItemMeta for DIAMOND");
        }
        gui.setItem(6, bothItem);

        player.openInventory(gui);
    }

    /**
     * Immutable record of the shop, item and slot waiting for a per-item currency choice from the
     * chooser opened by openItemCurrencySelectionGUI.
     */
    public static class PendingItemCurrencyInfo {
        private final Shop shop;
        private final ItemStack item;
        private final int slot;

        public PendingItemCurrencyInfo(Shop shop, ItemStack item, int slot) {
            this.shop = shop;
            this.item = item;
            this.slot = slot;
        }

        public Shop getShop() { return shop; }
        public ItemStack getItem() { return item; }
        public int getSlot() { return slot; }
    }
}
