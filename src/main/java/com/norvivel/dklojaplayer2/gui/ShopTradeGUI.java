/*
 * Builds the chest menus where a shop owner sets what buyers must pay for the item in one shop
 * slot. The cost can be a single item stack or several item stacks. openTradeConfigGUI shows the
 * single-item editor, handleTradeConfigClick reacts to its buttons, and the CHEST button there
 * leads to openMultipleTradeConfigGUI and handleMultipleTradeConfigClick. The menus and click
 * handlers share state through two static maps keyed by player UUID: pendingTrades holds which
 * shop, slot and sold item are being edited, and currentPage holds the multi-item page index.
 * Confirm buttons write the cost into the Shop and persist it with ShopManager.saveShop, then
 * clear that state.
 */
package com.norvivel.dklojaplayer2.gui;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
import com.norvivel.dklojaplayer2.shop.Shop;
import com.norvivel.dklojaplayer2.shop.ShopManager;
import com.norvivel.dklojaplayer2.utils.LangManager;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Each instance is bound to one Shop object. The reload steps in the open methods refresh that
 * object's slot map in place rather than swapping the reference, so the Shop held in
 * PendingTradeInfo stays the same object.
 */
public class ShopTradeGUI {
    private final DKLojaplayer2 plugin;
    private final ShopManager shopManager;
    private final Shop shop;
    private final LangManager langManager;
    
    // Classe interna para armazenar informações temporárias de trade
    public static class PendingTradeInfo {
        /**
         * Immutable record of one edit in progress: the shop, the stack being sold, and the shop
         * slot whose cost is being configured. The click handlers read it back to know what to
         * save, because the inventory itself carries none of this.
         */
        private final Shop shop;
        private final ItemStack itemToSell;
        private final int slot;
        
        public PendingTradeInfo(Shop shop, ItemStack itemToSell, int slot) {
            this.shop = shop;
            this.itemToSell = itemToSell;
            this.slot = slot;
        }
        
        public Shop getShop() { return shop; }
        public ItemStack getItemToSell() { return itemToSell; }
        public int getSlot() { return slot; }
    }
    
    /**
     * Static and keyed by player UUID, so it is shared by every ShopTradeGUI instance and a
     * handler on a different instance still finds the edit. Each open method overwrites the
     * player's entry. Only the confirm and cancel branches remove it.
     */
    public static final Map<UUID, PendingTradeInfo> pendingTrades = new HashMap<>();
    
    // Slots livres da GUI de múltiplos itens (slots 10-16, 19-25, 28-34)
    public static final int[] MULTIPLE_ITEMS_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
    
    // Armazena informações de página para trade de múltiplos itens
    private static final Map<UUID, Integer> currentPage = new HashMap<>();
    
    /**
     * The language manager is fetched once here, so every label in these menus comes from the
     * instance that was current at construction.
     */
    public ShopTradeGUI(DKLojaplayer2 plugin, ShopManager shopManager, Shop shop) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.shop = shop;
        this.langManager = plugin.getLangManager();
    }
    
    // Método auxiliar para criar botões de forma segura (compatibilidade Mohist)
    private ItemStack createButton(Material material, String displayName, List<String> lore) {
        // A meta failure is logged and the plain, unnamed item is returned instead of an
        // exception. The menu still opens, just with bare buttons.
        ItemStack button = new ItemStack(material);
        try {
            ItemMeta meta = button.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(displayName);
                meta.setLore(lore);
                button.setItemMeta(meta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + material);
        }
        return button;
    }
    
    /**
     * Opens a 9-slot menu with only an instruction PAPER in the middle slot 4, then records the
     * pending edit for this player. Nothing in this class handles clicks on this menu.
     */
    public void openTradeItemSelectionGUI(Player player, ItemStack itemToSell, int slot) {
        String title = langManager.getMessage("trade_item_selection_title");
        Inventory gui = Bukkit.createInventory(null, 9, title);
        
        // Instrução no meio
        ItemStack infoItem = new ItemStack(Material.PAPER);
        try {
            ItemMeta infoMeta = infoItem.getItemMeta();
            if (infoMeta != null) {
                infoMeta.setDisplayName(langManager.getMessage("trade_item_selection_info"));
                String loreText = langManager.getMessage("trade_item_selection_info_lore");
                // Localized lore uses a literal newline escape to separate lines. Each piece
                // becomes its own lore line, for example "a\nb" becomes two lines.
                List<String> loreLines = Arrays.asList(loreText.split("\\n"));
                infoMeta.setLore(loreLines);
                infoItem.setItemMeta(infoMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for PAPER");
        }
        
        gui.setItem(4, infoItem);
        
        player.openInventory(gui);
        
        // Armazenar informações temporárias do jogador
        pendingTrades.put(player.getUniqueId(), new PendingTradeInfo(shop, itemToSell, slot));
    }
    
    /**
     * Entry point from the single-trade menu. The reload happens only here and not in the
     * four-argument overload used for page turns. Page turns store unsaved page edits in the
     * in-memory Shop, and a reload would replace them with the file contents.
     */
    public void openMultipleTradeConfigGUI(Player player, ItemStack itemToSell, int slot) {
        // Recarregar a loja para ter dados atualizados (não ao mudar de página, para manter os itens das outras páginas)
        Shop reloadedShop = shopManager.reloadShop(shop.getName());
        // If reloadShop returns null, the current in-memory slot map is kept and the menu opens
        // from it.
        if (reloadedShop != null) {
            shop.getItemsBySlot().clear();
            shop.getItemsBySlot().putAll(reloadedShop.getItemsBySlot());
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Loja recarregada ao abrir GUI de múltiplos itens");
            }
        }
        openMultipleTradeConfigGUI(player, itemToSell, slot, 0);
    }
    
    /**
     * Renders one page of up to 21 cost items in a 54-slot chest. Rows 1–3, columns 1–7 hold the
     * editable slots: 10–16, 19–25 and 28–34. Everything else is border or controls, and only the
     * 21 listed slots are ever read back.
     */
    public void openMultipleTradeConfigGUI(Player player, ItemStack itemToSell, int slot, int page) {
        // Armazenar informações do jogador
        pendingTrades.put(player.getUniqueId(), new PendingTradeInfo(shop, itemToSell, slot));
        currentPage.put(player.getUniqueId(), page);
        
        // The title is the localized prefix plus the enum name of the sold material, for example
        // prefix + "DIAMOND".
        String title = langManager.getMessage("multiple_items_gui_title") + itemToSell.getType().name();
        Inventory gui = Bukkit.createInventory(null, 54, title); // 6 linhas
        
        // Instrução no topo
        List<String> infoLore = new ArrayList<>();
        infoLore.add(ChatColor.GRAY + "Coloque quantos itens quiser");
        infoLore.add(ChatColor.GRAY + "A quantidade define o custo");
        infoLore.add("");
        infoLore.add(ChatColor.AQUA + "Item a vender: " + ChatColor.WHITE + itemToSell.getType().name());
        
        ItemStack infoItem = createButton(Material.BOOK,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Configurar Múltiplos Itens",
            infoLore);
        gui.setItem(4, infoItem);
        
        // Criar borda vermelha (áreas bloqueadas)
        ItemStack border = createButton(Material.RED_STAINED_GLASS_PANE, " ", new ArrayList<>());
        
        // Linha superior (exceto slot 4)
        for (int i = 0; i <= 8; i++) {
            if (i != 4) {
                gui.setItem(i, border);
            }
        }
        
        // Linha inferior
        for (int i = 45; i <= 53; i++) {
            gui.setItem(i, border);
        }
        
        // Colunas laterais
        gui.setItem(9, border);
        gui.setItem(18, border);
        gui.setItem(27, border);
        gui.setItem(17, border);
        gui.setItem(26, border);
        gui.setItem(35, border);
        
        // Carregar itens existentes
        Shop.ShopItemData existingData = shop.getItemDataAtSlot(slot);
        // Pages are slices of the cost map's entries, taken in its iteration order. The same
        // slicing is repeated in saveCurrentPageItems and in the confirm branch, and the three
        // must agree on which entries belong to which page.
        if (existingData != null && existingData.hasMultipleTradeItems()) {
            List<Map.Entry<ItemStack, Integer>> tradeItemsList = new ArrayList<>(existingData.getTradeItems().entrySet());
            
            // Calcular quais itens mostrar nesta página
            int startIndex = page * 21;
            int endIndex = Math.min(startIndex + 21, tradeItemsList.size());
            
            // Worked example: with 50 stored entries, page 2 gives startIndex 42 and endIndex
            // min(63, 50) = 50. Entries 42–49 then go to the first eight free slots, 10–16 and 19.
            for (int i = startIndex; i < endIndex; i++) {
                Map.Entry<ItemStack, Integer> entry = tradeItemsList.get(i);
                ItemStack tradeItem = entry.getKey().clone();
                // Map keys are stored with amount 1 and the required count is the map value. The
                // display stack therefore takes the value as its amount, so a value of 16 shows a
                // stack of 16.
                tradeItem.setAmount(entry.getValue());
                
                try {
                    ItemMeta tradeMeta = tradeItem.getItemMeta();
                    if (tradeMeta != null) {
                        List<String> lore = tradeMeta.getLore();
                        if (lore == null) {
                            lore = new ArrayList<>();
                        }
                        lore.add("");
                        // This exact yellow line is how returnPlacedItems tells already-configured
                        // items apart from items the player just put in. Changing the text here
                        // means changing it there too.
                        lore.add(ChatColor.YELLOW + "Clique para remover");
                        tradeMeta.setLore(lore);
                        tradeItem.setItemMeta(tradeMeta);
                    }
                } catch (UnsupportedOperationException e) {
                    plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + tradeItem.getType());
                }
                
                gui.setItem(MULTIPLE_ITEMS_SLOTS[i - startIndex], tradeItem);
            }
        }
        
        // Setas de navegação
        if (page > 0) {
            // Seta anterior
            List<String> prevLore = new ArrayList<>();
            // The lore shows the one-based number of the previous page. On page index 1 the arrow
            // reads "Página 1".
            prevLore.add(ChatColor.GRAY + "Página " + page);
            ItemStack prevButton = createButton(Material.ARROW,
                ChatColor.YELLOW + "← Página Anterior",
                prevLore);
            gui.setItem(36, prevButton);
        }
        
        // Botão cancelar
        List<String> cancelLore = new ArrayList<>();
        cancelLore.add(ChatColor.GRAY + "Descartar mudanças");
        
        ItemStack cancelButton = createButton(Material.RED_CONCRETE,
            ChatColor.RED + "" + ChatColor.BOLD + "Cancelar",
            cancelLore);
        // Controls sit in row 4 at slots 36, 38, 40, 42 and 44. The handler recognises each one by
        // both slot and material.
        gui.setItem(38, cancelButton);
        
        // Botão confirmar
        List<String> confirmLore = new ArrayList<>();
        confirmLore.add(ChatColor.GRAY + "Salvar configuração");
        if (existingData != null && existingData.hasMultipleTradeItems()) {
            confirmLore.add("");
            // The size counts distinct cost entries across all pages, not the items on this page.
            confirmLore.add(ChatColor.AQUA + "Total de itens: " + ChatColor.WHITE + existingData.getTradeItems().size());
        }
        
        ItemStack confirmButton = createButton(Material.LIME_CONCRETE,
            ChatColor.GREEN + "" + ChatColor.BOLD + "Confirmar",
            confirmLore);
        
        gui.setItem(40, confirmButton);
        
        // Informação adicional
        List<String> helpLore = new ArrayList<>();
        helpLore.add(ChatColor.GRAY + "Coloque itens nos slots");
        helpLore.add(ChatColor.GRAY + "A quantidade do item = custo");
        helpLore.add("");
        helpLore.add(ChatColor.AQUA + "Exemplo:");
        helpLore.add(ChatColor.WHITE + "16x Gold Ingot");
        helpLore.add(ChatColor.WHITE + "8x Diamond");
        helpLore.add(ChatColor.WHITE + "4x Ancient Debris");
        helpLore.add("");
        helpLore.add(ChatColor.YELLOW + "Use as setas para navegar");
        
        ItemStack helpButton = createButton(Material.BOOK,
            ChatColor.YELLOW + "" + ChatColor.BOLD + "Ajuda",
            helpLore);
        gui.setItem(42, helpButton);
        
        // Seta próxima página
        int totalItems = (existingData != null && existingData.hasMultipleTradeItems()) 
            ? existingData.getTradeItems().size() : 0;
        // Example: 21 entries give 1 page, so the next arrow shows on page 0 (0 < 1) and is hidden
        // on page 1. 22 entries give 2 pages, so the arrow shows on pages 0 and 1. With no entries
        // at all the arrow always shows.
        int totalPages = (int) Math.ceil(totalItems / 21.0);
        
        if (page < totalPages || totalItems == 0) {
            List<String> nextLore = new ArrayList<>();
            // page + 2 is the one-based number of the page the arrow leads to. From index 0 it
            // reads "Página 2".
            nextLore.add(ChatColor.GRAY + "Página " + (page + 2));
            ItemStack nextButton = createButton(Material.ARROW,
                ChatColor.YELLOW + "Próxima Página →",
                nextLore);
            gui.setItem(44, nextButton);
        }
        
        player.openInventory(gui);
    }
    
    /**
     * Clicks on the 21 editable slots get no action here. For every other slot, a branch runs only
     * when both the slot number and the material of the clicked item match the button placed
     * there, so clicks on border panes or empty row-4 slots fall through doing nothing.
     */
    public void handleMultipleTradeConfigClick(Player player, Inventory gui, ItemStack clickedItem, int slot) {
        boolean isAvailableSlot = false;
        for (int s : MULTIPLE_ITEMS_SLOTS) {
            if (slot == s) {
                isAvailableSlot = true;
                break;
            }
        }
        
        if (isAvailableSlot) {
            return;
        }
        
        // Seta anterior
        if (slot == 36 && clickedItem != null && clickedItem.getType() == Material.ARROW) {
            // Without pending info there is no shop or slot to reopen with, so the click is
            // ignored.
            PendingTradeInfo tradeInfo = pendingTrades.get(player.getUniqueId());
            if (tradeInfo == null) {
                return;
            }
            
            int page = currentPage.getOrDefault(player.getUniqueId(), 0);
            // On page 0 the previous arrow is not rendered. This guard also ignores a stray ARROW
            // in slot 36 there.
            if (page > 0) {
                // Salvar itens da página atual antes de mudar
                saveCurrentPageItems(player, gui);
                player.closeInventory();
                openMultipleTradeConfigGUI(player, tradeInfo.getItemToSell(), tradeInfo.getSlot(), page - 1);
            }
            return;
        }
        
        // Seta próxima
        if (slot == 44 && clickedItem != null && clickedItem.getType() == Material.ARROW) {
            // The page index has no upper check here. The only limit is that the arrow is rendered
            // under the condition in openMultipleTradeConfigGUI.
            PendingTradeInfo tradeInfo = pendingTrades.get(player.getUniqueId());
            if (tradeInfo == null) {
                return;
            }
            
            int page = currentPage.getOrDefault(player.getUniqueId(), 0);
            // Salvar itens da página atual antes de mudar
            saveCurrentPageItems(player, gui);
            player.closeInventory();
            openMultipleTradeConfigGUI(player, tradeInfo.getItemToSell(), tradeInfo.getSlot(), page + 1);
            return;
        }
        
        // Botão confirmar
        if (slot == 40 && clickedItem != null && clickedItem.getType() == Material.LIME_CONCRETE) {
            // If pending info is missing, the menu is closed with an error, because nothing would
            // say where to save.
            PendingTradeInfo tradeInfo = pendingTrades.get(player.getUniqueId());
            if (tradeInfo == null) {
                player.sendMessage(langManager.getMessage("trade_error_info_not_found"));
                player.closeInventory();
                return;
            }
            
            plugin.getLogger().info("[DEBUG] Botão CONFIRMAR clicado - Coletando itens da GUI");
            
            // Coletar TODOS os itens de TODAS as páginas
            Map<ItemStack, Integer> allTradeItems = new HashMap<>();
            
            // Primeiro, carregar todos os itens salvos anteriormente
            Shop.ShopItemData existingData = tradeInfo.getShop().getItemDataAtSlot(tradeInfo.getSlot());
            // Merges three sources. It starts with what the Shop holds, which includes pages
            // already folded in by page turns. It then drops the entries belonging to the current
            // page and adds back whatever the current page's slots now contain.
            if (existingData != null && existingData.hasMultipleTradeItems()) {
                allTradeItems.putAll(existingData.getTradeItems());
                plugin.getLogger().info("[DEBUG] Itens já salvos de outras páginas: " + allTradeItems.size());
            }
            
            // Agora atualizar com os itens da página atual
            int currentPageNum = currentPage.getOrDefault(player.getUniqueId(), 0);
            
            // Remover itens anteriores da página atual
            List<Map.Entry<ItemStack, Integer>> itemsList = new ArrayList<>(allTradeItems.entrySet());
            // Example: 30 saved entries viewed on page 1 give indices 21 to 30. The nine entries
            // shown on that page are removed so that a removed or changed stack does not survive
            // next to its replacement.
            int startIndex = currentPageNum * 21;
            int endIndex = Math.min(startIndex + 21, itemsList.size());
            
            plugin.getLogger().info("[DEBUG] Página atual: " + currentPageNum + ", removendo itens do índice " + startIndex + " ao " + endIndex);
            
            // Retirar do mapa os itens da página atual
            for (int i = startIndex; i < endIndex; i++) {
                // Keys are taken from a snapshot list, so removing them does not disturb the
                // iteration.
                allTradeItems.remove(itemsList.get(i).getKey());
            }
            
            // Agora adicionar os itens da GUI atual
            plugin.getLogger().info("[DEBUG] Coletando itens da GUI atual...");
            int itemsCollected = 0;
            for (int guiSlot : MULTIPLE_ITEMS_SLOTS) {
                ItemStack item = gui.getItem(guiSlot);
                if (item != null && item.getType() != Material.AIR) {
                    // Criar cópia limpa do item (sem lore de instruções)
                    ItemStack cleanItem = item.clone();
                    int amount = cleanItem.getAmount();
                    cleanItem.setAmount(1);
                    
                    // Limpar lore do item (remover "Clique para remover")
                    ItemMeta meta = cleanItem.getItemMeta();
                    if (meta != null) {
                        meta.setLore(null); // Remover toda a lore
                        // Remover display name se foi customizado
                        if (meta.hasDisplayName()) {
                            meta.setDisplayName(null);
                        }
                        cleanItem.setItemMeta(meta);
                    }
                    
                    plugin.getLogger().info("[DEBUG]   - Coletado do slot " + guiSlot + ": " + 
                        cleanItem.getType() + " x" + amount);
                    plugin.getLogger().info("[DEBUG]   - Item limpo - hasLore: " + 
                        (cleanItem.hasItemMeta() && cleanItem.getItemMeta().hasLore()));
                    
                    // Setting the amount to 1 makes two slots holding the same item produce equal
                    // keys, so their counts add up. For example, 64 gold in one slot and 16 in
                    // another become one entry worth 80.
                    allTradeItems.merge(cleanItem, amount, Integer::sum); // Somar pilhas do mesmo item
                    itemsCollected++;
                }
            }
            
            plugin.getLogger().info("[DEBUG] Total de itens coletados da GUI: " + itemsCollected);
            plugin.getLogger().info("[DEBUG] Total final de itens: " + allTradeItems.size());
            
            // An empty result stops here with a message. The menu stays open and the pending state
            // is kept, so the player can still add items.
            if (allTradeItems.isEmpty()) {
                player.sendMessage(langManager.getMessage("trade_error_need_one_item"));
                return;
            }
            
            // Salvar o shop com múltiplos itens
            tradeInfo.getShop().setItemAtSlotWithMultipleTrades(
                tradeInfo.getSlot(),
                tradeInfo.getItemToSell(),
                allTradeItems
            );
            
            // The in-memory Shop was updated just above. This call writes it through the manager,
            // and only after this does the configuration outlive a reload.
            shopManager.saveShop(tradeInfo.getShop());
            
            pendingTrades.remove(player.getUniqueId());
            currentPage.remove(player.getUniqueId());
            player.closeInventory();
            
            player.sendMessage(langManager.getMessage("trade_multiple_success"));
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%item_name%", tradeInfo.getItemToSell().getType().name());
            // %item_count% is the number of distinct cost entries, not the total number of items.
            // 80 gold plus 8 diamonds counts as 2.
            replacements.put("%item_count%", String.valueOf(allTradeItems.size()));
            player.sendMessage(langManager.getMessage("trade_multiple_item_info", replacements));
            player.sendMessage(langManager.getMessage("trade_multiple_cost_info", replacements));
            
            // Each entry becomes one chat line showing the summed amount and the material.
            for (Map.Entry<ItemStack, Integer> entry : allTradeItems.entrySet()) {
                player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + 
                    entry.getValue() + "x " + entry.getKey().getType().name());
            }
            return;
        }
        
        // Botão cancelar
        if (slot == 38 && clickedItem != null && clickedItem.getType() == Material.RED_CONCRETE) {
            // Only stacks the player newly placed are handed back. Stacks rendered from stored
            // data carry the marker lore and are left in the menu. Page turns wrote only to the
            // in-memory Shop and saveShop is not called here, so the stored file keeps the last
            // confirmed cost.
            returnPlacedItems(player, gui, MULTIPLE_ITEMS_SLOTS);
            pendingTrades.remove(player.getUniqueId());
            currentPage.remove(player.getUniqueId());
            player.closeInventory();
            player.sendMessage(langManager.getMessage("trade_cancelled"));
            return;
        }
    }
    
    // Método auxiliar para salvar itens da página atual
    private void saveCurrentPageItems(Player player, Inventory gui) {
        // Shared by both arrows. It folds the visible page into the Shop's in-memory cost map
        // using the same slice-and-merge steps as confirm, but never calls saveShop. It also
        // clears each collected slot.
        PendingTradeInfo tradeInfo = pendingTrades.get(player.getUniqueId());
        if (tradeInfo == null) {
            return;
        }
        
        int page = currentPage.getOrDefault(player.getUniqueId(), 0);
        
        // Carregar todos os itens salvos anteriormente
        Shop.ShopItemData existingData = tradeInfo.getShop().getItemDataAtSlot(tradeInfo.getSlot());
        Map<ItemStack, Integer> allTradeItems = new HashMap<>();
        if (existingData != null && existingData.hasMultipleTradeItems()) {
            allTradeItems.putAll(existingData.getTradeItems());
        }
        
        // Remover itens anteriores da página atual
        List<Map.Entry<ItemStack, Integer>> itemsList = new ArrayList<>(allTradeItems.entrySet());
        int startIndex = page * 21;
        int endIndex = Math.min(startIndex + 21, itemsList.size());
        for (int i = startIndex; i < endIndex; i++) {
            allTradeItems.remove(itemsList.get(i).getKey());
        }
        
        // Adicionar itens da GUI atual
        for (int slot : MULTIPLE_ITEMS_SLOTS) {
            ItemStack item = gui.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                // Criar cópia limpa do item (sem lore de instruções)
                ItemStack cleanItem = item.clone();
                int amount = cleanItem.getAmount();
                cleanItem.setAmount(1);
                
                // Limpar lore do item (remover "Clique para remover")
                ItemMeta meta = cleanItem.getItemMeta();
                if (meta != null) {
                    meta.setLore(null); // Remover toda a lore
                    if (meta.hasDisplayName()) {
                        meta.setDisplayName(null);
                    }
                    cleanItem.setItemMeta(meta);
                }
                
                // The same clean-key merge as in confirm, so amounts of identical stacks add up
                // across slots.
                allTradeItems.merge(cleanItem, amount, Integer::sum); // Somar pilhas do mesmo item
                gui.setItem(slot, null); // Agora guardado na configuração: não devolver ao fechar para mudar de página
            }
        }
        
        // Salvar temporariamente (também quando todos os itens foram retirados)
        if (!allTradeItems.isEmpty() || (existingData != null && existingData.hasMultipleTradeItems())) {
            // The write happens when something is left, or when the slot already had a multi-item
            // cost. Example: a slot with 3 stored entries whose page is emptied by the player gets
            // an empty map written. A slot that never had a multi-item cost and received nothing
            // keeps its existing data unchanged.
            tradeInfo.getShop().setItemAtSlotWithMultipleTrades(
                tradeInfo.getSlot(),
                tradeInfo.getItemToSell(),
                allTradeItems
            );
        }
    }
    
    // Devolver ao jogador os itens que ele colocou nos slots (os itens já configurados têm a linha "Clique para remover")
    public static void returnPlacedItems(Player player, Inventory gui, int[] slots) {
        // Static so it can be called without an instance. For each listed slot, an item without
        // the yellow marker line is removed from the menu and added to the player's inventory.
        for (int slot : slots) {
            ItemStack item = gui.getItem(slot);
            if (item == null || item.getType() == Material.AIR
                    || (item.hasItemMeta() && item.getItemMeta().hasLore()
                        && item.getItemMeta().getLore().contains(ChatColor.YELLOW + "Clique para remover"))) {
                continue;
            }
            gui.setItem(slot, null);
            // addItem returns the part that did not fit. That remainder is dropped at the player's
            // position so no item is lost when the inventory is full.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            for (ItemStack left : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
    }
    
    /**
     * Opens the 27-slot single-item editor after refreshing the Shop's slot map from the manager.
     * Layout: sold item in 11, arrow in 13, cost in 15, cancel in 18, multi-item button in 20,
     * confirm in 22, help in 26.
     */
    public void openTradeConfigGUI(Player player, ItemStack itemToSell, int slot) {
        // Recarregar a loja para ter dados atualizados
        Shop reloadedShop = shopManager.reloadShop(shop.getName());
        if (reloadedShop != null) {
            // Atualizar referência da loja atual
            shop.getItemsBySlot().clear();
            shop.getItemsBySlot().putAll(reloadedShop.getItemsBySlot());
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Loja recarregada ao abrir GUI de trade");
            }
        }
        
        pendingTrades.put(player.getUniqueId(), new PendingTradeInfo(shop, itemToSell, slot));
        
        Map<String, String> titleReplacements = new HashMap<>();
        titleReplacements.put("%slot%", String.valueOf(slot));
        String title = langManager.getMessage("trade_gui_title", titleReplacements);
        Inventory gui = Bukkit.createInventory(null, 27, title);
        
        // The sold stack is cloned and relabelled for display only. The original itemToSell stored
        // in PendingTradeInfo keeps its own meta.
        ItemStack sellDisplay = itemToSell.clone();
        try {
            ItemMeta sellMeta = sellDisplay.getItemMeta();
            if (sellMeta != null) {
                sellMeta.setDisplayName(langManager.getMessage("trade_gui_item_to_sell"));
                Map<String, String> loreReplacements = new HashMap<>();
                loreReplacements.put("%item_name%", itemToSell.getType().name());
                loreReplacements.put("%amount%", String.valueOf(itemToSell.getAmount()));
                String loreText = langManager.getMessage("trade_gui_item_to_sell_lore", loreReplacements);
                List<String> loreLines = Arrays.asList(loreText.split("\\n"));
                sellMeta.setLore(loreLines);
                sellDisplay.setItemMeta(sellMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + sellDisplay.getType());
        }
        gui.setItem(11, sellDisplay);
        ItemStack arrow = new ItemStack(Material.ARROW);
        try {
            ItemMeta arrowMeta = arrow.getItemMeta();
            if (arrowMeta != null) {
                arrowMeta.setDisplayName(langManager.getMessage("trade_gui_trade_arrow"));
                String arrowLoreText = langManager.getMessage("trade_gui_trade_arrow_lore");
                List<String> arrowLoreLines = Arrays.asList(arrowLoreText.split("\\n"));
                arrowMeta.setLore(arrowLoreLines);
                arrow.setItemMeta(arrowMeta);
            }
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for ARROW");
        }
        gui.setItem(13, arrow);
        
        Shop.ShopItemData existingData = shop.getItemDataAtSlot(slot);
        
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG] Abrindo GUI de trade - Slot: " + slot);
            plugin.getLogger().info("[DEBUG] existingData: " + (existingData != null ? "existe" : "null"));
            if (existingData != null) {
                plugin.getLogger().info("[DEBUG] isItemTrade: " + existingData.isItemTrade());
                plugin.getLogger().info("[DEBUG] hasMultipleTradeItems: " + existingData.hasMultipleTradeItems());
                if (existingData.isItemTrade() && !existingData.hasMultipleTradeItems()) {
                    plugin.getLogger().info("[DEBUG] Trade item: " + existingData.getTradeItem().getType() + " x" + existingData.getTradeAmount());
                }
            }
        }
        
        // An existing cost is shown only if it has an item and a positive amount. A
        // multi-item-only slot whose single trade item is null therefore shows the BARRIER
        // placeholder instead.
        if (existingData != null && existingData.getTradeItem() != null && existingData.getTradeAmount() > 0) {
            ItemStack existingTradeItem = existingData.getTradeItem().clone();
            // The stored item has amount 1 and the count lives in getTradeAmount, so the display
            // stack takes that count, for example 32 diamonds.
            existingTradeItem.setAmount(existingData.getTradeAmount());
            
            // Adicionar lore indicando que este item representa o custo configurado
            try {
                ItemMeta existingMeta = existingTradeItem.getItemMeta();
                if (existingMeta != null) {
                    List<String> lore = existingMeta.getLore();
                    if (lore == null) {
                        lore = new ArrayList<>();
                    }
                    lore.add("");
                    // A blank line plus this localized hint is appended. handleTradeConfigClick
                    // strips exactly these two trailing lines again when confirming.
                    lore.add(langManager.getMessage("trade_gui_trade_item_click_to_change"));
                    existingMeta.setLore(lore);
                    existingTradeItem.setItemMeta(existingMeta);
                }
            } catch (UnsupportedOperationException e) {
                plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + existingTradeItem.getType());
            }
            
            gui.setItem(15, existingTradeItem);
        } else {
            // The BARRIER marks "no cost yet". Confirm treats a BARRIER in slot 15 the same as an
            // empty slot.
            ItemStack tradePlaceholder = new ItemStack(Material.BARRIER);
            try {
                ItemMeta tradeMeta = tradePlaceholder.getItemMeta();
                if (tradeMeta != null) {
                    tradeMeta.setDisplayName(langManager.getMessage("trade_gui_trade_item"));
                    String tradeLoreText = langManager.getMessage("trade_gui_trade_item_lore");
                    List<String> tradeLoreLines = Arrays.asList(tradeLoreText.split("\\n"));
                    tradeMeta.setLore(tradeLoreLines);
                    tradePlaceholder.setItemMeta(tradeMeta);
                }
            } catch (UnsupportedOperationException e) {
                plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for BARRIER");
            }
            gui.setItem(15, tradePlaceholder);
        }
        
        String confirmLoreText = langManager.getMessage("trade_gui_confirm_lore");
        List<String> confirmLoreLines = Arrays.asList(confirmLoreText.split("\\n"));
        ItemStack confirmButton = createButton(Material.LIME_CONCRETE,
            langManager.getMessage("trade_gui_confirm"),
            confirmLoreLines);
        gui.setItem(22, confirmButton);
        
        String cancelLoreText = langManager.getMessage("trade_gui_cancel_lore");
        List<String> cancelLoreLines = Arrays.asList(cancelLoreText.split("\\n"));
        ItemStack cancelButton = createButton(Material.RED_CONCRETE,
            langManager.getMessage("trade_gui_cancel"),
            cancelLoreLines);
        gui.setItem(18, cancelButton);
        
        // Botão para múltiplos itens
        List<String> multipleLore = new ArrayList<>();
        multipleLore.add(ChatColor.GRAY + "Clique para configurar");
        multipleLore.add(ChatColor.GRAY + "múltiplos itens como custo");
        multipleLore.add("");
        multipleLore.add(ChatColor.YELLOW + "Exemplo:");
        multipleLore.add(ChatColor.WHITE + "16x Gold + 8x Diamond");
        
        ItemStack multipleButton = createButton(Material.CHEST,
            ChatColor.GOLD + "" + ChatColor.BOLD + "Múltiplos Itens",
            multipleLore);
        gui.setItem(20, multipleButton);
        
        String helpLoreText = langManager.getMessage("trade_gui_help_lore");
        List<String> helpLoreLines = Arrays.asList(helpLoreText.split("\\n"));
        ItemStack helpButton = createButton(Material.BOOK, langManager.getMessage("trade_gui_help"), helpLoreLines);
        gui.setItem(26, helpButton);
        
        player.openInventory(gui);
    }
    
    /**
     * Slot 15 is the cost slot where the player places or swaps the payment item, so this handler
     * takes no action there. The other branches match a button by both slot number and material.
     */
    public void handleTradeConfigClick(Player player, Inventory gui, ItemStack clickedItem, int slot) {
        if (slot == 15) {
            return;
        }
        
        // Botão de múltiplos itens
        if (slot == 20 && clickedItem != null && clickedItem.getType() == Material.CHEST) {
            // The player is switched to the multi-item editor for the same slot and item. That
            // route reloads the shop before showing the first page.
            PendingTradeInfo tradeInfo = pendingTrades.get(player.getUniqueId());
            if (tradeInfo == null) {
                player.sendMessage(langManager.getMessage("trade_config_error_not_found"));
                player.closeInventory();
                return;
            }
            
            player.closeInventory();
            openMultipleTradeConfigGUI(player, tradeInfo.getItemToSell(), tradeInfo.getSlot());
            return;
        }
        
        if (slot == 22 && clickedItem != null && clickedItem.getType() == Material.LIME_CONCRETE) {
            // The cost is read straight from the inventory slot, so whatever stack sits in 15 at
            // click time is used.
            ItemStack tradeItem = gui.getItem(15);
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Botão CONFIRMAR clicado no trade simples");
                plugin.getLogger().info("[DEBUG] Item no slot 15: " + (tradeItem != null ? tradeItem.getType() + " x" + tradeItem.getAmount() : "null"));
            }
            
            if (tradeItem == null || tradeItem.getType() == Material.AIR || tradeItem.getType() == Material.BARRIER) {
                player.sendMessage(langManager.getMessage("trade_config_need_item"));
                return;
            }
            
            PendingTradeInfo tradeInfo = pendingTrades.get(player.getUniqueId());
            if (tradeInfo == null) {
                player.sendMessage(langManager.getMessage("trade_config_error_not_found"));
                player.closeInventory();
                return;
            }
            
            // The stack size becomes the price and the stored item is normalised to amount 1.
            // Placing 32 diamonds saves DIAMOND with a price of 32.
            int tradeAmount = tradeItem.getAmount();
            ItemStack tradeItemClean = tradeItem.clone();
            tradeItemClean.setAmount(1);
            
            // Remover a instrução "Clique para alterar" e o espaço em branco que a GUI adicionou
            ItemMeta cleanMeta = tradeItemClean.getItemMeta();
            // Only the trailing hint and the blank line before it are removed, and only when the
            // last line equals the current localized hint. Example: an item with no lore of its
            // own was shown as ["", hint]. It becomes [] and then null, so it matches a plain item
            // again.
            if (cleanMeta != null && cleanMeta.hasLore()) {
                List<String> lore = cleanMeta.getLore();
                if (lore.get(lore.size() - 1).equals(langManager.getMessage("trade_gui_trade_item_click_to_change"))) {
                    lore.remove(lore.size() - 1);
                    if (!lore.isEmpty() && lore.get(lore.size() - 1).isEmpty()) {
                        lore.remove(lore.size() - 1);
                    }
                    cleanMeta.setLore(lore.isEmpty() ? null : lore);
                    try {
                        tradeItemClean.setItemMeta(cleanMeta);
                    } catch (UnsupportedOperationException e) {
                        plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + tradeItemClean.getType());
                    }
                }
            }
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Salvando trade simples - Item: " + tradeItemClean.getType() + ", Quantidade: " + tradeAmount);
                plugin.getLogger().info("[DEBUG] Slot: " + tradeInfo.getSlot() + ", Item a vender: " + tradeInfo.getItemToSell().getType());
            }
            
            // Saves the single-item cost into the in-memory Shop for the pending slot, then
            // persists it through the manager below.
            tradeInfo.getShop().setItemAtSlotWithTrade(
                tradeInfo.getSlot(),
                tradeInfo.getItemToSell(),
                tradeItemClean,
                tradeAmount
            );
            
            shopManager.saveShop(tradeInfo.getShop());
            // Only pendingTrades is cleared here. This menu never sets currentPage.
            pendingTrades.remove(player.getUniqueId());
            player.closeInventory();
            
            player.sendMessage(langManager.getMessage("trade_config_success"));
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%item_name%", tradeInfo.getItemToSell().getType().name());
            player.sendMessage(langManager.getMessage("trade_config_item_info", replacements));
            // The map is cleared between messages so the second message gets only %amount% and
            // %trade_item%.
            replacements.clear();
            replacements.put("%amount%", String.valueOf(tradeAmount));
            replacements.put("%trade_item%", tradeItemClean.getType().name());
            player.sendMessage(langManager.getMessage("trade_config_cost_info", replacements));
            return;
        }
        
        if (slot == 18 && clickedItem != null && clickedItem.getType() == Material.RED_CONCRETE) {
            // Cancel drops the pending state and closes the menu. Nothing is written to the Shop.
            pendingTrades.remove(player.getUniqueId());
            player.closeInventory();
            player.sendMessage(langManager.getMessage("trade_config_cancelled_by_user"));
            return;
        }
    }
    
    /**
     * Matches by material alone, ignoring name and lore. Any LIME_CONCRETE, RED_CONCRETE, BOOK or
     * ARROW returns true, including one from the player's own inventory, and null returns false.
     */
    public boolean isControlItem(ItemStack item) {
        if (item == null) {
            return false;
        }
        
        Material type = item.getType();
        return type == Material.LIME_CONCRETE || 
               type == Material.RED_CONCRETE || 
               type == Material.BOOK || 
               type == Material.ARROW;
    }
}
