/*
 * Dispatches inventory click, close and drag events to the plugin's shop GUIs by comparing the
 * view title with localized titles and prefixes fetched from LangManager on every event, and the
 * first matching branch handles the event. Branches find the shop from the title suffix or from a
 * per-player pending record, then either build a fresh GUI helper for that shop and hand it the
 * click, or edit the top inventory and the shop directly. Multi-step flows are linked through
 * static maps keyed by player UUID: one click stores a pending choice, and a later click, the
 * close handler or another class consumes it. Closing a GUI saves, gives back or discards that
 * state.
 */
package com.norvivel.dklojaplayer2.listeners;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
import com.norvivel.dklojaplayer2.gui.CommandsGUI;
import com.norvivel.dklojaplayer2.gui.ItemConfigMenuGUI;
import com.norvivel.dklojaplayer2.gui.ShopAdminGUI;
import com.norvivel.dklojaplayer2.gui.ShopDecorativeGUI;
import com.norvivel.dklojaplayer2.gui.ShopGUI;
import com.norvivel.dklojaplayer2.gui.ShopTradeGUI;
import com.norvivel.dklojaplayer2.shop.Shop;
import com.norvivel.dklojaplayer2.shop.ShopManager;
import com.norvivel.dklojaplayer2.utils.LangManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a Bukkit listener. Its instance fields are set once in the constructor, while the
 * per-player maps below are static, so every instance shares them, and the public ones can also be
 * reached from other classes.
 */
public class GUIListener implements Listener {
    private final DKLojaplayer2 plugin;
    private final ShopManager shopManager;
    private final LangManager langManager;
    
    // Map para rastrear o preço pendente para itens especificados via GUI
    public static final Map<UUID, ShopAdminGUI.PendingPriceInfo> pendingPrice = new HashMap<>();
    /**
     * Item, shop and slot waiting for a currency choice, one per player. The currency-selection
     * click removes the entry before reading it, and closing that selection GUI removes it too, so
     * each record serves at most one choice.
     */
    public static final Map<UUID, ShopAdminGUI.PendingItemCurrencyInfo> pendingItemCurrency = new HashMap<>();
    /**
     * Slot of the config GUI that the player clicked while both the cursor and the slot were
     * empty. The next click on a real item in the player's own inventory consumes it and moves one
     * unit into that slot, and closing the config GUI clears it.
     */
    private static final Map<UUID, Integer> pendingSlotSelection = new HashMap<>(); // Para rastrear slots selecionados
    /**
     * A single decorative unit taken out of the player's inventory and held until it is placed in
     * a decorative slot. When a new one is chosen or the decorative GUI closes, the held unit goes
     * back to the player, and any part that does not fit is dropped at the player's location.
     */
    private static final Map<UUID, ItemStack> pendingDecorativeItemSelection = new HashMap<>();

    /**
     * The language manager is fetched once here, so every message and title lookup in the handlers
     * below goes through the instance the plugin returned when this listener was built.
     */
    public GUIListener(DKLojaplayer2 plugin, ShopManager shopManager) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.langManager = plugin.getLangManager();
    }

    /**
     * Handles every click in any inventory view and ignores clickers that are not players. The
     * title strings are looked up fresh on each click. The branches are tested in order and each
     * ends with a return, so a title that matches several prefixes is handled only by the first
     * one.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        // The title is the only key used to tell which GUI is open, so language messages that give
        // two GUIs the same title or overlapping prefixes send clicks to whichever branch comes
        // first.
        String inventoryTitle = event.getView().getTitle();
        // This is the item in the clicked slot before the click is applied. It may be null or AIR,
        // which is why most branches test both before acting on it.
        ItemStack currentItem = event.getCurrentItem();
        Inventory clickedInventory = event.getClickedInventory();

        // Prefixos de título das GUIs
        String shopTypeSelectionPrefix = langManager.getMessage("gui_shop_type_selection_title_prefix");
        String currencySelectionPrefix = langManager.getMessage("gui_currency_selection_title_prefix");
        String itemConfigPrefix = langManager.getMessage("gui_item_config_title_prefix");
        String shopGUIPrefix = langManager.getMessage("gui_shop_title_prefix");
        String decorativeGUIPrefix = langManager.getMessage("decorative_gui_title_prefix");
        // Removing the %slot% placeholder turns the per-slot title template into a prefix. For a
        // template 'Trade %slot%' the prefix is 'Trade ', which the rendered title 'Trade 12'
        // starts with.
        String tradeConfigPrefix = langManager.getMessage("trade_gui_title").replace("%slot%", "");
        // This title is compared by exact equality rather than as a prefix, because it carries no
        // shop name or slot. It is tested before the trade config prefix.
        String tradeItemSelectionTitle = langManager.getMessage("trade_item_selection_title");
        String itemConfigMenuPrefix = langManager.getMessage("item_config_menu_title");
        String multipleItemsPrefix = langManager.getMessage("multiple_items_gui_title");

        // Tratamento especial para GUI de seleção de item para troca
        if (inventoryTitle.equals(tradeItemSelectionTitle)) {
            // Permitir interação com o inventário do jogador
            if (clickedInventory != null && clickedInventory.equals(player.getInventory())) {
                // Não cancelar - permitir que o jogador mova itens normalmente
                return;
            }
            
            // Se clicou no inventário superior (GUI)
            if (clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {
                // Se clicou no slot 4 (PAPER), cancelar
                if (event.getSlot() == 4 && currentItem != null && currentItem.getType() == Material.PAPER) {
                    // Only the PAPER in slot 4 is locked. The other top slots stay open so the
                    // player can put in the item to ask for, which the close handler reads when
                    // this GUI closes.
                    event.setCancelled(true);
                    return;
                }
                
                // Não cancelar para outros slots - permitir colocar itens
                return;
            }
            
            // Clicks with no clicked inventory, such as clicks outside the window, are not
            // cancelled and keep vanilla handling.
            return;
        }

        // Tratamento especial para GUI de configuração de troca
        if (inventoryTitle.startsWith(tradeConfigPrefix)) {
            // The trade config GUI keeps its state in ShopTradeGUI.pendingTrades rather than in
            // the title. Without an entry the GUI cannot be served, so a warning is logged and the
            // view is closed.
            ShopTradeGUI.PendingTradeInfo tradeInfo = ShopTradeGUI.pendingTrades.get(player.getUniqueId());
            if (tradeInfo == null) {
                plugin.getLogger().warning("TradeInfo is null for player: " + player.getName());
                player.closeInventory();
                return;
            }
            
            // Criar instância da classe ShopTradeGUI para usar seus métodos
            ShopTradeGUI tradeGUI = new ShopTradeGUI(plugin, shopManager, tradeInfo.getShop());
            
            // Permitir interação com o inventário do jogador
            if (clickedInventory != null && clickedInventory.equals(player.getInventory())) {
                // Não cancelar - permitir que o jogador mova itens normalmente
                return;
            }
            
            // Trabalhar diretamente no inventário superior
            if (clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {
                // Proteção especial para o slot 15 (BARRIER)
                if (event.getSlot() == 15) {
                    // Verificar o que tem no slot 15
                    ItemStack slotItem = event.getCurrentItem();
                    plugin.getLogger().info("Clicked slot 15, item type: " + (slotItem != null ? slotItem.getType() : "null"));
                    
                    // Se tem BARRIER, permitir abrir seleção de item
                    if (slotItem != null && slotItem.getType() == Material.BARRIER) {
                        // Cancelar o evento e abrir GUI de seleção de item
                        event.setCancelled(true);
                        // The selection GUI is opened with the item being sold and its slot from
                        // the pending record, so the item chosen there is written back to that
                        // same shop slot when the selection GUI closes.
                        plugin.getLogger().info("Opening trade item selection GUI");
                        player.closeInventory();
                        tradeGUI.openTradeItemSelectionGUI(player, tradeInfo.getItemToSell(), tradeInfo.getSlot());
                        return;
                    }
                    
                    // Se tem um item (não BARRIER nem AIR), permitir clique direito imediato para retornar
                    if (slotItem != null && slotItem.getType() != Material.AIR && event.getClick() == ClickType.RIGHT) {
                        // Cancelar o evento padrão
                        event.setCancelled(true);
                        
                        plugin.getLogger().info("Right click detected - removing item from slot 15 and returning to player");
                        
                        // Pegar uma cópia do item original
                        ItemStack itemToReturn = slotItem.clone();
                        // The clone is what goes back to the player. Slot 15 itself is overwritten
                        // with a barrier below, so the original stack does not stay in the GUI.
                        plugin.getLogger().info("Item to return: " + itemToReturn.getType() + " x" + itemToReturn.getAmount());
                        
                        // Remover a lore adicional se existir (protegido contra Mohist)
                        ItemMeta meta = itemToReturn.getItemMeta();
                        // Only lore with at least two lines is rewritten. The cleanup strips the
                        // instruction line the GUI appended and the blank spacer above it.
                        // Example: ['Diamond x3', '', 'Click to change'] loses its last line, then
                        // the former second-to-last line is empty and is removed as well, leaving
                        // ['Diamond x3'].
                        if (meta != null && meta.hasLore()) {
                            List<String> lore = meta.getLore();
                            if (lore != null && lore.size() >= 2) {
                                // Verificar se as últimas linhas são as instruções de clique
                                String lastLine = lore.get(lore.size() - 1);
                                String secondLastLine = lore.size() > 1 ? lore.get(lore.size() - 2) : "";
                                
                                // Se a última linha contém a instrução "Click to change"
                                if (lastLine.contains("Clique para alterar") || lastLine.contains("Click to change")) {
                                    // Remover a linha de instrução
                                    lore.remove(lore.size() - 1);
                                    // Remover o espaço em branco também, se existir
                                    if (secondLastLine.isEmpty() && lore.size() > 0) {
                                        lore.remove(lore.size() - 1);
                                    }
                                }
                                
                                // Definir a lore limpa (protegido contra Mohist)
                                if (lore.isEmpty()) {
                                    // An empty list is stored as no lore at all, so an item whose
                                    // only lore was the instruction and spacer comes back without
                                    // lore.
                                    meta.setLore(null);
                                } else {
                                    meta.setLore(lore);
                                }
                                
                                // If the meta cannot be written back, a warning is logged and the
                                // player still receives the clone with its lore unchanged.
                                try {
                                    itemToReturn.setItemMeta(meta);
                                } catch (UnsupportedOperationException e) {
                                    plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + itemToReturn.getType());
                                }
                            }
                        }
                        
                        // Substituir o item do slot 15 por BARRIER primeiro
                        event.getView().getTopInventory().setItem(15, new ItemStack(Material.BARRIER));
                        
                        // Atualizar o BARRIER para indicar que deve clicar novamente (protegido contra Mohist)
                        ItemStack barrier = new ItemStack(Material.BARRIER);
                        // The placeholder BARRIER is rebuilt with its localized name and lore. The
                        // lore message is split on newlines into one lore line each, so a message
                        // holding one line break becomes two lore lines.
                        try {
                            ItemMeta barrierMeta = barrier.getItemMeta();
                            if (barrierMeta != null) {
                                barrierMeta.setDisplayName(langManager.getMessage("trade_gui_trade_item"));
                                String tradeLoreText = langManager.getMessage("trade_gui_trade_item_lore");
                                List<String> tradeLoreLines = Arrays.asList(tradeLoreText.split("\n"));
                                barrierMeta.setLore(tradeLoreLines);
                                barrier.setItemMeta(barrierMeta);
                            }
                        } catch (UnsupportedOperationException e) {
                            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for BARRIER");
                        }
                        // Writing the labelled barrier last leaves slot 15 showing the prompt
                        // again, so the next click on it reaches the BARRIER branch above and
                        // reopens the selection GUI.
                        event.getView().getTopInventory().setItem(15, barrier);
                        
                        plugin.getLogger().info("Item removed from slot 15, now adding to player inventory");
                        
                        // Tentar adicionar ao inventário do jogador
                        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemToReturn);
                        // addItem returns whatever did not fit, keyed by argument index. An empty
                        // map means the whole stack went into the inventory.
                        plugin.getLogger().info("Item added to inventory. Leftover: " + leftover.size());
                        
                        // Overflow is dropped at the player's location, and the message sent tells
                        // the player whether anything had to be dropped.
                        if (!leftover.isEmpty()) {
                            // Se não cabe tudo, dropar o restante
                            for (ItemStack item : leftover.values()) {
                                player.getWorld().dropItemNaturally(player.getLocation(), item);
                            }
                            player.sendMessage(langManager.getMessage("trade_item_removed_dropped"));
                        } else {
                            player.sendMessage(langManager.getMessage("trade_item_removed"));
                        }
                        
                        return;
                    }
                    
                    // Prevenir outras ações no slot 15 quando há um item não-BARRIER
                    if (slotItem != null && slotItem.getType() != Material.AIR && slotItem.getType() != Material.BARRIER) {
                        // Any other click on a real item in slot 15 is blocked, so the configured
                        // trade item cannot be picked up or swapped except through the right-click
                        // path above.
                        event.setCancelled(true);
                        return;
                    }
                    
                    // Para BARRIER ou AIR, não interferir
                    return;
                }
                
                // Para todos os outros slots, processar normalmente
                event.setCancelled(true);
                // Every other top slot is cancelled. Non-empty ones are passed to
                // handleTradeConfigClick together with the top inventory and the slot, so it can
                // act on the GUI's buttons.
                if (currentItem != null && currentItem.getType() != Material.AIR) {
                    tradeGUI.handleTradeConfigClick(player, event.getView().getTopInventory(), currentItem, event.getSlot());
                }
            }
            
            return;
        }

        // Tratamento especial para GUI de configuração de múltiplos itens de troca
        if (inventoryTitle.startsWith(multipleItemsPrefix)) {
            // This uses the same pending-trade lookup as the single-trade GUI. Here a missing
            // record closes the GUI without logging anything.
            ShopTradeGUI.PendingTradeInfo tradeInfo = ShopTradeGUI.pendingTrades.get(player.getUniqueId());
            if (tradeInfo == null) {
                player.closeInventory();
                return;
            }
            
            // Criar instância da classe ShopTradeGUI para usar seus métodos
            ShopTradeGUI tradeGUI = new ShopTradeGUI(plugin, shopManager, tradeInfo.getShop());
            
            // Permitir interação com o inventário do jogador
            if (clickedInventory != null && clickedInventory.equals(player.getInventory())) {
                // Não cancelar - permitir que o jogador mova itens normalmente
                return;
            }
            
            // Trabalhar diretamente no inventário superior
            if (clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {
                // Permitir colocar itens nos slots de configuração (slots 10-16, 19-25, 28-34)
                boolean isAvailableSlot = false;
                // This is a linear scan of ShopTradeGUI.MULTIPLE_ITEMS_SLOTS. A click in any
                // listed slot keeps vanilla behaviour, so items can be put in and taken back, and
                // the close handler returns whatever is still there.
                for (int s : ShopTradeGUI.MULTIPLE_ITEMS_SLOTS) {
                    if (event.getSlot() == s) {
                        isAvailableSlot = true;
                        break;
                    }
                }
                
                if (isAvailableSlot) {
                    // Permitir sem cancelar - deixar usuário colocar e remover itens livremente
                    return;
                }
                
                // Para slots de controle, verificar botões
                event.setCancelled(true);
                // The remaining top slots act as control buttons. They are cancelled, and
                // non-empty ones are forwarded with their slot index.
                if (currentItem != null && currentItem.getType() != Material.AIR) {
                    tradeGUI.handleMultipleTradeConfigClick(player, event.getView().getTopInventory(), currentItem, event.getSlot());
                }
            }
            
            return;
        }

        // Tratamento especial para GUI de comandos
        if (inventoryTitle.startsWith(langManager.getMessage("commands_gui_title"))) {
            // The commands GUI keeps its shop in CommandsGUI.pendingCommands. Closing it drops
            // that record only when the player is not in the middle of adding a command.
            CommandsGUI.PendingCommandInfo commandInfo = CommandsGUI.pendingCommands.get(player.getUniqueId());
            if (commandInfo == null) {
                player.closeInventory();
                return;
            }
            
            // Criar instância da classe CommandsGUI para usar seus métodos
            CommandsGUI commandsGUI = new CommandsGUI(plugin, shopManager, commandInfo.getShop());
            
            // The click is cancelled before the empty-slot check, so no click in either inventory
            // moves items while this GUI is open. Only non-empty slots reach the handler.
            event.setCancelled(true);
            if (currentItem == null || currentItem.getType() == Material.AIR) return;
            
            // Manipular o clique na GUI de comandos
            commandsGUI.handleCommandsClick(player, event.getView().getTopInventory(), currentItem, event.getSlot());
            
            return;
        }

        // Tratamento especial para GUI de menu de configuração de item
        if (inventoryTitle.startsWith(itemConfigMenuPrefix)) {
            // The item config menu follows the same pattern with ItemConfigMenuGUI.pendingConfigs.
            // With no record the menu is closed. Every click is cancelled, and only non-empty
            // items go to handleMenuClick, which receives no inventory argument.
            ItemConfigMenuGUI.PendingItemConfig config = ItemConfigMenuGUI.pendingConfigs.get(player.getUniqueId());
            if (config == null) {
                player.closeInventory();
                return;
            }
            
            // Criar instância da classe ItemConfigMenuGUI para usar seus métodos
            ItemConfigMenuGUI configMenuGUI = new ItemConfigMenuGUI(plugin, shopManager, config.getShop());
            
            event.setCancelled(true);
            if (currentItem == null || currentItem.getType() == Material.AIR) return;
            
            // Manipular o clique na GUI do menu
            configMenuGUI.handleMenuClick(player, currentItem, event.getSlot());
            
            return;
        }

        if (inventoryTitle.startsWith(decorativeGUIPrefix)) {
            // The shop name is everything after the prefix: the prefix 'Decor: ' and the title
            // 'Decor: spawn' give 'spawn'. A shop that no longer exists closes the GUI with the
            // admin error.
            String shopName = inventoryTitle.substring(decorativeGUIPrefix.length());
            Shop shop = shopManager.getShop(shopName);
            if (shop == null) {
                player.sendMessage(langManager.getMessage("error_shop_not_found_admin"));
                player.closeInventory();
                return;
            }

            ShopDecorativeGUI decorativeGUI = new ShopDecorativeGUI(plugin, shopManager, shop);

            if (clickedInventory != null && clickedInventory.equals(player.getInventory())) {
                // Only plain left and right clicks on a real item select it. Everything else in
                // the player's inventory stays vanilla, except shift-clicks, which are cancelled
                // so nothing is shifted into the decorative slots.
                if (currentItem != null && currentItem.getType() != Material.AIR && (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.RIGHT)) {
                    event.setCancelled(true);

                    // Only one selection is held at a time. A previous one is given back first,
                    // dropping whatever does not fit, before the new one is recorded.
                    ItemStack previousSelection = pendingDecorativeItemSelection.remove(player.getUniqueId());
                    if (previousSelection != null && previousSelection.getType() != Material.AIR) {
                        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(previousSelection);
                        for (ItemStack item : leftover.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), item);
                        }
                    }

                    // Exactly one unit is taken from the clicked stack. A stack of 5 stone leaves
                    // 4 in the slot and holds 1 as the selection, while a single item empties the
                    // slot.
                    ItemStack decorativeSelection = currentItem.clone();
                    decorativeSelection.setAmount(1);
                    pendingDecorativeItemSelection.put(player.getUniqueId(), decorativeSelection);

                    if (currentItem.getAmount() > 1) {
                        currentItem.setAmount(currentItem.getAmount() - 1);
                    } else {
                        clickedInventory.setItem(event.getSlot(), null);
                    }
                    // updateInventory resends the inventory to the client, because the click was
                    // cancelled and the stack was changed directly.
                    player.updateInventory();
                } else {
                    if (event.isShiftClick()) {
                        event.setCancelled(true);
                    }
                }
                return;
            }

            if (clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {
                // Every click in the decorative top inventory is cancelled, and changes happen
                // only through the setItem calls below. Slots that isEditableDecorativeSlot
                // rejects are ignored entirely.
                event.setCancelled(true);

                int slot = event.getSlot();
                if (!decorativeGUI.isEditableDecorativeSlot(slot)) {
                    return;
                }

                boolean hasCursorItem = event.getCursor() != null && event.getCursor().getType() != Material.AIR;
                boolean hasSelectedDecorativeItem = pendingDecorativeItemSelection.containsKey(player.getUniqueId());
                // A middle click always removes. A right click removes only when neither the
                // cursor nor a held selection has an item, so a right click with something in hand
                // places it instead.
                boolean isRemoveClick = event.getClick() == ClickType.MIDDLE
                    || ((event.getClick() == ClickType.RIGHT) && !hasCursorItem && !hasSelectedDecorativeItem);

                if (isRemoveClick && currentItem != null && currentItem.getType() != Material.AIR) {
                    // The slot is cleared in the view only. Decorative items are persisted when
                    // the GUI closes, from whatever the top inventory holds at that point.
                    clickedInventory.setItem(slot, null);
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("%slot%", String.valueOf(slot));
                    player.sendMessage(langManager.getMessage("decorative_item_removed", replacements));
                    return;
                }

                // A held selection takes priority over the cursor. It is removed from the map here
                // and put back further down if this click does not use it.
                ItemStack selectedDecorativeItem = pendingDecorativeItemSelection.remove(player.getUniqueId());
                ItemStack cursorItem = selectedDecorativeItem != null ? selectedDecorativeItem : event.getCursor();
                if ((event.getClick() == ClickType.LEFT || event.getClick() == ClickType.RIGHT) && cursorItem != null && cursorItem.getType() != Material.AIR) {
                    // A decorative item already in the slot is replaced. A clone of it goes to the
                    // player's inventory, and any overflow is dropped.
                    if (currentItem != null && currentItem.getType() != Material.AIR) {
                        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(currentItem.clone());
                        for (ItemStack item : leftover.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), item);
                        }
                    }

                    // Each decorative slot holds a single unit. With 3 glass on the cursor the
                    // slot gets 1 and the cursor keeps 2, and with 1 the cursor is emptied. A held
                    // selection was already taken out of the inventory, so only a client refresh
                    // is needed.
                    ItemStack decorativeItem = cursorItem.clone();
                    decorativeItem.setAmount(1);
                    clickedInventory.setItem(slot, decorativeItem);

                    if (selectedDecorativeItem != null) {
                        player.updateInventory();
                    } else if (cursorItem.getAmount() > 1) {
                        cursorItem.setAmount(cursorItem.getAmount() - 1);
                        player.setItemOnCursor(cursorItem);
                    } else {
                        player.setItemOnCursor(null);
                    }
                } else if (selectedDecorativeItem != null) {
                    // Seleção não usada neste clique: mantê-la para o próximo
                    pendingDecorativeItemSelection.put(player.getUniqueId(), selectedDecorativeItem);
                }
            }
            return;
        }

        // GUI de seleção de tipo de loja
        if (inventoryTitle.startsWith(shopTypeSelectionPrefix)) {
            // The shop type selection GUI is fully locked: every click is cancelled, and only a
            // left click on a non-empty top slot is forwarded to ShopAdminGUI, with the shop taken
            // from the title suffix.
            event.setCancelled(true);
            if (event.getClick() == ClickType.LEFT && clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {
                if (currentItem == null || currentItem.getType() == Material.AIR) return;

                String shopName = inventoryTitle.substring(shopTypeSelectionPrefix.length());
                Shop shop = shopManager.getShop(shopName);
                if (shop != null) {
                    ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, shop);
                    adminGUI.handleShopTypeSelectionClick(player, currentItem);
                } else {
                    player.sendMessage(langManager.getMessage("error_shop_not_found_admin"));
                    player.closeInventory();
                }
            }
            return;
        }

        // GUI de seleção de moeda
        if (inventoryTitle.startsWith(currencySelectionPrefix)) {
            event.setCancelled(true); // Cancela para todas as ações no inventario
            if (event.getClick() == ClickType.LEFT && clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {
                if (currentItem == null || currentItem.getType() == Material.AIR) return;

                // This uses the same title-suffix lookup as the shop type GUI. A missing shop
                // closes the GUI with the admin error message.
                String shopName = inventoryTitle.substring(currencySelectionPrefix.length());
                Shop shop = shopManager.getShop(shopName);
                if (shop != null) {
                    ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, shop);
                    adminGUI.handleCurrencySelectionClick(player, currentItem);
                } else {
                    player.sendMessage(langManager.getMessage("error_shop_not_found_admin"));
                    player.closeInventory();
                }
            }
            return;
        }

        // GUI de seleção de moeda para itens especificados
        if (inventoryTitle.startsWith(langManager.getMessage("item_currency_selection_title"))) {
            event.setCancelled(true);
            if (event.getClick() == ClickType.LEFT && clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {
                if (currentItem == null || currentItem.getType() == Material.AIR) return;

                // Recuperar informações do item pendente
                ShopAdminGUI.PendingItemCurrencyInfo currencyInfo = pendingItemCurrency.remove(player.getUniqueId());
                // The pending record is removed before the material is checked. So once a left
                // click lands on a non-empty top slot, the record is used up even if that item is
                // not one of the three currency icons below.
                if (currencyInfo == null) {
                    plugin.getLogger().warning("PendingItemCurrencyInfo is null for player: " + player.getName());
                    player.closeInventory();
                    return;
                }

                Shop shop = currencyInfo.getShop();
                ItemStack item = currencyInfo.getItem();
                int slot = currencyInfo.getSlot();

                // Determinar se foi clicado no ouro (Vault), frasco de experiência (PlayerPoints) ou diamante (ambos)
                if (currentItem.getType() == Material.GOLD_INGOT) {
                    // Configurar para Vault
                    player.closeInventory();
                    // Closing first fires the close handler for this title, which only clears the
                    // currency record already removed above, so the price record stored afterwards
                    // stays in place. The prompt names the cancel keyword from the language
                    // messages.
                    pendingPrice.put(player.getUniqueId(), new ShopAdminGUI.PendingPriceInfo(shop, item, slot, false, Shop.CurrencyType.VAULT));
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("%item_name%", item.getType().name());
                    replacements.put("%slot%", String.valueOf(slot));
                    replacements.put("%cancel_keyword%", langManager.getMessage("chat_listener_cancel_keyword"));
                    player.sendMessage(langManager.getMessage("item_currency_configured_vault"));
                    player.sendMessage(langManager.getMessage("gui_listener_enter_price_prompt", replacements));
                } else if (currentItem.getType() == Material.EXPERIENCE_BOTTLE) {
                    // Configurar para PlayerPoints
                    player.closeInventory();
                    // This is the same as the gold branch, except that the record's currency type
                    // is PLAYERPOINTS and a different confirmation message is sent.
                    pendingPrice.put(player.getUniqueId(), new ShopAdminGUI.PendingPriceInfo(shop, item, slot, false, Shop.CurrencyType.PLAYERPOINTS));
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("%item_name%", item.getType().name());
                    replacements.put("%slot%", String.valueOf(slot));
                    replacements.put("%cancel_keyword%", langManager.getMessage("chat_listener_cancel_keyword"));
                    player.sendMessage(langManager.getMessage("item_currency_configured_points"));
                    player.sendMessage(langManager.getMessage("gui_listener_enter_price_prompt", replacements));
                } else if (currentItem.getType() == Material.DIAMOND) {
                    // Configurar para ambos (preços separados)
                    player.closeInventory();
                    // The diamond sets the 'both' flag to true with a null currency type, and the
                    // prompt sent here asks for the Vault price.
                    pendingPrice.put(player.getUniqueId(), new ShopAdminGUI.PendingPriceInfo(shop, item, slot, true, null));
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("%item_name%", item.getType().name());
                    replacements.put("%slot%", String.valueOf(slot));
                    replacements.put("%cancel_keyword%", langManager.getMessage("chat_listener_cancel_keyword"));
                    player.sendMessage(langManager.getMessage("item_currency_configured_both"));
                    player.sendMessage(langManager.getMessage("item_currency_enter_vault_price", replacements));
                }
            }
            return;
        }

        // GUI de configuração da loja (ShopAdminGUI)
        if (inventoryTitle.startsWith(itemConfigPrefix)) {
            // --- INÍCIO DO LOG DEBUG ---
            if (plugin.getConfigManager().isDebugEnabled()) {
                // Debug logging is guarded by the config flag each time it is used, so with debug
                // off each site costs only the flag check.
                plugin.getLogger().info("[ARCLIGHT DEBUG] GUI de Config detectada. " +
                        "Cursor: " + (event.getCursor() != null ? event.getCursor().getType() : "null") + 
                        ", CurrentItem: " + (currentItem != null ? currentItem.getType() : "null") + 
                        ", Slot: " + event.getSlot() + 
                        ", ClickType: " + event.getClick());
            }
            // --- FIM DO LOG DEBUG ---

            String shopName = inventoryTitle.substring(itemConfigPrefix.length());
            // The shop name is the title text after the config prefix. The rest of this branch
            // reads and writes that shop directly.
            Shop shop = shopManager.getShop(shopName);
            if (shop == null) {
                player.sendMessage(langManager.getMessage("error_shop_not_found_admin"));
                player.closeInventory();
                return;
            }
            // A new ShopAdminGUI is created for each click in this GUI. It is used to detect
            // control items and to save the GUI contents.
            ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, shop);

            // Lógica para interagir com o próprio inventário do jogador
            if (clickedInventory != null && clickedInventory.equals(player.getInventory())) {
                // In the player's own inventory, only a click on a real item while a slot is
                // pending triggers a move. Without a pending slot the click falls through to the
                // shift-click check.
                if (currentItem != null && currentItem.getType() != Material.AIR) {
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[ARCLIGHT DEBUG] Clique em item do inventário detectado");
                    }
                    
                    // Verificar se há um slot pendente de seleção
                    if (pendingSlotSelection.containsKey(player.getUniqueId())) {
                        // remove consumes the selected slot, so one slot selection moves exactly
                        // one item.
                        int targetSlot = pendingSlotSelection.remove(player.getUniqueId());
                        
                        if (plugin.getConfigManager().isDebugEnabled()) {
                            plugin.getLogger().info("[ARCLIGHT DEBUG] Movendo item para slot " + targetSlot);
                        }
                        
                        // The move itself runs in a scheduler task on the next server tick. By
                        // then the cancelled click has finished processing, and the task works on
                        // inventories that the click no longer touches.
                        event.setCancelled(true);
                        
                        // Clonar o item actual
                        ItemStack itemToMove = currentItem.clone();
                        // One unit is cloned now, while the clicked stack is at hand, and the
                        // source is reduced later in the task. With 10 torches, 9 stay behind and
                        // the target slot receives 1.
                        itemToMove.setAmount(1);
                        
                        // Executar a operação no próximo tick
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // Retirar uma unidade do item do jogador
                            if (currentItem.getAmount() > 1) {
                                currentItem.setAmount(currentItem.getAmount() - 1);
                            } else {
                                // Here event.getSlot() is the index in the player's inventory, so
                                // a single-item stack is cleared from the exact slot that was
                                // clicked.
                                player.getInventory().setItem(event.getSlot(), null);
                            }
                            
                            // Colocar no slot especificado
                            Inventory topInv = event.getView().getTopInventory();
                            topInv.setItem(targetSlot, itemToMove);
                            
                            // IMPORTANTE: Salvar no shop
                            shop.setItemAtSlot(targetSlot, itemToMove, 0.0);
                            // The item is recorded at price 0.0 and saved right away, so the shop
                            // holds it even before the config menu sets a real price.
                            shopManager.saveShop(shop);
                            
                            // Abrir menu de configuracao
                            player.closeInventory();
                            // Closing the view first runs the config close handler, which saves
                            // the GUI contents unless a price record is pending. The config menu
                            // then replaces the config GUI.
                            ItemConfigMenuGUI configMenuGUI = new ItemConfigMenuGUI(plugin, shopManager, shop);
                            configMenuGUI.openItemConfigMenu(player, itemToMove, targetSlot);
                        });
                        return;
                    }
                }
                
                // Aplicar restrição de segurança: Bloquear shift-click
                if (event.isShiftClick()) {
                    // Shift-clicks would move whole stacks into the config GUI without going
                    // through the slot or cursor paths. They are cancelled and the
                    // gui_drag_drop_message hint is sent.
                    event.setCancelled(true);
                    player.sendMessage(langManager.getMessage("gui_drag_drop_message"));
                    return;
                }
                
                // Permitir outras ações vanilla como mover entre hotbar
                return;
            }

            // Interacoes no inventário da GUI de config
            if (clickedInventory != null && clickedInventory.equals(event.getView().getTopInventory())) {
                // Verificar se está clicando em itens de controle
                if (adminGUI.isControlItem(currentItem, clickedInventory.getSize())) {
                    // isControlItem decides, given the inventory size, whether the item is a
                    // control item. All clicks on control items are cancelled. Only a left click
                    // on an item similar to the close-and-save button saves the GUI contents,
                    // closes the view and confirms with the shop name.
                    event.setCancelled(true);
                    
                    if (event.getClick() == ClickType.LEFT) {
                        // Verificar qual botao foi clicado
                        if (currentItem != null && currentItem.isSimilar(ShopAdminGUI.getCloseAndSaveButton(langManager))) {
                            adminGUI.saveItemsFromGUIToShop(event.getView().getTopInventory());
                            player.closeInventory();
                            Map<String, String> replacements = new HashMap<>();
                            replacements.put("%shop_name%", shop.getName());
                            player.sendMessage(langManager.getMessage("gui_listener_shop_saved", replacements));
                        }
                    }
                    return;
                }
                
                // --- COLOCAR ITENS ---
                if (event.getCursor() != null && event.getCursor().getType() != Material.AIR && (currentItem == null || currentItem.getType() == Material.AIR)) {
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[ARCLIGHT DEBUG] Tentando colocar item do cursor. " +
                            "Slot: " + event.getSlot() + 
                            ", Item: " + event.getCursor().getType());
                    }
                    
                    // RESTRIÇÃO: Se o slot estiver fora da área de configuração (ex: slots de controle), bloquear
                    int slot = event.getSlot();
                    // Slots from 45 up are treated as control slots, so items from the cursor may
                    // only land in slots 0 to 44.
                    if (slot >= 45) {
                        event.setCancelled(true);
                        if (plugin.getConfigManager().isDebugEnabled()) {
                            plugin.getLogger().info("[ARCLIGHT DEBUG] Slot >= 45, cancelando");
                        }
                        return;
                    }
                    
                    // Clique direito: registrar o item colocado e abrir o menu de configuração
                    if (event.getClick() == ClickType.RIGHT) {
                        // The right click is not cancelled, so vanilla places one unit from the
                        // cursor. On the next tick the task reads what actually landed in the
                        // slot, records it at price 0.0, saves and opens the config menu. If
                        // nothing landed, the task does nothing.
                        if (slot >= 0 && slot < 45) {
                            if (plugin.getConfigManager().isDebugEnabled()) {
                                plugin.getLogger().info("[ARCLIGHT DEBUG] Clique direito detectado, processando...");
                            }
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                ItemStack itemInSlot = clickedInventory.getItem(slot);
                                if (plugin.getConfigManager().isDebugEnabled()) {
                                    plugin.getLogger().info("[ARCLIGHT DEBUG] No scheduler - Item no slot: " + 
                                        (itemInSlot != null ? itemInSlot.getType() : "null"));
                                }
                                if (itemInSlot != null && itemInSlot.getType() != Material.AIR) {
                                    shop.setItemAtSlot(slot, itemInSlot, 0.0);
                                    shopManager.saveShop(shop);
                                    player.closeInventory();
                                    ItemConfigMenuGUI configMenuGUI = new ItemConfigMenuGUI(plugin, shopManager, shop);
                                    configMenuGUI.openItemConfigMenu(player, itemInSlot, slot);
                                }
                            });
                            return;
                        }
                    } else if (event.getClick() == ClickType.LEFT) {
                        // Após clique esquerdo, permitir
                        if (slot >= 0 && slot < 45) {
                            // A left click also keeps vanilla placement. The item is not recorded
                            // now; it is saved when the GUI closes, through
                            // saveItemsFromGUIToShop.
                            if (plugin.getConfigManager().isDebugEnabled()) {
                                plugin.getLogger().info("[ARCLIGHT DEBUG] Clique esquerdo detectado, permitindo...");
                            }
                            // Não fazer nada - deixar colocar normalmente
                            return;
                        }
                    }
                }

                // --- SELECIONAR SLOT (CURSOR VAZIO, SLOT VAZIO) ---
                if ((event.getCursor() == null || event.getCursor().getType() == Material.AIR) && 
                    (currentItem == null || currentItem.getType() == Material.AIR)) {
                    int slot = event.getSlot();
                    // An empty cursor on an empty slot below 45 marks that slot as the target for
                    // the next item clicked in the player's inventory. The map holds one slot per
                    // player, so a later selection replaces an earlier one.
                    if (slot >= 0 && slot < 45) {
                        // Marcar o slot para receber o próximo item clicado no inventário do jogador
                        event.setCancelled(true);
                        pendingSlotSelection.put(player.getUniqueId(), slot);
                        
                        Map<String, String> replacements = new HashMap<>();
                        replacements.put("%slot%", String.valueOf(slot));
                        player.sendMessage(langManager.getMessage("gui_slot_selected", replacements));
                        
                        if (plugin.getConfigManager().isDebugEnabled()) {
                            plugin.getLogger().info("[ARCLIGHT DEBUG] Slot " + slot + " marcado para seleção");
                        }
                        return;
                    }
                }

                // --- GERENCIAR ITENS EXISTENTES ---
                if (currentItem != null && currentItem.getType() != Material.AIR) {
                    if (adminGUI.isControlItem(currentItem, clickedInventory.getSize())) {
                        // Botões de controle
                        if (event.getClick() == ClickType.LEFT && currentItem.isSimilar(ShopAdminGUI.getCloseAndSaveButton(langManager))) {
                            adminGUI.saveItemsFromGUIToShop(event.getView().getTopInventory());
                            player.closeInventory();
                            Map<String, String> replacements = new HashMap<>();
                            replacements.put("%shop_name%", shop.getName());
                            player.sendMessage(langManager.getMessage("gui_listener_shop_saved", replacements));
                        }
                        event.setCancelled(true);
                    } else {
                        int clickedSlotInGUI = event.getSlot();
                        
                        // RESTRIÇÃO: Bloquear slots de controle (>= 45)
                        if (clickedSlotInGUI >= 45) {
                            // Items in slots 45 and up that are not control items are still locked
                            // against every click.
                            event.setCancelled(true);
                            return;
                        }
                        
                        // Item da própria loja neste slot, sem as linhas de preço e de clique da GUI
                        ItemStack storedItem = shop.getItemStackAtSlot(clickedSlotInGUI);
                        // When the shop has nothing stored for the slot, the displayed item, with
                        // its GUI lore, is used instead.
                        ItemStack shopItem = storedItem != null ? storedItem : currentItem;
                        
                        // Shift + Right-Click -> devolver item ao jogador e remover da loja
                        if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) {
                            // Shift-right-click removes the item from the shop and gives the
                            // player a copy of the stored item. The work runs on the next tick:
                            // the removal is saved, then the GUI slot is cleared and the item is
                            // handed over.
                            if (event.isShiftClick()) {
                                event.setCancelled(true);
                                ItemStack itemToReturn = shopItem.clone();
                                
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    shop.removeItemFromSlot(clickedSlotInGUI);
                                    shopManager.saveShop(shop);
                                    clickedInventory.setItem(clickedSlotInGUI, null);
                                    
                                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemToReturn);
                                    if (!leftover.isEmpty()) {
                                        for (ItemStack item : leftover.values()) {
                                            player.getWorld().dropItemNaturally(player.getLocation(), item);
                                        }
                                        Map<String, String> replacements = new HashMap<>();
                                        replacements.put("%slot%", String.valueOf(clickedSlotInGUI));
                                        player.sendMessage(langManager.getMessage("gui_listener_item_removed", replacements));
                                        // When part of the item had to be dropped, the removal
                                        // notice is followed by the dropped notice, which reuses a
                                        // trade GUI message key.
                                        player.sendMessage(langManager.getMessage("trade_item_removed_dropped")); 
                                    } else {
                                        Map<String, String> replacements = new HashMap<>();
                                        replacements.put("%slot%", String.valueOf(clickedSlotInGUI));
                                        player.sendMessage(langManager.getMessage("gui_listener_item_removed", replacements));
                                    }
                                });
                            } else {
                                // Clique direito normal - abrir menu de configuração
                                event.setCancelled(true);
                                
                                // Fechar a GUI atual
                                player.closeInventory();
                                
                                // Abrir menu de configuração
                                ItemConfigMenuGUI configMenuGUI = new ItemConfigMenuGUI(plugin, shopManager, shop);
                                // A plain right click opens the config menu on a clone of the
                                // stored item, so edits made through the menu do not touch the
                                // stack returned by the shop.
                                configMenuGUI.openItemConfigMenu(player, shopItem.clone(), clickedSlotInGUI);
                            }
                        } 
                        // Middle-Click -> Removendo Item
                        else if (event.getClick() == ClickType.MIDDLE) {
                            // A middle click deletes without giving anything back. The shop slot
                            // and the GUI slot are cleared and saved on the next tick.
                            event.setCancelled(true);
                            
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                shop.removeItemFromSlot(clickedSlotInGUI);
                                clickedInventory.setItem(clickedSlotInGUI, null);
                                shopManager.saveShop(shop);
                                Map<String, String> replacements = new HashMap<>();
                                replacements.put("%slot%", String.valueOf(clickedSlotInGUI));
                                player.sendMessage(langManager.getMessage("gui_listener_item_removed", replacements));
                            });
                        } 
                        // Left-Click: cursor vazio abre a configuração, com item no cursor retira o item
                        else if (event.getClick() == ClickType.LEFT) {
                            // A left click with an empty cursor opens the config menu. With
                            // something on the cursor, the item is taken out of the shop and given
                            // to the player instead.
                            boolean cursorEmpty = event.getCursor() == null || event.getCursor().getType() == Material.AIR;
                            
                            if (cursorEmpty) {
                                // Left click com cursor vazio -> abrir menu de config
                                event.setCancelled(true);
                                player.closeInventory();
                                
                                if (plugin.getConfigManager().isDebugEnabled()) {
                                    plugin.getLogger().info("[ARCLIGHT DEBUG] Clique esquerdo com cursor vazio - abrindo menu de configuração");
                                }
                                
                                // Abrir menu de config
                                ItemConfigMenuGUI configMenuGUI = new ItemConfigMenuGUI(plugin, shopManager, shop);
                                configMenuGUI.openItemConfigMenu(player, shopItem.clone(), clickedSlotInGUI);
                            } else {
                                // Cancelar e entregar ao jogador uma cópia sem a lore da loja
                                event.setCancelled(true);
                                // Here the displayed item, not the stored one, is cloned, which is
                                // why the GUI lines are filtered out of its lore below.
                                ItemStack cleanItem = currentItem.clone();
                                
                                // Remover as linhas de lore da loja
                                ItemMeta meta = cleanItem.getItemMeta();
                                if (meta != null && meta.getLore() != null) {
                                    List<String> lore = meta.getLore();
                                    // Each line is compared after its colour codes are stripped,
                                    // and it is removed if it contains any keyword, in Portuguese
                                    // or English, as a case-sensitive substring. A gray 'Price:
                                    // 10' line is dropped this way, and so would be a custom line
                                    // such as 'Buy more stacks'.
                                    lore.removeIf(line -> {
                                        String stripped = ChatColor.stripColor(line);
                                        return stripped.contains("Preço:") || stripped.contains("Price:") ||
                                               stripped.contains("Custo:") || stripped.contains("Cost:") ||
                                               stripped.contains("Troca:") || stripped.contains("Trade:") ||
                                               stripped.contains("Clique esquerdo:") || stripped.contains("Left click:") ||
                                               stripped.contains("Clique direito:") || stripped.contains("Right click:") ||
                                               stripped.contains("Shift + Clique:") || stripped.contains("Shift + Click:") ||
                                               stripped.contains("Comprar") || stripped.contains("Buy") ||
                                               stripped.contains("Vender") || stripped.contains("Sell") ||
                                               stripped.contains("stack") || stripped.contains("máximo possível") ||
                                               stripped.contains("maximum possible") || stripped.contains("tudo que você tem") ||
                                               stripped.contains("everything you have");
                                    });
                                    if (lore.isEmpty()) {
                                        meta.setLore(null);
                                    } else {
                                        meta.setLore(lore);
                                    }
                                    try {
                                        cleanItem.setItemMeta(meta);
                                    } catch (UnsupportedOperationException e) {
                                        plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + cleanItem.getType());
                                    }
                                }
                                
                                // The player receives the cleaned item first. Then the shop slot
                                // is removed, the GUI slot cleared and the shop saved, all on the
                                // next tick after the cancelled click.
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    // Entregar o item limpo ao jogador (dropar o que não couber)
                                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(cleanItem);
                                    for (ItemStack item : leftover.values()) {
                                        player.getWorld().dropItemNaturally(player.getLocation(), item);
                                    }
                                    
                                    // Remover o item da loja
                                    shop.removeItemFromSlot(clickedSlotInGUI);
                                    clickedInventory.setItem(clickedSlotInGUI, null);
                                    shopManager.saveShop(shop);
                                });
                            }
                        } 
                        // Qualquer outro clique no item (Drop, SWAP, etc)
                        else {
                            // Drops, number-key swaps and any other click type on a shop item are
                            // cancelled, so items cannot leave the GUI that way.
                            event.setCancelled(true);
                        }
                    }
                }
            }
        }
        
        // GUI da loja para usuários
        else {
            // For player-facing shops, ShopGUI may already know the open shop for this player and
            // title. Otherwise the title must start with the shop GUI prefix, and the shop name is
            // its suffix.
            String openShopName = ShopGUI.getOpenShopName(player, inventoryTitle);
            if (openShopName != null || inventoryTitle.startsWith(shopGUIPrefix)) {
                // Sempre cancelar para GUI de loja
                event.setCancelled(true);
                
                // Se o clique foi no próprio inventário do jogador, não fazer nada
                if (clickedInventory == null || !clickedInventory.equals(event.getView().getTopInventory())) {
                    // The whole view is locked, including the player's own inventory. Only
                    // non-empty top slots reach handleShopGUIClick, together with the click type
                    // and the slot.
                    return;
                }
                
                if (currentItem == null || currentItem.getType() == Material.AIR) return;
                
                String shopName = openShopName != null ? openShopName : inventoryTitle.substring(shopGUIPrefix.length());
                Shop shop = shopManager.getShop(shopName);
                // A shop deleted while its GUI is open closes the view with the player-facing
                // error.
                if (shop == null) {
                    player.sendMessage(langManager.getMessage("error_shop_not_found_user"));
                    player.closeInventory();
                    return;
                }
                ShopGUI shopGUI = new ShopGUI(plugin, shopManager, shop);
                
                // Passar tanto o clique quanto o slot para o ShopGUI
                shopGUI.handleShopGUIClick(player, currentItem, event.getClick(), event.getSlot());
            }
        }
    }

    /**
     * Runs on every inventory close and persists or discards state for the GUI being closed. The
     * open-shop record is cleared for every title first. The branches are then tested in order,
     * and at most one of them runs.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        Inventory closedInventory = event.getInventory();
        String inventoryTitle = event.getView().getTitle();

        // The titles are looked up again here rather than shared with the click handler, so each
        // event uses the language messages as they currently are.
        String itemConfigPrefix = langManager.getMessage("gui_item_config_title_prefix");
        String tradeItemSelectionTitle = langManager.getMessage("trade_item_selection_title");
        String itemConfigMenuPrefix = langManager.getMessage("item_config_menu_title");
        String decorativeGUIPrefix = langManager.getMessage("decorative_gui_title_prefix");
        
        // Limpar referência de loja aberta
        ShopGUI.clearOpenShop(player, inventoryTitle);

        // Decorative items are saved from whatever the top inventory holds at close, so edits made
        // by clicks are persisted only at this point.
        if (inventoryTitle.startsWith(decorativeGUIPrefix)) {
            String shopName = inventoryTitle.substring(decorativeGUIPrefix.length());
            Shop shop = shopManager.getShop(shopName);
            if (shop != null) {
                ShopDecorativeGUI decorativeGUI = new ShopDecorativeGUI(plugin, shopManager, shop);
                decorativeGUI.saveDecorativeItemsFromGUI(closedInventory);
                Map<String, String> replacements = new HashMap<>();
                replacements.put("%shop_name%", shop.getName());
                player.sendMessage(langManager.getMessage("gui_listener_decorative_saved", replacements));
            }

            // A selection taken from the player's inventory but never placed is given back, and
            // whatever does not fit is dropped.
            ItemStack pendingDecorativeItem = pendingDecorativeItemSelection.remove(player.getUniqueId());
            if (pendingDecorativeItem != null && pendingDecorativeItem.getType() != Material.AIR) {
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(pendingDecorativeItem);
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
            }
            return;
        }

        // Limpar dados pendentes do menu de configuração de item
        if (inventoryTitle.startsWith(itemConfigMenuPrefix)) {
            // Closing the item config menu only drops its pending record; nothing is saved here.
            ItemConfigMenuGUI.pendingConfigs.remove(player.getUniqueId());
            return;
        }

        // Limpar dados pendentes da seleção de moeda do item
        if (inventoryTitle.startsWith(langManager.getMessage("item_currency_selection_title"))) {
             // Only the pending currency record is dropped. When a currency was chosen, the click
             // handler had already removed it.
             pendingItemCurrency.remove(player.getUniqueId());
             return;
        }

        // Limpar dados pendentes de configuração de múltiplos itens de troca
        String multipleItemsPrefix = langManager.getMessage("multiple_items_gui_title");
        if (inventoryTitle.startsWith(multipleItemsPrefix)) {
            // Without a pending record nothing happens. With one, items still lying in the free
            // slots go back to the player, and the shop is then reloaded by name.
            ShopTradeGUI.PendingTradeInfo closedTrade = ShopTradeGUI.pendingTrades.remove(player.getUniqueId());
            if (closedTrade != null) {
                ShopTradeGUI.returnPlacedItems(player, closedInventory, ShopTradeGUI.MULTIPLE_ITEMS_SLOTS);
                shopManager.reloadShop(closedTrade.getShop().getName()); // Descartar os itens não confirmados das outras páginas
            }
            return;
        }

        // Limpar dados pendentes de configuração de troca simples
        String tradeConfigPrefix = langManager.getMessage("trade_gui_title").replace("%slot%", "");
        if (inventoryTitle.startsWith(tradeConfigPrefix)) {
            // The single-trade GUI only drops its pending record on close. The trade itself is
            // written when the item selection GUI below closes.
            ShopTradeGUI.pendingTrades.remove(player.getUniqueId());
            return;
        }

        // Limpar dados pendentes de configuração de comandos
        if (inventoryTitle.startsWith(langManager.getMessage("commands_gui_title"))) {
            // While CommandsGUI.isAddingCommand holds the player, the record survives the close,
            // so the command being added can still find its shop.
            if (!CommandsGUI.isAddingCommand.containsKey(player.getUniqueId())) {
                CommandsGUI.pendingCommands.remove(player.getUniqueId());
            }
            return;
        }

        // Processar GUI de seleção de item para troca
        if (inventoryTitle.equals(tradeItemSelectionTitle)) {
            // The item selection GUI takes its target shop, slot and item to sell from
            // pendingTrades. When no record exists, the close is ignored.
            ShopTradeGUI.PendingTradeInfo tradeInfo = ShopTradeGUI.pendingTrades.get(player.getUniqueId());
            if (tradeInfo == null) {
                return;
            }

            // Verificar se o item tem múltiplos itens configurados (não deve limpar)
            Shop.ShopItemData existingData = tradeInfo.getShop().getItemDataAtSlot(tradeInfo.getSlot());
            // Existing multiple trade items are kept only when nothing is placed. Placing an item
            // replaces them with a single trade.
            boolean hadMultipleItems = existingData != null && existingData.hasMultipleTradeItems();
            
            if (hadMultipleItems) {
                plugin.getLogger().info("[DEBUG] Item já tem múltiplos itens de troca configurados");
            }

            // Pegar itens da GUI, exceto o slot 4
            ItemStack tradeItem = null;
            int tradeAmount = 0;

            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Processando fechamento da GUI de seleção de item de troca");
                plugin.getLogger().info("[DEBUG] Tamanho do inventário: " + closedInventory.getSize());
            }

            // Every slot except 4 is scanned. All placed stacks must be similar, and their amounts
            // are summed: 32 iron in slot 0 and 16 in slot 3 give an iron template of amount 1 and
            // a tradeAmount of 48.
            for (int i = 0; i < closedInventory.getSize(); i++) {
                if (i == 4) continue; // Pular o slot 4
                
                ItemStack item = closedInventory.getItem(i);
                // PAPER is ignored in every slot, not only at 4, so paper is never taken as the
                // trade item.
                if (item != null && item.getType() != Material.AIR && item.getType() != Material.PAPER) {
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[DEBUG] Item encontrado no slot " + i + ": " + item.getType() + " x" + item.getAmount());
                    }
                    
                    if (tradeItem == null) {
                        tradeItem = item.clone();
                        // Normalizar a quantidade para 1 para evitar problemas
                        tradeItem.setAmount(1);
                        // The template keeps amount 1 and the real count lives in tradeAmount, so
                        // a payment split across several slots adds up to one total.
                        tradeAmount = item.getAmount();
                    } else if (tradeItem.isSimilar(item)) {
                        tradeAmount += item.getAmount();
                    } else {
                        // Itens diferentes, não permitir
                        player.sendMessage(langManager.getMessage("trade_config_different_items"));
                        // A second, different item aborts the whole close. The player is told, the
                        // items in slots 0 to 8 except 4 are returned, and the pending trade is
                        // dropped without changing the shop.
                        ShopTradeGUI.returnPlacedItems(player, closedInventory, new int[] {0, 1, 2, 3, 5, 6, 7, 8});
                        ShopTradeGUI.pendingTrades.remove(player.getUniqueId());
                        return;
                    }
                }
            }

            if (tradeItem != null && tradeAmount > 0) {
                if (hadMultipleItems) {
                    plugin.getLogger().info("[DEBUG] ATENÇÃO: Sobrescrevendo múltiplos itens com trade simples!");
                }
                
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Salvando trade simples - Item: " + tradeItem.getType() + ", Quantidade TOTAL: " + tradeAmount);
                    plugin.getLogger().info("[DEBUG] Slot: " + tradeInfo.getSlot() + ", Item a vender: " + tradeInfo.getItemToSell().getType());
                }
                
                // Definir o trade!
                tradeInfo.getShop().setItemAtSlotWithTrade(tradeInfo.getSlot(), tradeInfo.getItemToSell(), tradeItem, tradeAmount);
                // The trade is stored as the item to sell, a one-unit template and the total
                // amount. The shop is saved before the pending record is dropped and the three
                // summary messages are sent.
                shopManager.saveShop(tradeInfo.getShop());
                
                ShopTradeGUI.pendingTrades.remove(player.getUniqueId());
                player.sendMessage(langManager.getMessage("trade_config_success"));
                
                Map<String, String> replacements = new HashMap<>();
                replacements.put("%item_name%", tradeInfo.getItemToSell().getType().name());
                player.sendMessage(langManager.getMessage("trade_config_item_info", replacements));
                
                replacements.clear();
                replacements.put("%amount%", String.valueOf(tradeAmount));
                replacements.put("%trade_item%", tradeItem.getType().name());
                player.sendMessage(langManager.getMessage("trade_config_cost_info", replacements));
                
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Trade configurado com sucesso! Quantidade final: " + tradeAmount);
                }
            } else {
                // Se tinha múltiplos itens e não colocou nada, manter os múltiplos
                if (hadMultipleItems) {
                    plugin.getLogger().info("[DEBUG] Nenhum item colocado - MANTENDO múltiplos itens existentes");
                    // Apenas informar que mantém os múltiplos itens
                    player.sendMessage(ChatColor.YELLOW + "Operação cancelada - múltiplos itens mantidos");
                } else {
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[DEBUG] Nenhum item válido encontrado na GUI - cancelando");
                    }
                    player.sendMessage(langManager.getMessage("trade_config_cancelled"));
                }
                // Whether the change was cancelled or the multiple items were kept, the items in
                // slots 0 to 8 except 4 go back to the player and the pending trade is cleared.
                ShopTradeGUI.returnPlacedItems(player, closedInventory, new int[] {0, 1, 2, 3, 5, 6, 7, 8});
                ShopTradeGUI.pendingTrades.remove(player.getUniqueId());
            }
            
            return;
        }

        // GUI de configuração da loja
        if (inventoryTitle.startsWith(itemConfigPrefix)) {
            // Limpar seleção de slot pendente
            pendingSlotSelection.remove(player.getUniqueId());
            
            // Se um preço foi solicitado, não salva os itens ainda.
            if (pendingPrice.containsKey(player.getUniqueId())) {
                // When a price record exists for this player, closing the config GUI leaves the
                // shop as it is, and the GUI contents are not written.
                return;
            }

            // This uses the same title-suffix lookup as the click handler. A shop that no longer
            // exists is skipped silently.
            String shopName = inventoryTitle.substring(itemConfigPrefix.length());
            Shop shop = shopManager.getShop(shopName);
            if (shop == null) return; // Loja não encontrada, não faz nada

            ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, shop);
            // Otherwise, whatever the config GUI holds at close, including items placed with plain
            // left clicks, is written to the shop by saveItemsFromGUIToShop.
            adminGUI.saveItemsFromGUIToShop(closedInventory);
        }
    }

    /**
     * Handles drags, which are separate events from clicks. Only the decorative, single-trade and
     * shop config GUIs are affected. A raw slot number below the top inventory's size means the
     * slot belongs to the GUI, and larger numbers are slots of the player's inventory.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        String inventoryTitle = event.getView().getTitle();
        String itemConfigPrefix = langManager.getMessage("gui_item_config_title_prefix");
        String tradeConfigPrefix = langManager.getMessage("trade_gui_title").replace("%slot%", "");
        String decorativeGUIPrefix = langManager.getMessage("decorative_gui_title_prefix");

        if (inventoryTitle.startsWith(decorativeGUIPrefix)) {
            Inventory topInventory = event.getView().getTopInventory();
            // In the decorative GUI, any drag that touches a top slot is cancelled, so decorative
            // slots change only through the click rules. Drags kept inside the player's inventory
            // are not cancelled here.
            for (int slot : event.getRawSlots()) {
                if (slot < topInventory.getSize()) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // Tratamento especial para GUI de configuração de troca
        if (inventoryTitle.startsWith(tradeConfigPrefix)) {
            Inventory topInventory = event.getView().getTopInventory();
            boolean dragToTopInventory = false;
            boolean dragToSlot15 = false;
            
            // For the single-trade GUI, a drag into the top is allowed only when it covers exactly
            // one raw slot and that slot is 15. Drags entirely within the player's inventory are
            // left alone.
            for (int slot : event.getRawSlots()) {
                if (slot < topInventory.getSize()) {
                    dragToTopInventory = true;
                    if (slot == 15) {
                        dragToSlot15 = true;
                    }
                }
            }
            
            // Permitir drag apenas no slot 15 (BARRIER)
            if (dragToTopInventory) {
                // Se for apenas o slot 15, permitir
                if (dragToSlot15 && event.getRawSlots().size() == 1) {
                    // Deixar o drag acontecer
                    return;
                }
                // Caso contrário, cancelar
                event.setCancelled(true);
            }
            return;
        }

        if (!inventoryTitle.startsWith(itemConfigPrefix)) {
            return;
        }

        // The shop is resolved from the title, and the rules below run only while that shop still
        // exists.
        String shopName = inventoryTitle.substring(itemConfigPrefix.length());
        Shop shop = shopManager.getShop(shopName);
        if (shop == null) {
            return;
        }
        Inventory topInventory = event.getView().getTopInventory();

        // Prevenir arraste de itens dentro da GUI de configuração
        // Mas permitir arraste no próprio inventário do jogador
        boolean dragToShopGUI = false;
        // Any drag that touches a top slot of the config GUI is cancelled, so items enter it only
        // through clicks.
        for (int slot : event.getRawSlots()) {
            if (slot < topInventory.getSize()) {
                dragToShopGUI = true;
                break;
            }
        }
        
        if (dragToShopGUI) {
            event.setCancelled(true);
            return;
        }
        
        // Verificar se estamos arrastando de dentro da GUI para o inventário do jogador
        // Usamos rawSlots onde slots de topo são < topInventory.getSize()
        boolean dragFromShopGUI = false;
        int draggedSlot = -1;
        for (int slot : event.getRawSlots()) {
            // Apenas consideramos arraste da GUI da loja se for slot < 45 (skip control items) 
            if (slot < topInventory.getSize() && slot < 45) {
                ItemStack item = topInventory.getItem(slot);
                if (item != null && item.getType() != Material.AIR) {
                    dragFromShopGUI = true;
                    draggedSlot = slot;
                    break;
                }
            }
        }
        
        // Se estamos arrastando de dentro da GUI para o inventário do jogador
        if (dragFromShopGUI) {
            boolean dragToPlayerInventory = false;
            for (int slot : event.getRawSlots()) {
                // Se qualquer slot for rawslot >= topInventory.size, arrastando para player inv
                if (slot >= topInventory.getSize()) {
                    dragToPlayerInventory = true;
                    break;
                }
            }
            
            // Se for arrastar da GUI da loja pro inventário: limpar lore e DELETAR da GUI.
            if (dragToPlayerInventory) {
                event.setCancelled(true);
                // Obter o item original e clonar
                ItemStack draggedItem = topInventory.getItem(draggedSlot);
                if (draggedItem != null && draggedItem.getType() != Material.AIR) {
                    ItemStack cleanItem = draggedItem.clone();
                    
                    // Limpar lore das instruções
                    ItemMeta meta = cleanItem.getItemMeta();
                    if (meta != null && meta.getLore() != null) {
                        List<String> lore = meta.getLore();
                        lore.removeIf(line -> {
                            String stripped = ChatColor.stripColor(line);
                            return stripped.contains("Preço:") || stripped.contains("Custo:") ||
                                   stripped.contains("Troca:") || stripped.contains("Clique esquerdo:") ||
                                   stripped.contains("Clique direito:") || stripped.contains("Shift + Clique:") ||
                                   stripped.contains("Comprar") || stripped.contains("Vender") ||
                                   stripped.contains("stack") || stripped.contains("máximo possível") ||
                                   stripped.contains("tudo que você tem");
                        });
                        if (lore.isEmpty()) {
                            meta.setLore(null);
                        } else {
                            meta.setLore(lore);
                        }
                        try {
                            cleanItem.setItemMeta(meta);
                        } catch (UnsupportedOperationException e) {
                            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + cleanItem.getType());
                        }
                    }
                    
                    // Colocar item LIMPO no inventário
                    player.getInventory().addItem(cleanItem);
                }
                
                // Deletar item da GUI da loja
                shop.removeItemFromSlot(draggedSlot);
                topInventory.setItem(draggedSlot, null);
                shopManager.saveShop(shop);
                
                Map<String, String> replacements = new HashMap<>();
                replacements.put("%slot%", String.valueOf(draggedSlot));
                player.sendMessage(langManager.getMessage("gui_listener_item_removed", replacements));
                
                return;
            }
        }
        
        // Cancelar qualquer outro arraste na GUI de configuração
        if (inventoryTitle.startsWith(itemConfigPrefix)) {
            // Drags that stay within the player's own inventory also reach this point and are
            // cancelled while the config GUI is open.
            event.setCancelled(true);
        }
    }
}
