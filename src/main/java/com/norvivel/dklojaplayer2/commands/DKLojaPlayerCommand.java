/*
 * Handles /dklojaplayer for players only. The first argument picks an action: list and reload
 * stand alone, while every other action joins the remaining arguments into a shop name, checks it,
 * and dispatches to a handler. Each handler checks permissions, looks the shop up through
 * ShopManager, and replies with LangManager message keys filled from a placeholder map. Create,
 * edit, editgui and open then open a GUI. Every return in onCommand is true, so Bukkit never
 * prints the plugin.yml usage text.
 */
package com.norvivel.dklojaplayer2.commands;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
import com.norvivel.dklojaplayer2.gui.ShopAdminGUI;
import com.norvivel.dklojaplayer2.gui.ShopDecorativeGUI;
import com.norvivel.dklojaplayer2.gui.ShopGUI;
import com.norvivel.dklojaplayer2.shop.Shop;
import com.norvivel.dklojaplayer2.shop.ShopManager;
import com.norvivel.dklojaplayer2.utils.LangManager;
import com.norvivel.dklojaplayer2.utils.TextColorUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Comando /dklojaplayer
 */
public class DKLojaPlayerCommand implements CommandExecutor {
    
    private final DKLojaplayer2 plugin;
    private final ShopManager shopManager;
    private final LangManager langManager;
    
    /**
     * langManager is cached here, but the reload command calls reload() on this same instance, so
     * the cached reference picks up the new messages.
     */
    public DKLojaPlayerCommand(DKLojaplayer2 plugin, ShopManager shopManager) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.langManager = plugin.getLangManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks are rejected with command_player_only; the pattern binding
        // gives the later code a typed Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(langManager.getMessage("command_player_only"));
            return true;
        }
        
        if (args.length < 1) {
            sendCommandHelp(player, label);
            return true;
        }
        
        // Lowercasing makes the action case-insensitive, so "CREATE" and "create" behave the same.
        String action = args[0].toLowerCase();
        
        // Comandos que não requerem nome da loja
        if (action.equals("list")) {
            handleListCommand(player);
            return true;
        }
        
        if (action.equals("reload")) {
            handleReloadCommand(player);
            return true;
        }
        
        // Comandos que requerem nome da loja
        if (args.length < 2) {
            sendCommandHelp(player, label);
            return true;
        }
        
        // For args ["create", "My", "Shop"] the name becomes "My Shop", so names may contain
        // spaces.
        String shopName = getShopName(args);
        if (!isValidShopName(shopName)) {
            player.sendMessage(langManager.getMessage("shop_create_invalid_name"));
            return true;
        }
        
        switch (action) {
            case "create" -> handleCreateCommand(player, shopName);
            case "edit" -> handleEditCommand(player, shopName);
            case "editgui" -> handleEditGUICommand(player, shopName);
            case "open" -> handleOpenCommand(player, shopName);
            case "delete" -> handleDeleteCommand(player, shopName);
            case "info" -> handleInfoCommand(player, shopName);
            default -> sendCommandHelp(player, label);
        }
        
        return true;
    }
    
    /**
     * The placeholder uses the label the player typed, so help shows whichever alias was used.
     */
    private void sendCommandHelp(Player player, String label) {
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%command%", "/" + label);
        player.sendMessage(langManager.getMessage("command_help", replacements));
    }
    
    /**
     * When the config marks all shops admin-only, only dklojaplayer.admin may create; otherwise
     * dklojaplayer.create is also enough.
     */
    private void handleCreateCommand(Player player, String shopName) {
        // Check if all shops are admin-only
        if (plugin.getConfigManager().isAllShopsAdminOnly()) {
            if (!player.hasPermission("dklojaplayer.admin")) {
                player.sendMessage(langManager.getMessage("command_no_permission"));
                return;
            }
        } else {
            // Normal permission check
            if (!player.hasPermission("dklojaplayer.admin") && !player.hasPermission("dklojaplayer.create")) {
                player.sendMessage(langManager.getMessage("command_no_permission"));
                return;
            }
        }
        
        // The existing-name check comes before createShop so the player gets a specific message.
        // If createShop still returns null, the player gets no message at all.
        if (shopManager.getShop(shopName) != null) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_create_already_exists", replacements));
            return;
        }
        
        // The creating player's UUID becomes the owner, which the edit, editgui and delete
        // handlers compare against later.
        Shop shop = shopManager.createShop(shopName, player.getUniqueId());
        if (shop != null) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_create_success", replacements));
            
            // Abrir GUI de criação
            ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, shop);
            adminGUI.openShopTypeSelectionGUI(player);
        }
    }
    
    /**
     * Needs dklojaplayer.admin and an existing shop, then reopens the same type-selection GUI that
     * creation uses.
     */
    private void handleEditCommand(Player player, String shopName) {
        if (!player.hasPermission("dklojaplayer.admin")) {
            player.sendMessage(langManager.getMessage("command_no_permission"));
            return;
        }
        
        Shop shop = shopManager.getShop(shopName);
        if (shop == null) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_edit_not_found", replacements));
            return;
        }
        
        if (!shop.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission("dklojaplayer.admin")) {
            player.sendMessage(langManager.getMessage("shop_edit_no_permission"));
            return;
        }
        
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%shop_name%", shopName);
        player.sendMessage(langManager.getMessage("shop_edit_success", replacements));
        
        // Abrir GUI de edição
        ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, shop);
        adminGUI.openShopTypeSelectionGUI(player);
    }
    
    /**
     * Same permission and lookup checks as edit, but it opens the decorative panel instead of type
     * selection.
     */
    private void handleEditGUICommand(Player player, String shopName) {
        if (!player.hasPermission("dklojaplayer.admin")) {
            player.sendMessage(langManager.getMessage("command_no_permission"));
            return;
        }
        
        Shop shop = shopManager.getShop(shopName);
        if (shop == null) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_edit_not_found", replacements));
            return;
        }
        
        if (!shop.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission("dklojaplayer.admin")) {
            player.sendMessage(langManager.getMessage("shop_edit_no_permission"));
            return;
        }
        
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%shop_name%", shopName);
        player.sendMessage(langManager.getMessage("shop_editgui_success", replacements));
        
        // Abrir painel decorativo
        ShopDecorativeGUI decorativeGUI = new ShopDecorativeGUI(plugin, shopManager, shop);
        decorativeGUI.openDecorativeGUI(player);
    }
    
    /**
     * Only dklojaplayer.use is required and ownership is not checked, so any permitted player can
     * open any existing shop by name.
     */
    private void handleOpenCommand(Player player, String shopName) {
        if (!player.hasPermission("dklojaplayer.use")) {
            player.sendMessage(langManager.getMessage("command_no_permission"));
            return;
        }
        
        Shop shop = shopManager.getShop(shopName);
        if (shop == null) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_open_not_found", replacements));
            return;
        }
        
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%shop_name%", shopName);
        player.sendMessage(langManager.getMessage("shop_open_success", replacements));
        
        // Abrir loja
        ShopGUI shopGUI = new ShopGUI(plugin, shopManager, shop);
        shopGUI.openShopGUI(player);
    }
    
    /**
     * The lookup and ownership checks run before deleteShop. A false return from deleteShop is
     * reported as shop_delete_error, separately from the not-found case.
     */
    private void handleDeleteCommand(Player player, String shopName) {
        if (!player.hasPermission("dklojaplayer.admin")) {
            player.sendMessage(langManager.getMessage("command_no_permission"));
            return;
        }
        
        Shop shop = shopManager.getShop(shopName);
        if (shop == null) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_delete_not_found", replacements));
            return;
        }
        
        if (!shop.getOwnerId().equals(player.getUniqueId()) && !player.hasPermission("dklojaplayer.admin")) {
            player.sendMessage(langManager.getMessage("shop_delete_no_permission"));
            return;
        }
        
        if (shopManager.deleteShop(shopName)) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_delete_success", replacements));
        } else {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_delete_error", replacements));
        }
    }
    
    /**
     * Prints a block per shop from ShopManager.getAllShops(), in that map's iteration order.
     */
    private void handleListCommand(Player player) {
        if (!player.hasPermission("dklojaplayer.use")) {
            player.sendMessage(langManager.getMessage("command_no_permission"));
            return;
        }
        
        Map<String, Shop> shops = shopManager.getAllShops();
        if (shops.isEmpty()) {
            player.sendMessage(langManager.getMessage("list_no_shops"));
            return;
        }
        
        player.sendMessage(langManager.getMessage("list_title"));
        player.sendMessage("");
        
        for (Map.Entry<String, Shop> entry : shops.entrySet()) {
            Shop shop = entry.getValue();
            String name = shop.getName();
            // getOfflinePlayer can return a player with no known name, for example one who never
            // joined. In that case the UUID string is shown instead, and a blank name falls back
            // the same way.
            OfflinePlayer owner = plugin.getServer().getOfflinePlayer(shop.getOwnerId());
            String ownerName = owner.getName();
            if (ownerName == null || ownerName.isBlank()) {
                ownerName = shop.getOwnerId().toString();
            }
            // The item count is the number of occupied slots: a shop with items in slots 10 and 12
            // shows 2.
            int itemCount = shop.getItemsBySlot().size();
            
            // One map per shop that only grows, so each later message also receives the earlier
            // keys. For example, list_shop_items can still see %shop_name% and %owner%.
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", name);
            player.sendMessage(langManager.getMessage("list_shop_name", replacements));
            
            replacements.put("%owner%", ownerName);
            player.sendMessage(langManager.getMessage("list_shop_owner", replacements));
            
            replacements.put("%type%", shop.getShopType().toString());
            player.sendMessage(langManager.getMessage("list_shop_type", replacements));
            
            replacements.put("%currency%", shop.getCurrencyType().toString());
            player.sendMessage(langManager.getMessage("list_shop_currency", replacements));
            
            replacements.put("%count%", String.valueOf(itemCount));
            player.sendMessage(langManager.getMessage("list_shop_items", replacements));
            
            player.sendMessage("");
        }
        
        player.sendMessage(langManager.getMessage("list_footer"));
        player.sendMessage(langManager.getMessage("list_separator"));
    }
    
    /**
     * Re-reads config.yml through Bukkit first, then reloads the config manager, the messages and
     * the shops in that order. An exception at any step is caught and reported as reload_error,
     * and the steps before it are not undone.
     */
    private void handleReloadCommand(Player player) {
        if (!player.hasPermission("dklojaplayer.admin")) {
            player.sendMessage(langManager.getMessage("command_no_permission"));
            return;
        }
        
        try {
            // Recarregar config.yml
            plugin.reloadConfig();
            plugin.getConfigManager().reload();
            
            // Recarregar mensagens
            plugin.getLangManager().reload();
            
            // Recarregar lojas
            shopManager.reloadShops();
            
            // This message comes from the freshly reloaded language data, because langManager is
            // the instance just reloaded.
            player.sendMessage(langManager.getMessage("reload_success"));
            plugin.getLogger().info("Plugin recarregado por " + player.getName());
        } catch (Exception e) {
            player.sendMessage(langManager.getMessage("reload_error"));
            plugin.getLogger().severe("Erro ao recarregar plugin: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Admin-only dump of a shop's type, currency and every slot. A missing shop reuses the
     * shop_open_not_found message.
     */
    private void handleInfoCommand(Player player, String shopName) {
        if (!player.hasPermission("dklojaplayer.admin")) {
            player.sendMessage(langManager.getMessage("command_no_permission"));
            return;
        }
        
        Shop shop = shopManager.getShop(shopName);
        if (shop == null) {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%shop_name%", shopName);
            player.sendMessage(langManager.getMessage("shop_open_not_found", replacements));
            return;
        }
        
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%shop_name%", shopName);
        player.sendMessage(langManager.getMessage("info_title", replacements));
        
        replacements.put("%type%", shop.getShopType().toString());
        player.sendMessage(langManager.getMessage("info_type", replacements));
        
        replacements.put("%currency%", shop.getCurrencyType().toString());
        player.sendMessage(langManager.getMessage("info_currency", replacements));
        
        player.sendMessage("");
        player.sendMessage(langManager.getMessage("info_items_title"));
        
        // itemCount stays 0 only when getItemsBySlot() is empty, which triggers info_no_items at
        // the end.
        int itemCount = 0;
        for (Map.Entry<Integer, Shop.ShopItemData> entry : shop.getItemsBySlot().entrySet()) {
            int slot = entry.getKey();
            Shop.ShopItemData itemData = entry.getValue();
            itemCount++;
            
            player.sendMessage("");
            
            // The placeholder map is shared by every item, so these values are overwritten per
            // slot. Keys set for an earlier item, such as %price%, stay in the map for later
            // messages.
            replacements.put("%slot%", String.valueOf(slot));
            replacements.put("%item_name%", itemData.getItemStack().getType().name());
            replacements.put("%amount%", String.valueOf(itemData.getItemStack().getAmount()));
            player.sendMessage(langManager.getMessage("info_item_slot", replacements));
            
            // Pricing is shown by precedence: dual prices give a Vault line and a points line;
            // otherwise an item trade lists its items; otherwise a single price is printed.
            if (itemData.hasBothPrices()) {
                replacements.put("%price%", String.valueOf(itemData.getPriceVault()));
                player.sendMessage(langManager.getMessage("info_item_price_vault", replacements));
                replacements.put("%price%", String.valueOf(itemData.getPricePoints()));
                player.sendMessage(langManager.getMessage("info_item_price_points", replacements));
            } else if (itemData.isItemTrade()) {
                if (itemData.hasMultipleTradeItems()) {
                    player.sendMessage(langManager.getMessage("info_item_trade_multiple"));
                    // Each trade entry is printed as raw text rather than through a message key.
                    // An entry DIAMOND→3 prints "  - 3x DIAMOND".
                    for (Map.Entry<ItemStack, Integer> tradeEntry : itemData.getTradeItems().entrySet()) {
                        replacements.put("%amount%", String.valueOf(tradeEntry.getValue()));
                        replacements.put("%item%", tradeEntry.getKey().getType().name());
                        player.sendMessage("  - " + tradeEntry.getValue() + "x " + tradeEntry.getKey().getType().name());
                    }
                } else {
                    replacements.put("%amount%", String.valueOf(itemData.getTradeAmount()));
                    replacements.put("%item%", itemData.getTradeItem().getType().name());
                    player.sendMessage(langManager.getMessage("info_item_trade", replacements));
                }
            } else {
                replacements.put("%price%", String.valueOf(itemData.getPrice()));
                player.sendMessage(langManager.getMessage("info_item_price", replacements));
            }
            
            if (itemData.hasPurchaseCommands()) {
                replacements.put("%count%", String.valueOf(itemData.getPurchaseCommands().size()));
                player.sendMessage(langManager.getMessage("info_item_commands", replacements));
                // Commands are numbered from 1, so the second command in the list is sent with
                // %number% = 2.
                for (int i = 0; i < itemData.getPurchaseCommands().size(); i++) {
                    replacements.put("%number%", String.valueOf(i + 1));
                    replacements.put("%command%", itemData.getPurchaseCommands().get(i));
                    player.sendMessage(langManager.getMessage("info_item_command_line", replacements));
                }
            } else {
                player.sendMessage(langManager.getMessage("info_item_no_commands"));
            }
        }
        
        if (itemCount == 0) {
            player.sendMessage(langManager.getMessage("info_no_items"));
        }
        
        player.sendMessage("");
        player.sendMessage(langManager.getMessage("info_footer"));
    }
    
    /**
     * Validation runs on the visible text: color codes are stripped and the result is trimmed, but
     * the unstripped name is what the handlers use. The visible length is counted in code points
     * and must be 1 to 32. Any ISO control character rejects the name.
     */
    private boolean isValidShopName(String name) {
        if (name == null) {
            return false;
        }

        String visibleName = TextColorUtil.stripColors(name).trim();
        // Counting code points means a character outside the BMP counts once, even though it takes
        // two chars in the String.
        int visibleLength = visibleName.codePointCount(0, visibleName.length());
        return visibleLength >= 1
            && visibleLength <= 32
            && visibleName.chars().noneMatch(Character::isISOControl);
    }
    
    /**
     * Joins every argument after the action with single spaces and trims the result. ["open",
     * "Loja", "Central"] gives "Loja Central", and ["open"] alone would give "", which onCommand
     * never reaches because it requires at least two arguments.
     */
    private String getShopName(String[] args) {
        StringBuilder shopName = new StringBuilder();
        for (int i = 1; i < args.length; i++) {
            if (shopName.length() > 0) {
                shopName.append(' ');
            }
            shopName.append(args[i]);
        }
        return shopName.toString().trim();
    }
}
