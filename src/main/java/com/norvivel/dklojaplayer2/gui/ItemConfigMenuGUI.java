/*
 * Builds and handles a 27-slot chest menu for configuring one item in a shop slot, and sends each
 * button click to the matching follow-up screen or chat prompt. openItemConfigMenu stores a
 * PendingItemConfig in the static pendingConfigs map under the player's UUID, then draws the item
 * with buttons chosen by the shop's currency type. handleMenuClick reads that entry back to learn
 * which shop, item and slot the click refers to. So the menu must be opened through
 * openItemConfigMenu before any click is handled. The paths that lead to another trade, command or
 * shop screen, or that remove the item, take the entry out of the map first.
 */
package com.norvivel.dklojaplayer2.gui;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
import com.norvivel.dklojaplayer2.listeners.ChatListener;
import com.norvivel.dklojaplayer2.listeners.GUIListener;
import com.norvivel.dklojaplayer2.shop.Shop;
import com.norvivel.dklojaplayer2.shop.ShopManager;
import com.norvivel.dklojaplayer2.utils.LangManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Each instance is bound to one shop for building the menu, but handleMenuClick works on the shop
 * saved in the pending entry rather than this.shop. That lets any instance handle the click.
 */
public class ItemConfigMenuGUI {
    
    private final DKLojaplayer2 plugin;
    private final ShopManager shopManager;
    /**
     * Read only by openItemConfigMenu, which saves it into the pending entry so later clicks act
     * on the same shop.
     */
    private final Shop shop;
    private final LangManager langManager;
    
    // Classe para armazenar informações da configuração pendente
    public static class PendingItemConfig {
        private final Shop shop;
        private final ItemStack item;
        private final int slot;
        
        /**
         * Snapshot of the shop, item stack and slot being edited. It is passed on to the next
         * screen or chat prompt so they write back to the same slot.
         */
        public PendingItemConfig(Shop shop, ItemStack item, int slot) {
            this.shop = shop;
            this.item = item;
            this.slot = slot;
        }
        public Shop getShop() { return shop; }
        public ItemStack getItem() { return item; }
        public int getSlot() { return slot; }
    }
    
    // Mapa para armazenar as configurações pendentes por jogador
    public static final Map<UUID, PendingItemConfig> pendingConfigs = new HashMap<>();
    
    /**
     * The language manager is fetched once here, so every message in this instance comes from the
     * manager the plugin returned at construction.
     */
    public ItemConfigMenuGUI(DKLojaplayer2 plugin, ShopManager shopManager, Shop shop) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.shop = shop;
        this.langManager = plugin.getLangManager();
    }
    
    /**
     * Returns a plain item of the given material whenever meta is null or cannot be changed. The
     * button still works as a click target, because handleMenuClick checks only its slot and
     * material.
     */
    private ItemStack createButton(Material material, String displayName, List<String> lore) {
        ItemStack button = new ItemStack(material);
        try {
            ItemMeta meta = button.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(displayName);
                meta.setLore(lore);
                button.setItemMeta(meta);
            }
        } catch (UnsupportedOperationException e) {
            // A failed meta update is logged rather than thrown, so one unsupported material does
            // not stop the menu from opening.
            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + material);
        }
        return button;
    }
    
    /**
     * Registers the pending entry before drawing anything, so a click arriving once the inventory
     * is open always finds it. Calling this again for the same player replaces the earlier entry,
     * since the map holds one entry per UUID.
     */
    public void openItemConfigMenu(Player player, ItemStack item, int slot) {
        // Salvar informações do item que está sendo configurado
        pendingConfigs.put(player.getUniqueId(), new PendingItemConfig(shop, item, slot));
        
        // The material name is appended raw to the localized prefix, for example the prefix
        // followed by DIAMOND for a diamond item.
        String title = langManager.getMessage("item_config_menu_title") + item.getType().name();
        // 27 slots is three rows of nine, so slot 13 is the centre, 8 is the top-right corner, 10
        // to 16 run along the middle row and 22 is the bottom-centre.
        Inventory gui = Bukkit.createInventory(null, 27, title);
        
        // Colocar o item no centro (slot 13)
        ItemStack displayItem = item.clone();
        // A clone is decorated so the player's or shop's own stack keeps its name and lore. The
        // lore shows the slot number, the colorized shop name and the currency type name.
        try {
            ItemMeta displayMeta = displayItem.getItemMeta();
            if (displayMeta != null) {
                displayMeta.setDisplayName(ChatColor.YELLOW + "" + ChatColor.BOLD + item.getType().name());
                List<String> displayLore = new ArrayList<>();
                displayLore.add(ChatColor.GRAY + "Slot: " + ChatColor.WHITE + slot);
                displayLore.add(ChatColor.GRAY + "Loja: " + ChatColor.WHITE + langManager.colorize(shop.getName()));
                displayLore.add(ChatColor.GRAY + "Tipo: " + ChatColor.WHITE + shop.getCurrencyType().name());
                displayMeta.setLore(displayLore);
                displayItem.setItemMeta(displayMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for display item");
        }
        gui.setItem(13, displayItem);
        
        // The slot may have no data yet, so every lore block below checks for null and falls back
        // to a "not configured" line.
        Shop.ShopItemData itemData = shop.getItemDataAtSlot(slot);
        
        // ========== BOTÃO DE COMANDO DE CLIQUE (SLOT 8) ==========
        List<String> clickCommandLore = new ArrayList<>();
        clickCommandLore.add(ChatColor.GRAY + "Configure um comando que");
        clickCommandLore.add(ChatColor.GRAY + "será executado ao clicar");
        clickCommandLore.add(ChatColor.GRAY + "com botão direito neste item");
        clickCommandLore.add("");
        clickCommandLore.add(ChatColor.YELLOW + "Útil para navegação:");
        clickCommandLore.add(ChatColor.WHITE + "dklojaplayer open shop2");
        clickCommandLore.add("");
        // A command is shown only when the slot is flagged as an action item and the command is
        // non-null. Otherwise the lore reads as if nothing is configured.
        if (itemData != null && itemData.isActionItem() && itemData.getClickCommand() != null) {
            clickCommandLore.add(ChatColor.AQUA + "Comando: " + ChatColor.WHITE + itemData.getClickCommand());
        } else {
            clickCommandLore.add(ChatColor.GRAY + "Nenhum comando configurado");
        }
        clickCommandLore.add("");
        clickCommandLore.add(ChatColor.YELLOW + "Clique para configurar");
        ItemStack clickCommandButton = createButton(Material.ENDER_PEARL, ChatColor.GOLD + "" + ChatColor.BOLD + "Comando de Clique", clickCommandLore);
        gui.setItem(8, clickCommandButton);
        // ==========================================================
        
        // Botões específicos baseados no tipo de moeda
        boolean isItemTrade = shop.getCurrencyType() == Shop.CurrencyType.ITEM;
        
        // ITEM shops get the single-trade button (10), the multi-trade button (12) and commands
        // (14). Every other currency gets price (11) and commands (15). handleMenuClick checks
        // these same slots, so both layouts must change together.
        if (isItemTrade) {
            // Para lojas com moeda ITEM: botões de troca + comandos
            
            // Botão de item único
            ItemStack singleTradeButton = new ItemStack(Material.EMERALD);
            try {
                ItemMeta singleTradeMeta = singleTradeButton.getItemMeta();
                if (singleTradeMeta != null) {
                    singleTradeMeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "Item de Troca");
                    List<String> singleTradeLore = new ArrayList<>();
                    singleTradeLore.add(ChatColor.GRAY + "Configure um único item");
                    singleTradeLore.add(ChatColor.GRAY + "como custo de troca");
                    singleTradeLore.add("");
                    // Shown only for a single-item trade. When several trade items exist, this
                    // button reports nothing and the multi-item button gives the count instead.
                    if (itemData != null && itemData.isItemTrade() && !itemData.hasMultipleTradeItems()) {
                        singleTradeLore.add(ChatColor.AQUA + "Item: " + ChatColor.WHITE + itemData.getTradeItem().getType().name());
                        singleTradeLore.add(ChatColor.AQUA + "Quantidade: " + ChatColor.WHITE + itemData.getTradeAmount());
                    } else {
                        singleTradeLore.add(ChatColor.GRAY + "Nenhum item configurado");
                    }
                    singleTradeLore.add("");
                    singleTradeLore.add(ChatColor.YELLOW + "Clique para configurar");
                    singleTradeMeta.setLore(singleTradeLore);
                    singleTradeButton.setItemMeta(singleTradeMeta);
                }
            } catch (UnsupportedOperationException e) {
                plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for EMERALD");
            }
            gui.setItem(10, singleTradeButton);
            
            // Botão de múltiplos itens
            List<String> multiTradeLore = new ArrayList<>();
            multiTradeLore.add(ChatColor.GRAY + "Configure múltiplos itens");
            multiTradeLore.add(ChatColor.GRAY + "como custo de troca");
            multiTradeLore.add("");
            // Multiple items take priority. A single-item trade is still listed here by name, so
            // the player can see what switching to multiple items would replace.
            if (itemData != null && itemData.hasMultipleTradeItems()) {
                multiTradeLore.add(ChatColor.AQUA + "Itens Configurados: " + ChatColor.WHITE + itemData.getTradeItems().size());
            } else if (itemData != null && itemData.isItemTrade()) {
                multiTradeLore.add(ChatColor.AQUA + "Item Único: " + ChatColor.WHITE + itemData.getTradeItem().getType().name());
            } else {
                multiTradeLore.add(ChatColor.GRAY + "Nenhum item configurado");
            }
            multiTradeLore.add("");
            multiTradeLore.add(ChatColor.YELLOW + "Clique para configurar");
            ItemStack multiTradeButton = createButton(Material.CHEST, ChatColor.AQUA + "" + ChatColor.BOLD + "Múltiplos Itens", multiTradeLore);
            gui.setItem(12, multiTradeButton);
            
            // Botão de Comandos (ao lado direito)
            List<String> commandsLore = new ArrayList<>();
            commandsLore.add(ChatColor.GRAY + "Comandos executados");
            commandsLore.add(ChatColor.GRAY + "após compra do item");
            commandsLore.add("");
            // The number of commands comes from the size of the purchase command list, for example
            // three commands shows "Comandos: 3".
            if (itemData != null && itemData.hasPurchaseCommands()) {
                commandsLore.add(ChatColor.AQUA + "Comandos: " + ChatColor.WHITE + itemData.getPurchaseCommands().size());
            } else {
                commandsLore.add(ChatColor.GRAY + "Nenhum comando configurado");
            }
            commandsLore.add("");
            commandsLore.add(ChatColor.YELLOW + "Clique para configurar");
            ItemStack commandsButton = createButton(Material.COMMAND_BLOCK, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Comandos", commandsLore);
            gui.setItem(14, commandsButton);
            
        } else {
            // Para lojas com moeda econômica/pontos/ambos: botão de preço + comandos
            
            // Botão de entrada de preço
            List<String> priceLore = new ArrayList<>();
            priceLore.add(ChatColor.GRAY + "Configure o preço do item");
            priceLore.add("");
            // When the slot has no data at all, no price line is added, and the lore goes straight
            // to the blank line and the click hint.
            if (itemData != null) {
                // Shops holding both prices show Vault and Points on separate lines. Otherwise a
                // single price is shown only when it is above zero, so a price of 0 reads as "no
                // price set".
                if (itemData.hasBothPrices()) {
                    priceLore.add(ChatColor.AQUA + "Preço Atual:");
                    priceLore.add(ChatColor.WHITE + "  Vault: $" + itemData.getPriceVault());
                    priceLore.add(ChatColor.WHITE + "  Points: " + itemData.getPricePoints());
                } else if (itemData.getPrice() > 0) {
                    priceLore.add(ChatColor.AQUA + "Preço Atual: " + ChatColor.WHITE + itemData.getPrice());
                } else {
                    priceLore.add(ChatColor.GRAY + "Nenhum preço definido");
                }
            }
            priceLore.add("");
            priceLore.add(ChatColor.YELLOW + "Clique para configurar");
            ItemStack priceButton = createButton(Material.GOLD_INGOT, ChatColor.GOLD + "" + ChatColor.BOLD + "Definir Preço", priceLore);
            // The price button sits at 11, not 10, and commands move to 15, so handleMenuClick
            // tells the two layouts apart by slot and material together.
            gui.setItem(11, priceButton);
            
            // Botão de Comandos (ao lado direito)
            List<String> commandsLore = new ArrayList<>();
            commandsLore.add(ChatColor.GRAY + "Comandos executados");
            commandsLore.add(ChatColor.GRAY + "após compra do item");
            commandsLore.add("");
            if (itemData != null && itemData.hasPurchaseCommands()) {
                commandsLore.add(ChatColor.AQUA + "Comandos: " + ChatColor.WHITE + itemData.getPurchaseCommands().size());
            } else {
                commandsLore.add(ChatColor.GRAY + "Nenhum comando configurado");
            }
            commandsLore.add("");
            commandsLore.add(ChatColor.YELLOW + "Clique para configurar");
            ItemStack commandsButton = createButton(Material.COMMAND_BLOCK, ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Comandos", commandsLore);
            gui.setItem(15, commandsButton);
        }
        
        // Botão de Remover Item (slot 16)
        List<String> removeLore = new ArrayList<>();
        removeLore.add(ChatColor.GRAY + "Remove este item da loja");
        removeLore.add("");
        removeLore.add(ChatColor.RED + "Esta ação não pode ser desfeita!");
        removeLore.add("");
        removeLore.add(ChatColor.YELLOW + "Clique para remover");
        ItemStack removeButton = createButton(Material.BARRIER, ChatColor.RED + "" + ChatColor.BOLD + "Remover Item", removeLore);
        // Slot 16 is used by both currency layouts, so it never collides with the commands button
        // at 14 or 15.
        gui.setItem(16, removeButton);
        
        // Botão voltar (slot 22)
        List<String> backLore = new ArrayList<>();
        backLore.add(ChatColor.GRAY + "Voltar para edição da loja");
        ItemStack backButton = createButton(Material.ARROW, ChatColor.YELLOW + "" + ChatColor.BOLD + "Voltar", backLore);
        // Leads back to the shop's item configuration screen, not to the previous menu state.
        gui.setItem(22, backButton);
        
        // The inventory opens only after all slots are filled, so the player never sees a
        // half-built menu.
        player.openInventory(gui);
    }
    
    /**
     * Matches a click on both slot and material, so a stray click on the display item, an empty
     * slot or a mismatched item falls through and does nothing. Clicks on buttons from the other
     * currency layout are ignored because only one branch is checked.
     */
    public void handleMenuClick(Player player, ItemStack clickedItem, int slot) {
        PendingItemConfig config = pendingConfigs.get(player.getUniqueId());
        
        // A missing entry means the menu was not opened through openItemConfigMenu or the entry
        // was already removed. The menu is closed rather than guessing which item is meant.
        if (config == null) {
            player.sendMessage(langManager.getMessage("item_config_error_not_found"));
            player.closeInventory();
            return;
        }
        
        // Botão de Comando de Clique (slot 8)
        if (slot == 8 && clickedItem != null && clickedItem.getType() == Material.ENDER_PEARL) {
            // The menu is closed before the prompt so the chat instructions are visible. The reply
            // is captured through ChatListener's pending map, and this path leaves the entry in
            // pendingConfigs.
            player.closeInventory();
            player.sendMessage(ChatColor.GOLD + "Digite o comando que será executado ao clicar neste item:");
            player.sendMessage(ChatColor.GRAY + "Exemplo: " + ChatColor.WHITE + "dklojaplayer open shop2");
            player.sendMessage(ChatColor.GRAY + "Digite " + ChatColor.RED + "cancel" + ChatColor.GRAY + " para cancelar");
            player.sendMessage(ChatColor.GRAY + "Digite " + ChatColor.RED + "remove" + ChatColor.GRAY + " para remover o comando");
            
            // Aguardar input do chat
            ChatListener.pendingClickCommand.put(player.getUniqueId(), new ChatListener.PendingClickCommandInfo(config.getShop(), config.getItem(), config.getSlot()));
            // Returning here means the click-command button behaves the same for every currency
            // type.
            return;
        }
        
        // Roteamento diferente baseado no tipo de moeda
        boolean isItemTrade = config.getShop().getCurrencyType() == Shop.CurrencyType.ITEM;
        
        // Routing is decided again from the saved shop, so the click follows the same layout the
        // menu was drawn with.
        if (isItemTrade) {
            // Lógica para lojas com moeda ITEM
            
            // Botão de item único (slot 10)
            if (slot == 10 && clickedItem != null && clickedItem.getType() == Material.EMERALD) {
                // The pending entry is removed before handing off, since the trade screen receives
                // the item and slot directly.
                pendingConfigs.remove(player.getUniqueId());
                player.closeInventory();
                
                ShopTradeGUI tradeGUI = new ShopTradeGUI(plugin, shopManager, config.getShop());
                // Both trade buttons build a fresh trade GUI on the saved shop. Only the method
                // called differs: single trade or multiple trades.
                tradeGUI.openTradeConfigGUI(player, config.getItem(), config.getSlot());
                return;
            }
            
            // Botão de múltiplos itens (slot 12)
            if (slot == 12 && clickedItem != null && clickedItem.getType() == Material.CHEST) {
                pendingConfigs.remove(player.getUniqueId());
                player.closeInventory();
                
                ShopTradeGUI tradeGUI = new ShopTradeGUI(plugin, shopManager, config.getShop());
                tradeGUI.openMultipleTradeConfigGUI(player, config.getItem(), config.getSlot());
                return;
            }
            
            // Botão de Comandos (slot 14) - para lojas ITEM
            if (slot == 14 && clickedItem != null && clickedItem.getType() == Material.COMMAND_BLOCK) {
                // The commands screen is given only the shop and slot, not the item stack.
                pendingConfigs.remove(player.getUniqueId());
                player.closeInventory();
                
                CommandsGUI commandsGUI = new CommandsGUI(plugin, shopManager, config.getShop());
                commandsGUI.openCommandsManagementGUI(player, config.getSlot());
                return;
            }
            
        } else {
            // Lógica para lojas com moeda econômica/pontos/ambos
            
            // Botão de entrada de preço (slot 11)
            if (slot == 11 && clickedItem != null && clickedItem.getType() == Material.GOLD_INGOT) {
                // The entry is dropped before either price path starts. The follow-up state lives
                // in GUIListener's maps from here on.
                pendingConfigs.remove(player.getUniqueId());
                player.closeInventory();
                
                // Para lojas BOTH, mostrar seleção de moeda primeiro
                if (config.getShop().getCurrencyType() == Shop.CurrencyType.BOTH) {
                    // BOTH shops first ask which currency the price is in, so the pending currency
                    // entry is stored before that selection screen opens.
                    GUIListener.pendingItemCurrency.put(player.getUniqueId(), 
                        new ShopAdminGUI.PendingItemCurrencyInfo(config.getShop(), config.getItem(), config.getSlot()));
                    
                    ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, config.getShop());
                    adminGUI.openItemCurrencySelectionGUI(player, config.getItem(), config.getSlot());
                } else {
                    // Other shops go straight to a chat prompt. The %item_name% placeholder is
                    // filled with the material name, for example DIAMOND.
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("%item_name%", config.getItem().getType().name());
                    player.sendMessage(langManager.getMessage("item_config_enter_price", replacements));
                    player.sendMessage(langManager.getMessage("item_config_enter_cancel"));
                    
                    // The pending price entry is stored after the prompt is sent, and the chat
                    // reply is then read against it.
                    GUIListener.pendingPrice.put(player.getUniqueId(), 
                        new ShopAdminGUI.PendingPriceInfo(config.getShop(), config.getItem(), config.getSlot()));
                }
                return;
            }
            
            // Botão de Comandos (slot 15) - para lojas econômicas
            if (slot == 15 && clickedItem != null && clickedItem.getType() == Material.COMMAND_BLOCK) {
                // Same hand-off as the ITEM shop commands button, reached from slot 15 in this
                // layout.
                pendingConfigs.remove(player.getUniqueId());
                player.closeInventory();
                
                CommandsGUI commandsGUI = new CommandsGUI(plugin, shopManager, config.getShop());
                commandsGUI.openCommandsManagementGUI(player, config.getSlot());
                return;
            }
        }
        
        // Botão voltar (slot 22)
        if (slot == 22 && clickedItem != null && clickedItem.getType() == Material.ARROW) {
            // Remover configuração pendente ao voltar
            pendingConfigs.remove(player.getUniqueId());
            
            // The entry is removed and the menu closed before reopening the shop editor, so a
            // later click in that editor cannot resolve to this item.
            player.closeInventory();
            
            ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, config.getShop());
            adminGUI.openShopItemConfigGUI(player);
            return;
        }
        
        // Botão de Remover Item (slot 16)
        if (slot == 16 && clickedItem != null && clickedItem.getType() == Material.BARRIER) {
            // Remover configuração pendente
            pendingConfigs.remove(player.getUniqueId());
            
            // The stack is cloned and the slot's data read before removeItemFromSlot runs, so the
            // trade setup being refunded is captured while the slot still holds it.
            player.closeInventory();
            
            // Clonar o item antes de remover
            ItemStack itemToReturn = config.getItem().clone();
            Shop.ShopItemData itemData = config.getShop().getItemDataAtSlot(config.getSlot());
            
            // Remover o item do slot na loja
            config.getShop().removeItemFromSlot(config.getSlot());
            // The shop is saved right after the removal, before items are returned, so the removal
            // is persisted even if giving items back fails later.
            shopManager.saveShop(config.getShop());
            
            // Devolver o item original ao jogador
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemToReturn);
            // Tracks whether anything overflowed onto the ground across the main item and all
            // trade items, so one extra message covers every drop.
            boolean hadLeftover = false;
            // addItem returns whatever did not fit. For example, returning 64 items with room for
            // only 40 leaves 24 in the map, and these are dropped at the player's feet.
            if (!leftover.isEmpty()) {
                // Dropar itens que não couberam
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
                hadLeftover = true;
            }
            
            // Devolver item de troca se existir
            if (itemData != null && itemData.isItemTrade()) {
                // Multiple trade items are refunded entry by entry, and a single trade item only
                // when one is set.
                if (itemData.hasMultipleTradeItems()) {
                    // Devolver todos os múltiplos itens de troca
                    for (Map.Entry<ItemStack, Integer> entry : itemData.getTradeItems().entrySet()) {
                        // The key is cloned and its amount replaced by the map value, so a key
                        // stack holding 1 with a value of 32 refunds 32 items. The stored key
                        // itself is left unchanged.
                        ItemStack tradeItem = entry.getKey().clone();
                        tradeItem.setAmount(entry.getValue());
                        HashMap<Integer, ItemStack> tradeLeftover = player.getInventory().addItem(tradeItem);
                        if (!tradeLeftover.isEmpty()) {
                            for (ItemStack item : tradeLeftover.values()) {
                                player.getWorld().dropItemNaturally(player.getLocation(), item);
                            }
                            hadLeftover = true;
                        }
                    }
                } else if (itemData.getTradeItem() != null) {
                    // Devolver item único de troca
                    ItemStack tradeItem = itemData.getTradeItem().clone();
                    // The amount comes from getTradeAmount rather than from the stored stack's own
                    // count.
                    tradeItem.setAmount(itemData.getTradeAmount());
                    HashMap<Integer, ItemStack> tradeLeftover = player.getInventory().addItem(tradeItem);
                    if (!tradeLeftover.isEmpty()) {
                        for (ItemStack item : tradeLeftover.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), item);
                        }
                        hadLeftover = true;
                    }
                }
            }
            
            // The %slot% placeholder is filled with the slot number as text, for example "5".
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%slot%", String.valueOf(config.getSlot()));
            player.sendMessage(langManager.getMessage("item_config_removed", replacements));
            // The drop notice is sent only when some item overflowed, after the removal message.
            if (hadLeftover) {
                player.sendMessage(langManager.getMessage("trade_item_removed_dropped"));
            }
            
            // Voltar para o menu de configuração da loja
            ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, config.getShop());
            // The shop editor reopens on the saved shop, so the player lands back on the item list
            // without the removed item.
            adminGUI.openShopItemConfigGUI(player);
            return;
        }
    }
    
    /**
     * Tests only the material, not the slot or name. Any stack of these seven materials counts as
     * a control item, and null never does.
     */
    public boolean isControlItem(ItemStack item) {
        if (item == null) return false;
        
        Material type = item.getType();
        return type == Material.GOLD_INGOT ||
               type == Material.CHEST ||
               type == Material.COMMAND_BLOCK ||
               type == Material.EMERALD ||
               type == Material.ARROW ||
               type == Material.BARRIER ||
               type == Material.ENDER_PEARL;
    }
}
