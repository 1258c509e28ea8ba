/*
 * Shows one player shop as a six-row chest inventory and turns clicks on it into money purchases,
 * money sales or item-for-item trades. Goods are delivered to the clicking player and payment
 * moves between that player and the shop owner. openShopGUI fills the inventory and records the
 * player's open view in a static map; event code reads that map back with getOpenShopName and
 * clears it with clearOpenShop. handleShopGUIClick is the entry point for clicks and hands each
 * one to the buy, sell, trade or dual-currency handlers. Those handlers share balance helpers that
 * pick Vault or PlayerPoints from the shop's currency type, item counting and removal built on
 * itemsMatch, and the currentSlot field set by the last click; the Vault and PlayerPoints hooks
 * are looked up once in the constructor and stay null when those plugins are missing.
 */
package com.norvivel.dklojaplayer2.gui;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
import com.norvivel.dklojaplayer2.shop.Shop;
import com.norvivel.dklojaplayer2.shop.ShopManager;
import com.norvivel.dklojaplayer2.utils.LangManager;
import com.norvivel.dklojaplayer2.utils.TextColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;

public class ShopGUI {
    
    /**
     * Holds one record per player UUID and is shared by every ShopGUI instance. Opening another
     * shop replaces the player's entry, and entries are dropped only through clearOpenShop with a
     * matching title. A lookup succeeds only when both the key and the title line up.
     */
    private static final Map<UUID, OpenShopView> OPEN_SHOP_VIEWS = new HashMap<>();

    private final DKLojaplayer2 plugin;
    private final ShopManager shopManager;
    /**
     * The one shop this instance serves. Its currency type decides which balance system the
     * single-price helpers use, and its slot map is both what gets displayed and what clicks are
     * resolved against.
     */
    private final Shop shop;

    // Vault fields
    private Economy economy;

    // PlayerPoints fields  
    private PlayerPointsAPI playerPointsAPI;

    private final LangManager langManager;

    // Para rastrear o slot clicado atualmente
    private int currentSlot = -1;

    /**
     * Pairs the shop name with the exact title string passed to createInventory. A stored view
     * therefore only answers for an inventory whose title is identical, and a leftover record
     * cannot be taken for some other open inventory.
     */
    private static class OpenShopView {
        private final String shopName;
        private final String title;

        private OpenShopView(String shopName, String title) {
            this.shopName = shopName;
            this.title = title;
        }
    }

    // Debug logging helper
    private void debugLog(String message) {
        // The config flag is read on every call, so switching debug on or off takes effect on the
        // next message without rebuilding this GUI.
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("[DEBUG] " + message);
        }
    }

    private boolean isShopOwner(Player player) {
        // A shop with no owner id never counts the clicker as owner, so the self-trade guards in
        // the handlers do not fire for it.
        return shop.getOwnerId() != null && shop.getOwnerId().equals(player.getUniqueId());
    }

    private OfflinePlayer getShopOwnerOffline() {
        // Used where money is credited to an owner who may not be connected, since Vault deposits
        // accept an OfflinePlayer.
        return plugin.getServer().getOfflinePlayer(shop.getOwnerId());
    }

    private Player getShopOwnerOnline() {
        // Returns null when the owner is not connected. Item payments need a live inventory, so
        // callers test the result for null and isOnline before moving items.
        return plugin.getServer().getPlayer(shop.getOwnerId());
    }

    /**
     * Returns a copy of the stack with shop-style lore lines removed; the shop applies it to goods
     * and payment items it gives out. Matching is a plain substring test on color-stripped text,
     * so any lore line containing one of these words, such as "Buy" or "stack", is dropped even if
     * it belonged to the configured item. The hint "Clique esquerdo: Trocar" is caught by "Clique
     * esquerdo:". This word list is shorter than the one the lore builders use: it has no "pack",
     * "points" or "pontos".
     */
    private ItemStack cleanItemLore(ItemStack item) {
        // The shop's stored stack is left untouched; all edits go to the clone.
        ItemStack cleanItem = item.clone();
        ItemMeta meta = cleanItem.getItemMeta();
        if (meta != null && meta.getLore() != null) {
            List<String> lore = meta.getLore();
            lore.removeIf(line -> {
                String strippedLine = ChatColor.stripColor(line);
                return strippedLine.contains("Preço:") ||
                    strippedLine.contains("Price:") ||
                    strippedLine.contains("Custo:") ||
                    strippedLine.contains("Cost:") ||
                    strippedLine.contains("Troca:") ||
                    strippedLine.contains("Trade:") ||
                    strippedLine.contains("Clique esquerdo:") ||
                    strippedLine.contains("Left click:") ||
                    strippedLine.contains("Clique direito:") ||
                    strippedLine.contains("Right click:") ||
                    strippedLine.contains("Shift + Clique:") ||
                    strippedLine.contains("Shift + Click:") ||
                    strippedLine.contains("Comprar") ||
                    strippedLine.contains("Buy") ||
                    strippedLine.contains("Vender") ||
                    strippedLine.contains("Sell") ||
                    strippedLine.contains("stack") ||
                    strippedLine.contains("máximo possível") ||
                    strippedLine.contains("maximum possible") ||
                    strippedLine.contains("tudo que você tem") ||
                    strippedLine.contains("everything you have");
            });
            // An empty list is replaced by null, so the result reports no lore at all rather than
            // an empty lore list.
            if (lore.isEmpty()) {
                meta.setLore(null);
            } else {
                meta.setLore(lore);
            }
            // Mohist compatibility: Handle ItemMeta setting errors
            try {
                // If the server refuses the meta, a warning is logged and the clone is returned
                // with its lore unchanged, so the transaction carries on.
                cleanItem.setItemMeta(meta);
            } catch (UnsupportedOperationException e) {
                plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + cleanItem.getType());
            }
        }
        return cleanItem;
    }

    /**
     * Hooks are resolved here, once per instance. A payment plugin that becomes available later is
     * not picked up by an instance already built.
     */
    public ShopGUI(DKLojaplayer2 plugin, ShopManager shopManager, Shop shop) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.shop = shop;
        this.langManager = plugin.getLangManager();
        setupEconomy();
    }

    /**
     * Returns the shop name only when the player has a recorded view and its title equals
     * inventoryTitle exactly; otherwise it returns null. Example: after opening a shop titled
     * "Farm", a lookup with "Farm" returns its name, while a lookup with any other title, or for a
     * player who never opened a shop, returns null.
     */
    public static String getOpenShopName(Player player, String inventoryTitle) {
        OpenShopView view = OPEN_SHOP_VIEWS.get(player.getUniqueId());
        if (view != null && view.title.equals(inventoryTitle)) {
            return view.shopName;
        }
        return null;
    }

    /**
     * Removes the player's record only when the given title matches the recorded one, so closing
     * some unrelated inventory leaves an open shop view in place.
     */
    public static void clearOpenShop(Player player, String inventoryTitle) {
        OpenShopView view = OPEN_SHOP_VIEWS.get(player.getUniqueId());
        if (view != null && view.title.equals(inventoryTitle)) {
            OPEN_SHOP_VIEWS.remove(player.getUniqueId());
        }
    }

    /**
     * A non-blank configured title has %shop_name%, %shop% and %name% all replaced by the shop
     * name and is then passed to TextColorUtil.colorize. A null or whitespace-only title falls
     * back to the language prefix followed by the name. Example: "&6%shop%" for shop "Farm"
     * becomes "&6Farm" before colorizing. The same string is stored in OPEN_SHOP_VIEWS, so title
     * lookups compare against it.
     */
    private String getInventoryTitle() {
        String configuredTitle = shop.getGuiTitle();
        if (configuredTitle != null && !configuredTitle.trim().isEmpty()) {
            String title = configuredTitle
                .replace("%shop_name%", shop.getName())
                .replace("%shop%", shop.getName())
                .replace("%name%", shop.getName());
            return TextColorUtil.colorize(title);
        }

        return langManager.colorize(langManager.getMessage("gui_shop_title_prefix") + shop.getName());
    }

    /**
     * Vault is used only when the plugin is present and an Economy provider is registered with the
     * services manager; otherwise economy stays null and a warning is logged. PlayerPoints is
     * taken from its singleton when that plugin is present, and nothing is logged when it is
     * absent. Either field may be null afterwards, and the money helpers test for that before use.
     */
    private void setupEconomy() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
            if (rsp != null) {
                economy = rsp.getProvider();
            } else {
                plugin.getLogger().warning("Vault está instalado mas nenhum provedor de economia foi encontrado!");
                plugin.getLogger().warning("Certifique-se de que um plugin de economia como EssentialsX está instalado e funcionando.");
            }
        } else {
            plugin.getLogger().warning("Vault não está instalado!");
        }

        // Setup PlayerPoints
        if (plugin.getServer().getPluginManager().getPlugin("PlayerPoints") != null) {
            playerPointsAPI = PlayerPoints.getInstance().getAPI();
        }
    }

    public void openShopGUI(Player player) {
        String title = getInventoryTitle();
        // Six rows of nine give 54 slots, which is why both placement loops skip keys of 54 or
        // more. With a null holder, the title recorded after opening is what ties this inventory
        // back to the shop.
        Inventory gui = Bukkit.createInventory(null, 54, title);

        // Colocar itens decorativos primeiro
        for (Map.Entry<Integer, ItemStack> entry : shop.getDecorativeItemsBySlot().entrySet()) {
            int slot = entry.getKey();
            ItemStack decorativeItem = entry.getValue();
            if (slot < 54) {
                // Decorations go in first, so a shop item configured on the same slot overwrites
                // them. Each one is cloned so the inventory does not share the stored stack.
                gui.setItem(slot, decorativeItem.clone());
            }
        }

        // Colocar itens da loja com seus preços/trocas
        for (Map.Entry<Integer, Shop.ShopItemData> entry : shop.getItemsBySlot().entrySet()) {
            int slot = entry.getKey();
            Shop.ShopItemData itemData = entry.getValue();
            // Same slot bound as the decorative loop; listings keyed at 54 or above are never
            // shown, although a click lookup could still find them.
            if (slot < 54) {
                // Lore is added to this clone only, so the stored item used for delivery and
                // matching does not pick up the price and click lines.
                ItemStack displayItem = itemData.getItemStack().clone();
                
                // Adicionar informação de preço se não for item_trade
                if (!itemData.isItemTrade()) {
                    // Listings carrying both prices get the two-price lore whatever the shop's
                    // currency type. Otherwise the single price is shown, labelled by the shop's
                    // currency.
                    if (itemData.hasBothPrices()) {
                        addPriceToLore(displayItem, itemData.getPriceVault(), itemData.getPricePoints());
                    } else {
                        addPriceToLore(displayItem, itemData.getPrice());
                    }
                } else {
                    // Adicionar informação de troca
                    if (itemData.hasMultipleTradeItems()) {
                        // Múltiplos itens de troca
                        addMultipleTradeItemsLoreToItem(displayItem, itemData.getTradeItems());
                    } else {
                        // Item de troca único (compatibilidade)
                        addTradeLoreToItem(displayItem, itemData.getTradeItem(), itemData.getTradeAmount());
                    }
                }
                
                gui.setItem(slot, displayItem);
            }
        }

        // The inventory is opened with the same title string given to createInventory.
        player.openInventory(gui);
        // The recorded title is that same string, so getOpenShopName can match it exactly.
        OPEN_SHOP_VIEWS.put(player.getUniqueId(), new OpenShopView(shop.getName(), title));
    }

    /**
     * Entry point for a click in the shop inventory. slot must be an index into this inventory,
     * since it is looked up in the shop's slot map. Slots without item data, such as decorations
     * and empty cells, do nothing. clickedItem is not read; the stored item data drives every
     * step.
     */
    public void handleShopGUIClick(Player player, ItemStack clickedItem, ClickType clickType, int slot) {
        // Stored before the lookup so that later helpers reading currentSlot see this click even
        // when they are not passed the slot. getPlayerBalance for ITEM shops and the sell-trade
        // handler both depend on it, and it keeps the last clicked slot until the next click.
        this.currentSlot = slot;
        Shop.ShopItemData itemData = shop.getItemDataAtSlot(slot);

        if (itemData == null) {
            return;
        }

        // Se houver comando de clique, executa ele em vez de comprar/vender
        if (itemData.getClickCommand() != null && !itemData.getClickCommand().isEmpty()) {
            // A configured click command replaces buying and selling entirely. The inventory is
            // closed, and the command is run as the player, so that player's permissions apply.
            String command = itemData.getClickCommand();
            player.closeInventory();
            // Agendando a execução do comando para o próximo tick
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Runs one tick later through the scheduler, after the click event has finished,
                // instead of inside it.
                player.performCommand(command);
            });
            return;
        }

        // Processar compra ou venda normalmente
        if (shop.getShopType() == Shop.ShopType.BUY) {
            // Any shop type other than BUY is treated as a selling shop in the else branch.
            handleBuyTransaction(player, itemData, clickType, slot);
        } else {
            handleSellTransaction(player, itemData, clickType, slot);
        }
    }

    /**
     * Buys in whole packs, where a pack is the configured stack's amount. Left click takes one
     * pack, right click takes 64 divided by the pack size, and shift takes 64 packs, later capped
     * by what the player can pay; other click types keep one pack. Item-trade listings go to
     * handleItemTradeTransaction and dual-priced listings in BOTH shops go to
     * handleBuyTransactionBoth. All other listings are charged the single price in the shop's
     * currency, and the money is taken before anything is given.
     */
    private void handleBuyTransaction(Player player, Shop.ShopItemData itemData, ClickType clickType, int slot) {
        ItemStack itemToBuy = itemData.getItemStack().clone();
        // The amount on the configured stack is the pack size; a listing stored as 16 items is
        // sold 16 at a time.
        int packSize = itemToBuy.getAmount();
        int packsToBuy = 1;

        // Calcular quantos packs comprar baseado no clique
        if (clickType == ClickType.RIGHT) {
            // Integer division: a pack of 16 gives 4 packs (64 items) and a pack of 10 gives 6
            // packs (60 items). A pack above 64 gives 0, which the next line raises to 1.
            packsToBuy = 64 / packSize; // Comprar stack
            if (packsToBuy < 1)
                packsToBuy = 1;
        } else if (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) {
            // This is an upper bound only; the trade and money branches below lower it to what the
            // player can actually afford.
            packsToBuy = 64;
        }

        // Verificar se é item_trade
        if (itemData.isItemTrade()) {
            // Para shift-click, calcular quantos packs o jogador pode trocar
            if (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) {
                // Sentinel meaning no payment requirement has been seen yet. If neither kind of
                // payment item is configured it survives, and the shift click is refused below.
                int maxPacksCanBuy = Integer.MAX_VALUE;

                // Verificar o item de pagamento único (se houver)
                ItemStack paymentCurrency = itemData.getTradeItem();
                int paymentAmountPerPack = itemData.getTradeAmount();
                
                if (paymentCurrency != null && paymentAmountPerPack > 0) {
                    int playerHas = getTotalItemsInInventory(player, paymentCurrency);
                    // Packs affordable from the single currency, by integer division: holding 50
                    // at 8 per pack gives 6.
                    int packsFromThisItem = playerHas / paymentAmountPerPack;
                    
                    debugLog("Shift-click TRADE - Moeda única: " + paymentCurrency.getType() + 
                            ", Jogador tem: " + playerHas + ", Por pack: " + paymentAmountPerPack + 
                            ", Packs possíveis: " + packsFromThisItem);
                    
                    maxPacksCanBuy = packsFromThisItem;
                }

                // Verificar múltiplos itens de pagamento (se houver)
                Map<ItemStack, Integer> multiplePaymentItems = itemData
                        .getTradeItems();
                if (multiplePaymentItems != null && !multiplePaymentItems.isEmpty()) {
                    debugLog("Shift-click TRADE - Verificando múltiplos itens de pagamento");
                    
                    // Verificar cada tipo de item de pagamento
                    for (Map.Entry<ItemStack, Integer> entry : multiplePaymentItems
                            .entrySet()) {
                        ItemStack paymentItem = entry.getKey();
                        int amountPerPack = entry.getValue();
                        int playerHas = getTotalItemsInInventory(player, paymentItem);
                        // The tightest payment item sets the limit. Example: 30 of one item at 10
                        // per pack allows 3 packs, and 5 of another at 2 per pack allows 2, so at
                        // most 2 packs can be traded. The single currency, if any, is already
                        // folded into maxPacksCanBuy.
                        int packsForThisItem = playerHas / amountPerPack;
                        
                        debugLog("  - " + paymentItem.getType() + ": tem " + playerHas + 
                                ", precisa " + amountPerPack + " por pack, pode comprar " + packsForThisItem + " packs");
                        
                        // O limite é definido pelo item com MENOR quantidade de packs possíveis
                        if (packsForThisItem < maxPacksCanBuy) {
                            maxPacksCanBuy = packsForThisItem;
                        }
                    }
                }

                // Refuses when the player cannot cover even one pack, or when no payment item was
                // found to bound the count.
                if (maxPacksCanBuy < 1 || maxPacksCanBuy == Integer.MAX_VALUE) {
                    player.sendMessage(
                            ChatColor.RED + "Você não tem itens suficientes para esta troca!");
                    return;
                }

                // Example: with 6 affordable packs the starting 64 drops to 6; with 100 affordable
                // it stays at 64.
                if (maxPacksCanBuy < packsToBuy) {
                    packsToBuy = maxPacksCanBuy;
                }
                
                debugLog("Shift-click ajustado - packsToBuy final: " + packsToBuy);
            }

            // packsToBuy já considera o tipo de clique (left=1, right=stack, shift=max)
            int totalItems = packSize * packsToBuy;

            debugLog("Item tem troca configurada - redirecionando para handleItemTradeTransaction");
            debugLog("  - packSize: " + packSize + ", packsToBuy: " + packsToBuy + ", totalItems: " + totalItems);
            // Items delivered are packs times pack size, so 6 packs of 4 give 24. The trade
            // handler checks and takes the payment itself, so nothing has been removed yet at this
            // point.
            handleItemTradeTransaction(player, itemData, totalItems, packsToBuy);
            return;
        }

        // Debug: verificar configuração da loja
        debugLog("DEBUG - shop.getCurrencyType(): " + shop.getCurrencyType());
        debugLog("DEBUG - itemData.hasBothPrices(): " + itemData.hasBothPrices());
        debugLog("DEBUG - itemData.getPriceVault(): " + itemData.getPriceVault());
        debugLog("DEBUG - itemData.getPricePoints(): " + itemData.getPricePoints());
        debugLog("DEBUG - itemData.getPrice(): " + itemData.getPrice());

        // Verificar se é uma loja BOTH com item com ambos os preços
        if (shop.getCurrencyType() == Shop.CurrencyType.BOTH && itemData.hasBothPrices()) {
            // Only BOTH shops whose listing has both prices take the dual-currency route.
            // Everything else continues with the single price, charged in the shop's currency.
            debugLog("Loja BOTH detectada - processando compra com múltiplas moedas");
            handleBuyTransactionBoth(player, itemData, clickType, slot, packSize, packsToBuy);
            return;
        }

        double packPrice = itemData.getPrice();
        // Rounded to cents so the withdrawn amount matches what is shown: 0.333 per pack times 3
        // packs is 0.999, which becomes 1.0.
        double totalPrice = Math.round(packPrice * packsToBuy * 100.0) / 100.0;

        debugLog("Calculando compra - Item: " + itemToBuy.getType() +
                ", Tamanho do pack: " + packSize + ", Packs a comprar: " + packsToBuy +
                ", Preço por pack: " + packPrice + ", Preço total: " + totalPrice);

        // Validar fundos para shift-click
        if (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) {
            // A shift click buys as many packs as the balance covers, floored. A balance of 50 at
            // 7.5 per pack gives 6 packs for 45.0, and the starting 64 is kept when the balance
            // covers more.
            double balance = getPlayerBalance(player);
            int maxAffordable = (int) (balance / packPrice);
            if (maxAffordable < packsToBuy) {
                packsToBuy = maxAffordable;
                totalPrice = Math.round(packPrice * packsToBuy * 100.0) / 100.0;
            }
            // A balance below one pack leaves packsToBuy at 0, so the player is told the price of
            // a single pack instead of buying nothing.
            if (packsToBuy < 1) {
                sendInsufficientFundsMessage(player, packPrice);
                return;
            }
        }

        // Validar fundos
        if (!hasEnoughFunds(player, totalPrice)) {
            // Reached for every click type: left and right clicks have not yet been compared with
            // the balance, and shift totals are checked again here.
            sendInsufficientFundsMessage(player, totalPrice);
            return;
        }

        // Processar transação
        if (processTransaction(player, totalPrice)) {
            // Dar os itens ao jogador
            int totalItems = packSize * packsToBuy;
            // Reached only after processTransaction has taken the money; a failed withdrawal skips
            // delivery and sends the error message at the end. Goods come from the stored stack
            // with shop-style lore stripped, sized to the full purchase, and whatever does not fit
            // in the inventory is dropped at the player's position.
            ItemStack finalItem = cleanItemLore(itemToBuy);
            finalItem.setAmount(totalItems);

            // Adicionar ao inventário ou dropar se estiver cheio
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(finalItem);
            if (!leftover.isEmpty()) {
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
                player.sendMessage(langManager.getMessage("shop_purchase_inventory_full"));
            }

            // Transferir pagamento para o dono se configurado
            if (plugin.getConfigManager().shouldPayShopOwner()) {
                // Runs after the buyer has been charged and served. The owner is credited through
                // OfflinePlayer, so an offline owner can still receive money, and is notified only
                // when online. A buyer purchasing from their own shop is skipped, because the
                // deposit would otherwise hand the price straight back.
                if (isShopOwner(player)) {
                    debugLog("Comprador e dono da loja; pagamento ao dono ignorado para nao reembolsar a compra.");
                } else {
                OfflinePlayer owner = getShopOwnerOffline();
                if (processPayment(owner, totalPrice)) {
                    Player onlineOwner = owner.getPlayer();
                    if (onlineOwner != null && onlineOwner.isOnline()
                            && plugin.getConfigManager().shouldNotifyOwnerOnSale()) {
                        Map<String, String> replacements = new HashMap<>();
                        replacements.put("%amount%", String.valueOf(totalPrice));
                        replacements.put("%player%", player.getName());
                        onlineOwner.sendMessage(langManager.getMessage("owner_sale_notification_vault", replacements));
                    }
                    debugLog("Pagamento entregue ao dono da loja: " + owner.getName() + " - $" + totalPrice);
                } else {
                    plugin.getLogger().warning("Falha ao entregar pagamento ao dono da loja: " + owner.getName());
                    player.sendMessage(langManager.getMessage("owner_offline_warning_vault"));
                }
                }
            }

            // Remover item da loja se configurado
            if (plugin.getConfigManager().shouldRemoveItemAfterPurchase()) {
                // The whole listing is removed from its slot and the shop saved, whatever number
                // of packs was bought.
                shop.removeItemFromSlot(slot);
                shopManager.saveShop(shop);
                player.sendMessage(langManager.getMessage("shop_stock_removed"));
                
                // Notificar o dono se configurado
                if (plugin.getConfigManager().shouldNotifyOwnerOnStockRemoval()) {
                    Player owner = plugin.getServer().getPlayer(shop.getOwnerId());
                    if (owner != null && owner.isOnline()) {
                        Map<String, String> ownerReplacements = new HashMap<>();
                        ownerReplacements.put("%item_name%", itemToBuy.getType().name());
                        ownerReplacements.put("%shop_name%", shop.getName());
                        owner.sendMessage(langManager.getMessage("shop_stock_owner_notification", ownerReplacements));
                    }
                }
                
                debugLog("Item removido da loja após compra: " + itemToBuy.getType().name() + " (slot " + slot + ")");
            }

            // Mensagem de sucesso
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%amount%", String.valueOf(totalItems));
            replacements.put("%item_name%", itemToBuy.getType().name());
            replacements.put("%total_price%", String.valueOf(totalPrice));
            player.sendMessage(langManager.getMessage("shop_purchase_success", replacements));

            // Executar comandos de compra
            debugLog("ANTES de executePurchaseCommands - hasPurchaseCommands: " + itemData.hasPurchaseCommands() + 
                    ", comandos: " + itemData.getPurchaseCommands().size());
            // Commands run after delivery and payment, with %amount% as the item count and %price%
            // as the total charged.
            executePurchaseCommands(player, itemData, totalItems, totalPrice);

            // Atualizar o inventário do jogador para sincronizar os slots
            player.updateInventory();
        } else {
            player.sendMessage(langManager.getMessage("shop_purchase_error"));
        }
    }

    /**
     * Carries out a purchase paid in items, in a fixed order. The owner's presence is checked
     * first. The single currency is then verified and removed, and all multiple payment items are
     * verified before any is removed. Only then is the product delivered and the payment forwarded
     * to the owner. packsCount scales every payment amount, and totalItemsToReceive is the product
     * count already computed by the caller.
     */
    private void handleItemTradeTransaction(Player player, Shop.ShopItemData itemData, int totalItemsToReceive,
            int packsCount) {
        debugLog("=== INICIANDO handleItemTradeTransaction ===");
        debugLog("Jogador: " + player.getName() + ", Packs: " + packsCount);
        
        // The stored stack is read without cloning here; it is cloned further down before its
        // amount is changed.
        ItemStack productToReceive = itemData.getItemStack();
        ItemStack singlePaymentCurrency = itemData.getTradeItem();
        int singlePaymentAmountPerPack = itemData.getTradeAmount();
        Map<ItemStack, Integer> multiplePaymentItems = itemData.getTradeItems();

        debugLog("Produto a receber: " + (productToReceive != null ? productToReceive.getType() : "NULL"));
        debugLog("Moeda única de pagamento: " + (singlePaymentCurrency != null ? singlePaymentCurrency.getType() : "NULL"));
        debugLog("Quantidade moeda única por pack: " + singlePaymentAmountPerPack);
        debugLog("Múltiplos itens de pagamento (Map size): " + (multiplePaymentItems != null ? multiplePaymentItems.size() : 0));

        // LOG CRÍTICO SEMPRE VISÍVEL
        plugin.getLogger().info("[TRADE] Iniciando troca - Jogador: " + player.getName());
        plugin.getLogger().info("[TRADE] Produto a receber: " + (productToReceive != null ? productToReceive.getType() : "NULL"));
        plugin.getLogger().info("[TRADE] Moeda única: " + (singlePaymentCurrency != null ? singlePaymentCurrency.getType() : "NULL"));
        plugin.getLogger().info("[TRADE] Múltiplos itens de pagamento: " + (multiplePaymentItems != null ? multiplePaymentItems.size() : 0));
        if (multiplePaymentItems != null && !multiplePaymentItems.isEmpty()) {
            plugin.getLogger().info("[TRADE] Itens de pagamento detectados:");
            for (Map.Entry<ItemStack, Integer> entry : multiplePaymentItems.entrySet()) {
                plugin.getLogger().info("[TRADE]   - " + entry.getKey().getType() + " x" + entry.getValue());
            }
        }

        Player ownerForItemPayment = null;
        // When the owner is to be paid, the items must land in a live inventory, so an offline
        // owner cancels the trade here, before anything has been taken from the buyer. A buyer
        // trading with their own shop skips this check.
        if (plugin.getConfigManager().shouldPayShopOwner() && !isShopOwner(player)) {
            ownerForItemPayment = getShopOwnerOnline();
            if (ownerForItemPayment == null || !ownerForItemPayment.isOnline()) {
                plugin.getLogger().warning(
                        "Dono da loja está offline. Troca por itens cancelada para evitar perda do pagamento.");
                player.sendMessage(langManager.getMessage("owner_offline_warning_trade"));
                return;
            }
        }

        // VALIDAÇÃO COMPLETA ANTES DE QUALQUER TRANSAÇÃO!
        // Verificar se o jogador tem o item de pagamento ÚNICO
        if (singlePaymentCurrency != null && singlePaymentAmountPerPack > 0) {
            // The total single payment is the per-pack amount times packs; 8 per pack over 6 packs
            // is 48.
            int totalPaymentAmount = singlePaymentAmountPerPack * packsCount;
            int playerHasPayment = getTotalItemsInInventory(player, singlePaymentCurrency);

            debugLog("Verificando pagamento único - Jogador tem: " + playerHasPayment + ", Necessário: " + totalPaymentAmount);

            if (playerHasPayment < totalPaymentAmount) {
                player.sendMessage(ChatColor.RED + "Você não tem itens suficientes para esta troca!");
                player.sendMessage(ChatColor.GRAY + "Necessário: " + ChatColor.WHITE
                        + totalPaymentAmount + "x " + singlePaymentCurrency.getType().name());
                player.sendMessage(ChatColor.GRAY + "Você tem: " + ChatColor.WHITE
                        + playerHasPayment + "x " + singlePaymentCurrency.getType().name());
                debugLog("BLOQUEANDO COMPRA - Pagamento insuficiente!");
                return;
            }

            // AGORA SIM, remover o pagamento ÚNICO do jogador
            debugLog("Removendo pagamento único do jogador: " + totalPaymentAmount + "x "
                    + singlePaymentCurrency.getType());
            // removeItemsFromInventory counts again before removing, so it fails without touching
            // the inventory if the holdings changed since the check above.
            if (!removeItemsFromInventory(player, singlePaymentCurrency, totalPaymentAmount)) {
                // Isso não deveria acontecer (os itens existem!)
                player.sendMessage(langManager.getMessage("shop_trade_insufficient_items"));
                debugLog("ERRO ao remover pagamento do jogador!");
                return;
            }

            debugLog("Pagamento único removido com sucesso!");
        }

        // Verificar se o jogador tem os MÚLTIPLOS itens de pagamento
        if (multiplePaymentItems != null && !multiplePaymentItems.isEmpty()) {
            plugin.getLogger().info("[TRADE] ENTRANDO no bloco de múltiplos itens de pagamento");
            debugLog("Verificando múltiplos itens de pagamento (total de tipos: " + multiplePaymentItems.size() + ")");

            // Primeiro, VERIFICAR se o jogador tem TODOS os itens necessários
            for (Map.Entry<ItemStack, Integer> entry : multiplePaymentItems.entrySet()) {
                ItemStack paymentItem = entry.getKey();
                int amountPerPack = entry.getValue();
                int totalAmountNeeded = amountPerPack * packsCount;

                int playerHasAmount = getTotalItemsInInventory(player, paymentItem);
                plugin.getLogger().info("[TRADE] Verificando: " + paymentItem.getType() + " - Tem: " + playerHasAmount + ", Precisa: " + totalAmountNeeded);
                debugLog("Verificando item de pagamento: " + paymentItem.getType() + " - Jogador tem: "
                        + playerHasAmount + ", Necessário: " + totalAmountNeeded);

                if (playerHasAmount < totalAmountNeeded) {
                    plugin.getLogger().warning("[TRADE] BLOQUEADO - Não tem itens suficientes!");
                    player.sendMessage(ChatColor.RED + "Você não tem itens suficientes para esta troca!");
                    player.sendMessage(ChatColor.GRAY + "Necessário: " + ChatColor.WHITE
                            + totalAmountNeeded + "x " + paymentItem.getType().name());
                    player.sendMessage(ChatColor.GRAY + "Você tem: " + ChatColor.WHITE
                            + playerHasAmount + "x " + paymentItem.getType().name());
                    debugLog("BLOQUEANDO COMPRA - Item de pagamento insuficiente!");
                    // DEVOLVER o pagamento único já removido (ROLLBACK)
                    if (singlePaymentCurrency != null && singlePaymentAmountPerPack > 0) {
                        // Puts back exactly the single-currency amount taken above, as a fresh
                        // stack built from the configured currency.
                        ItemStack returnPayment = singlePaymentCurrency.clone();
                        returnPayment.setAmount(singlePaymentAmountPerPack * packsCount);
                        player.getInventory().addItem(returnPayment);
                    }
                    return;
                }
            }

            // Se chegou aqui, o jogador tem TODOS os itens, agora sim remover
            for (Map.Entry<ItemStack, Integer> entry : multiplePaymentItems
                    .entrySet()) {
                ItemStack paymentItem = entry.getKey();
                int amountPerPack = entry.getValue();
                int totalAmountToRemove = amountPerPack * packsCount;

                plugin.getLogger().info("[TRADE] Removendo: " + paymentItem.getType() + " x" + totalAmountToRemove);
                debugLog("Removendo item de pagamento: " + paymentItem.getType() + " x" + totalAmountToRemove);

                if (!removeItemsFromInventory(player, paymentItem, totalAmountToRemove)) {
                    plugin.getLogger().severe("[TRADE] ERRO ao remover item!");
                    player.sendMessage(langManager.getMessage("shop_trade_insufficient_items"));
                    debugLog("ERRO ao remover item de pagamento do jogador!");
                    return;
                }
                plugin.getLogger().info("[TRADE] Item removido com sucesso!");
            }
            plugin.getLogger().info("[TRADE] Todos os itens de pagamento foram removidos!");
            debugLog("Todos os itens de pagamento foram removidos com sucesso!");
        } else {
            plugin.getLogger().warning("[TRADE] AVISO - multiplePaymentItems está vazio ou null!");
            plugin.getLogger().warning("[TRADE] multiplePaymentItems == null? " + (multiplePaymentItems == null));
            if (multiplePaymentItems != null) {
                plugin.getLogger().warning("[TRADE] multiplePaymentItems.isEmpty()? " + multiplePaymentItems.isEmpty());
            }
        }

        // DAR o produto ao jogador (APENAS SE TIVER itemStack configurado)
        if (productToReceive != null && totalItemsToReceive > 0) {
            // The product is built from the stored stack, stripped of shop-style lore and sized to
            // the total. Overflow is dropped at the buyer's feet.
            debugLog("Dando produto ao jogador: " + productToReceive.getType() + " x" + totalItemsToReceive);
            ItemStack productToGive = cleanItemLore(productToReceive.clone());
            productToGive.setAmount(totalItemsToReceive);

            // Adicionar ao inventário ou dropar se estiver cheio
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(productToGive);
            if (!leftover.isEmpty()) {
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
                player.sendMessage(langManager.getMessage("shop_purchase_inventory_full"));
            }
            debugLog("Produto entregue ao jogador!");
        } else {
            debugLog("AVISO: Nenhum produto configurado (itemStack é null)");
        }

        // Transferir pagamento para o dono, se configurado
        if (plugin.getConfigManager().shouldPayShopOwner()) {
            // The owner receives the same items the buyer paid, in the same totals, and anything
            // that does not fit is dropped at the owner's location. Self-trades skip this so the
            // buyer does not get the payment back.
            if (isShopOwner(player)) {
                debugLog("Comprador e dono da loja; pagamento em itens ao dono ignorado para nao devolver o custo.");
            } else {
            // Fetched again rather than reusing the earlier lookup; this branch only delivers when
            // the owner is online at this moment.
            Player owner = plugin.getServer().getPlayer(shop.getOwnerId());
            if (owner != null && owner.isOnline()) {
                debugLog("Dando pagamento ao dono da loja: " + owner.getName());

                // Dar o item de pagamento ÚNICO ao dono (se houver)
                if (singlePaymentCurrency != null && singlePaymentAmountPerPack > 0) {
                    int totalPaymentAmount = singlePaymentAmountPerPack * packsCount;
                    ItemStack paymentForOwner = singlePaymentCurrency.clone();
                    paymentForOwner.setAmount(totalPaymentAmount);

                    HashMap<Integer, ItemStack> ownerLeftover = owner.getInventory().addItem(paymentForOwner);
                    if (!ownerLeftover.isEmpty()) {
                        for (ItemStack item : ownerLeftover.values()) {
                            owner.getWorld().dropItemNaturally(owner.getLocation(), item);
                        }
                    }
                }

                // Dar os MÚLTIPLOS itens de pagamento ao dono
                if (multiplePaymentItems != null && !multiplePaymentItems.isEmpty()) {
                    for (Map.Entry<ItemStack, Integer> entry : multiplePaymentItems
                            .entrySet()) {
                        ItemStack paymentItem = entry.getKey();
                        int amountPerPack = entry.getValue();
                        int totalAmount = amountPerPack * packsCount;

                        ItemStack paymentForOwner = paymentItem.clone();
                        paymentForOwner.setAmount(totalAmount);

                        HashMap<Integer, ItemStack> ownerLeftover = owner.getInventory().addItem(paymentForOwner);
                        if (!ownerLeftover.isEmpty()) {
                            for (ItemStack item : ownerLeftover.values()) {
                                owner.getWorld().dropItemNaturally(owner.getLocation(), item);
                            }
                        }
                    }
                }

                // Notificar o dono se configurado
                if (plugin.getConfigManager().shouldNotifyOwnerOnSale()) {
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("%player%", player.getName());
                    // VERIFICAR SE productToReceive é null (pode não ter sido configurado)
                    replacements.put("%item%", productToReceive != null ? productToReceive.getType().name() : "UNKNOWN");
                    replacements.put("%amount%", String.valueOf(totalItemsToReceive));
                    owner.sendMessage(langManager.getMessage("owner_sale_notification_trade", replacements));
                }

                debugLog("Pagamento entregue ao dono com sucesso!");
            } else {
                plugin.getLogger().warning("Dono da loja está offline. Pagamento não foi entregue.");
                player.sendMessage(langManager.getMessage("owner_offline_warning_trade"));
            }
            }
        }

        // Remover item da loja se configurado
        if (plugin.getConfigManager().shouldRemoveItemAfterPurchase()) {
            // Encontrar o slot do itemData
            int itemSlot = -1;
            // This method is not given the slot, so the listing is found by reference equality
            // with itemData. If the shop's map no longer holds this exact object, nothing is
            // removed.
            for (Map.Entry<Integer, Shop.ShopItemData> entry : shop.getItemsBySlot().entrySet()) {
                if (entry.getValue() == itemData) {
                    itemSlot = entry.getKey();
                    break;
                }
            }
            
            if (itemSlot != -1) {
                shop.removeItemFromSlot(itemSlot);
                shopManager.saveShop(shop);
                player.sendMessage(langManager.getMessage("shop_stock_removed"));
                
                if (plugin.getConfigManager().shouldNotifyOwnerOnStockRemoval()) {
                    Player owner = plugin.getServer().getPlayer(shop.getOwnerId());
                    if (owner != null && owner.isOnline()) {
                        Map<String, String> ownerReplacements = new HashMap<>();
                        // The owner notice names the listing with a fixed label instead of the
                        // item type.
                        ownerReplacements.put("%item_name%", "MULTI_ITEM_TRADE");
                        ownerReplacements.put("%shop_name%", shop.getName());
                        owner.sendMessage(langManager.getMessage("shop_stock_owner_notification", ownerReplacements));
                    }
                }
                
                debugLog("Item removido da loja após troca (slot " + itemSlot + ")");
            }
        }

        // Mensagem de sucesso DETALHADA
        player.sendMessage(ChatColor.GREEN + "Troca realizada com sucesso!");

        // Mostrar o que foi PAGO
        player.sendMessage(ChatColor.GRAY + "Você pagou:");
        // The totals shown recompute the per-pack amount times packs, which matches what was
        // removed.
        if (singlePaymentCurrency != null && singlePaymentAmountPerPack > 0) {
            int totalPaymentAmount = singlePaymentAmountPerPack * packsCount;
            player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + totalPaymentAmount
                    + "x " + singlePaymentCurrency.getType().name());
        }
        if (multiplePaymentItems != null && !multiplePaymentItems.isEmpty()) {
            for (Map.Entry<ItemStack, Integer> entry : multiplePaymentItems
                    .entrySet()) {
                int totalAmount = entry.getValue() * packsCount;
                player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + totalAmount
                        + "x " + entry.getKey().getType().name());
            }
        }

        // Mostrar o que foi RECEBIDO (APENAS SE TIVER producto configurado)
        player.sendMessage(ChatColor.GRAY + "Você recebeu:");
        if (productToReceive != null && totalItemsToReceive > 0) {
            player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + totalItemsToReceive
                    + "x " + productToReceive.getType().name());
        }

        // Executar comandos de compra se houver
        debugLog("Verificando comandos de compra - hasPurchaseCommands: " + itemData.hasPurchaseCommands());
        if (itemData.hasPurchaseCommands()) {
            double totalTradeValue = 0.0;
            // For trade purchases %price% is the single-currency item count, for example 48 for 8
            // per pack over 6 packs. It stays 0.0 when only multiple payment items are configured.
            if (singlePaymentCurrency != null && singlePaymentAmountPerPack > 0) {
                // Para %price%, usar a quantidade total do item de pagamento único
                totalTradeValue = singlePaymentAmountPerPack * packsCount;
            }
            executePurchaseCommands(player, itemData, totalItemsToReceive, totalTradeValue);
        }

        // Atualizar o inventário do jogador para sincronizar os slots
        player.updateInventory();
        debugLog("Inventário do jogador atualizado forçadamente");
        debugLog("=== FIM handleItemTradeTransaction ===");
    }

    /**
     * Buys a listing priced in both Vault money and PlayerPoints, paying with one of the two; a
     * negative price marks that currency as unusable. The currency is chosen from what the player
     * can afford, preferring Vault. The shift-click count is then capped by that currency's
     * balance, and the player is charged. Goods, owner payment, listing removal and purchase
     * commands follow as in the single-price path.
     */
    private void handleBuyTransactionBoth(Player player, Shop.ShopItemData itemData, ClickType clickType, int slot,
            int packSize, int packsToBuy) {
        ItemStack itemToBuy = itemData.getItemStack().clone();
        double priceVaultPerPack = itemData.getPriceVault();
        double pricePointsPerPack = itemData.getPricePoints();

        debugLog("Processando compra BOTH - Item: " + itemToBuy.getType() +
                ", Pack size: " + packSize + ", Packs a comprar: " + packsToBuy +
                ", Preço Vault por pack: $" + priceVaultPerPack +
                ", Preço Points por pack: " + pricePointsPerPack + " pontos");

        // Determinar quais moedas são válidas (-1 = não utilizável)
        boolean onlyVault = priceVaultPerPack >= 0 && pricePointsPerPack < 0;
        // Exactly one valid price sets one of these flags; both valid, or both negative, leaves
        // both false.
        boolean onlyPoints = pricePointsPerPack >= 0 && priceVaultPerPack < 0;

        // Verificar qual moeda o jogador pode pagar
        // Se só tem Vault válido, usa Vault. Se só tem Points válido, usa Points.
        // Se ambos são válidos, tenta Vault primeiro (loja BOTH padrão)
        // No shift-click basta pagar um pack: o ajuste abaixo compra o máximo possível
        int packsToCheck = (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) ? 1 : packsToBuy;
        boolean hasVault = !onlyPoints && economy != null && priceVaultPerPack >= 0
                && economy.has(player, priceVaultPerPack * packsToCheck);
        // Points are whole numbers, so the amount needed is rounded up: 2.5 points per pack over 3
        // packs needs 8.
        boolean hasPoints = !onlyVault && playerPointsAPI != null && pricePointsPerPack >= 0
                && playerPointsAPI.look(player.getUniqueId()) >= (int) Math.ceil(pricePointsPerPack * packsToCheck);

        debugLog("Apenas Vault: " + onlyVault + ", Apenas Points: " + onlyPoints);
        debugLog("Jogador tem Vault suficiente: " + hasVault + ", Jogador tem Points suficientes: " + hasPoints);

        double totalPrice;
        String currencyUsed;
        boolean useVault;

        // Determinar qual moeda usar
        // Se o jogador tem só uma moeda suficiente, usa essa
        // Se tem as duas, prefere Vault (padrão)
        // Se não tem nenhuma, mostra mensagem de erro
        useVault = onlyVault || (hasVault && !onlyPoints);

        // Vault is chosen when it is the only valid price, or when the player can pay in Vault and
        // Points is not the only valid price. Example: with both prices valid, a short Vault
        // balance but enough points gives useVault false, and the points branch runs.
        if (useVault && hasVault) {
            // Vault totals are rounded to cents. The points total in the next branch is left
            // fractional and rounded up when taken.
            totalPrice = Math.round(priceVaultPerPack * packsToBuy * 100.0) / 100.0;
            currencyUsed = "VAULT";
            debugLog("Usando Vault - Preço total: $" + totalPrice);
        } else if (hasPoints) {
            totalPrice = pricePointsPerPack * packsToBuy;
            currencyUsed = "POINTS";
            debugLog("Usando PlayerPoints - Preço total: " + totalPrice + " pontos");
        } else {
            // Jogador não tem nenhuma das moedas
            debugLog("Jogador não tem nenhuma das moedas suficientes");
            Map<String, String> replacements = new HashMap<>();
            // The refusal shows prices for packsToCheck packs, so a shift click reports the cost
            // of a single pack.
            replacements.put("%vault_price%", String.format("%.2f", priceVaultPerPack * packsToCheck));
            replacements.put("%points_price%", String.format("%.0f", pricePointsPerPack * packsToCheck));
            if (economy != null) {
                replacements.put("%vault_balance%", String.format("%.2f", economy.getBalance(player)));
            } else {
                replacements.put("%vault_balance%", "N/A");
            }
            if (playerPointsAPI != null) {
                replacements.put("%points_balance%", String.valueOf(playerPointsAPI.look(player.getUniqueId())));
            } else {
                replacements.put("%points_balance%", "N/A");
            }
            player.sendMessage(langManager.getMessage("shop_both_insufficient_funds", replacements));
            return;
        }

        // Validar fundos para shift-click
        if (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) {
            // By here the chosen currency's hook is known to be present, because hasVault or
            // hasPoints required it. Vault example: a balance of 20 at 3 per pack floors to 6
            // packs for 18.0.
            if (useVault) {
                double balance = economy.getBalance(player);
                int maxAffordable = (int) (balance / priceVaultPerPack);
                if (maxAffordable < packsToBuy) {
                    packsToBuy = maxAffordable;
                    totalPrice = Math.round(priceVaultPerPack * packsToBuy * 100.0) / 100.0;
                }
            } else {
                // The points balance is divided by the per-pack price and floored: 25 points at 4
                // per pack gives 6 packs for 24.
                int balance = playerPointsAPI.look(player.getUniqueId());
                int maxAffordable = (int) (balance / pricePointsPerPack);
                if (maxAffordable < packsToBuy) {
                    packsToBuy = maxAffordable;
                    totalPrice = pricePointsPerPack * packsToBuy;
                }
            }
            if (packsToBuy < 1) {
                player.sendMessage(langManager.getMessage("shop_purchase_insufficient_funds"));
                return;
            }
        }

        // Processar transação
        boolean transactionSuccess = false;
        // The charge uses the currency picked above; if its hook is missing, transactionSuccess
        // stays false and the error message is sent.
        if (useVault) {
            if (economy != null) {
                EconomyResponse response = economy.withdrawPlayer(player, totalPrice);
                transactionSuccess = response.transactionSuccess();
                debugLog("Transação Vault: " + transactionSuccess);
            }
        } else {
            if (playerPointsAPI != null) {
                // Rounded up with a minimum of one point, the same rule as the check made earlier:
                // a total of 7.5 takes 8 points.
                int pointsToTake = Math.max(1, (int) Math.ceil(totalPrice));
                transactionSuccess = playerPointsAPI.take(player.getUniqueId(), pointsToTake);
                debugLog("Transação PlayerPoints: " + transactionSuccess);
            }
        }

        // Nothing is delivered unless the chosen currency was actually taken.
        if (transactionSuccess) {
            // Dar os itens ao jogador
            int totalItems = packSize * packsToBuy;
            // The delivered count uses the possibly reduced packsToBuy, so a capped shift click
            // gives exactly what was paid for.
            ItemStack finalItem = cleanItemLore(itemToBuy);
            finalItem.setAmount(totalItems);

            // Adicionar ao inventário ou dropar se estiver cheio
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(finalItem);
            if (!leftover.isEmpty()) {
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
                player.sendMessage(langManager.getMessage("shop_purchase_inventory_full"));
            }

            // Transferir pagamento para o dono se configurado
            if (plugin.getConfigManager().shouldPayShopOwner()) {
                if (isShopOwner(player)) {
                    debugLog("Comprador e dono da loja; pagamento ao dono ignorado para nao reembolsar a compra BOTH.");
                } else {
                OfflinePlayer owner = getShopOwnerOffline();
                boolean paymentSuccess = false;

                // The owner is paid in the currency the buyer used, with points rounded up the
                // same way they were taken, so the owner gets the amount that left the buyer.
                if (useVault && economy != null) {
                    EconomyResponse response = economy.depositPlayer(owner, totalPrice);
                    paymentSuccess = response.transactionSuccess();
                } else if (!useVault && playerPointsAPI != null) {
                    int pointsToGive = Math.max(1, (int) Math.ceil(totalPrice));
                    paymentSuccess = playerPointsAPI.give(owner.getUniqueId(), pointsToGive);
                }

                Player onlineOwner = owner.getPlayer();
                if (paymentSuccess && onlineOwner != null && onlineOwner.isOnline() &&
                        plugin.getConfigManager().shouldNotifyOwnerOnSale()) {
                    Map<String, String> replacements = new HashMap<>();
                    replacements.put("%amount%", String.valueOf(totalPrice));
                    replacements.put("%player%", player.getName());
                    onlineOwner.sendMessage(langManager.getMessage("owner_sale_notification_vault", replacements));
                }

                debugLog(
                        "Pagamento entregue ao dono: " + owner.getName() + " - " + totalPrice + " (" + currencyUsed + ")");
                }
            }

            // Remover item da loja se configurado
            if (plugin.getConfigManager().shouldRemoveItemAfterPurchase()) {
                shop.removeItemFromSlot(slot);
                shopManager.saveShop(shop);
                player.sendMessage(langManager.getMessage("shop_stock_removed"));
                
                // Notificar o dono se configurado
                if (plugin.getConfigManager().shouldNotifyOwnerOnStockRemoval()) {
                    Player owner = plugin.getServer().getPlayer(shop.getOwnerId());
                    if (owner != null && owner.isOnline()) {
                        Map<String, String> ownerReplacements = new HashMap<>();
                        ownerReplacements.put("%item_name%", itemToBuy.getType().name());
                        ownerReplacements.put("%shop_name%", shop.getName());
                        owner.sendMessage(langManager.getMessage("shop_stock_owner_notification", ownerReplacements));
                    }
                }
                
                debugLog("Item removido da loja após compra BOTH: " + itemToBuy.getType().name() + " (slot " + slot + ")");
            }

            // Mensagem de sucesso
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%amount%", String.valueOf(totalItems));
            replacements.put("%item_name%", itemToBuy.getType().name());
            replacements.put("%total_price%", String.valueOf(totalPrice));

            // The success message key and the %currency% label follow the currency actually used.
            if (useVault) {
                replacements.put("%currency%", "Vault");
                player.sendMessage(langManager.getMessage("shop_both_purchase_success_vault", replacements));
            } else {
                replacements.put("%currency%", "PlayerPoints");
                player.sendMessage(langManager.getMessage("shop_both_purchase_success_points", replacements));
            }

            // Executar comandos de compra
            debugLog("ANTES de executePurchaseCommands (BOTH) - hasPurchaseCommands: " + itemData.hasPurchaseCommands() + 
                    ", comandos: " + itemData.getPurchaseCommands().size());
            executePurchaseCommands(player, itemData, totalItems, totalPrice);

            // Atualizar o inventário do jogador para sincronizar os slots
            player.updateInventory();
        } else {
            player.sendMessage(langManager.getMessage("shop_purchase_error"));
        }
    }

    /**
     * Sells listed items in exchange for payment items taken from the owner; pack counts follow
     * the click type and are capped by what the seller holds. When owner payment is on, the owner
     * must be online and hold every payment item before anything moves. The seller's items are
     * then removed and the payment items given to the seller. The owner block then checks again:
     * if the owner has left or is short, it takes the payment items back and returns the sold
     * goods; otherwise it charges the owner and gives the owner the goods.
     */
    private void handleSellItemTradeTransaction(Player player, Shop.ShopItemData itemData, ClickType clickType) {
        debugLog("=== INICIANDO handleSellItemTradeTransaction (VENDA) ===");
        debugLog("Jogador: " + player.getName());

        // A clone, because its amount is later changed for the returned and owner copies; the
        // original amount is the pack size.
        ItemStack itemToSell = itemData.getItemStack().clone();
        int packSize = itemToSell.getAmount();

        ItemStack paymentCurrency = itemData.getTradeItem();
        int paymentAmountPerPack = itemData.getTradeAmount();
        Map<ItemStack, Integer> multiplePayments = itemData.getTradeItems();
        boolean hasMultiplePayments = multiplePayments != null && !multiplePayments.isEmpty();

        debugLog("Item a vender: " + itemToSell.getType() + ", Pack size: " + packSize);
        debugLog("Pagamento único: " + (paymentCurrency != null ? paymentCurrency.getType() : "NULL") + " x"
                + paymentAmountPerPack);
        debugLog("Múltiplos pagamentos: " + hasMultiplePayments + " (size: "
                + (hasMultiplePayments ? multiplePayments.size() : 0) + ")");

        // Calcular quantos packs vender baseado no clique
        int packsToSell = 1;
        if (clickType == ClickType.RIGHT) {
            // Right click sells 64 divided by the pack size, at least 1; a pack of 16 gives 4.
            packsToSell = 64 / packSize;
            if (packsToSell < 1)
                packsToSell = 1;
        } else if (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) {
            // Shift click sells every matching item held, in whole packs: 70 items in packs of 16
            // give 4.
            int totalItems = getTotalItemsInInventory(player, itemToSell);
            packsToSell = totalItems / packSize;
        }

        // Verificar se o jogador tem os itens necessários
        int playerHas = getTotalItemsInInventory(player, itemToSell);
        debugLog("Jogador tem: " + playerHas + " itens");

        // Holding fewer items than one pack ends the sale before anything is checked with the
        // owner.
        if (playerHas < packSize) {
            debugLog("Jogador não tem itens suficientes para 1 pack");
            player.sendMessage(langManager.getMessage("shop_sell_insufficient_items"));
            return;
        }

        // Calcular packs reais que podem ser vendidos
        int actualPacksToSell = Math.min(packsToSell, playerHas / packSize);

        // Left and right clicks are capped by holdings: a right click asking for 4 packs of 16
        // while holding 40 sells 2.
        if (actualPacksToSell < 1) {
            player.sendMessage(langManager.getMessage("shop_sell_insufficient_items"));
            return;
        }

        // Goods leave the seller in whole packs only, so in the example above 32 are sold and 8
        // stay.
        int totalItemsToSell = packSize * actualPacksToSell;
        debugLog("Packs a vender: " + actualPacksToSell + ", Total de itens: " + totalItemsToSell);

        // VALIDAÇÃO COMPLETA ANTES DE REMOVER OS ITENS DO JOGADOR!
        if (plugin.getConfigManager().shouldPayShopOwner()) {
            // All owner-side checks happen before the seller loses anything. Selling to one's own
            // shop is blocked, the owner must be online, and the owner must hold every payment
            // item in the full amount.
            if (isShopOwner(player)) {
                player.sendMessage(langManager.getMessage("shop_sell_own_shop_blocked"));
                return;
            }

            Player owner = getShopOwnerOnline();
            if (owner == null || !owner.isOnline()) {
                plugin.getLogger().warning("Dono offline - venda por troca cancelada antes de remover itens");
                player.sendMessage(langManager.getMessage("owner_offline_warning_sell"));
                return;
            }

            List<String> missingItems = new ArrayList<>();
            // With multiple payments configured the single currency is not consulted, here or in
            // any later step of this method.
            if (hasMultiplePayments) {
                for (Map.Entry<ItemStack, Integer> entry : multiplePayments.entrySet()) {
                    int totalNeeded = entry.getValue() * actualPacksToSell;
                    if (getTotalItemsInInventory(owner, entry.getKey()) < totalNeeded) {
                        missingItems.add(entry.getKey().getType().name() + " x" + totalNeeded);
                    }
                }
            } else if (paymentCurrency != null) {
                int totalNeeded = paymentAmountPerPack * actualPacksToSell;
                if (getTotalItemsInInventory(owner, paymentCurrency) < totalNeeded) {
                    missingItems.add(paymentCurrency.getType().name() + " x" + totalNeeded);
                }
            }

            // Missing items are listed only in the server log; the seller gets a generic message.
            if (!missingItems.isEmpty()) {
                plugin.getLogger().warning("Dono não tem itens de pagamento suficientes: " + String.join(", ", missingItems));
                player.sendMessage(langManager.getMessage("owner_insufficient_trade_items"));
                return;
            }
        }

        // REMOVER os itens que o jogador quer vender
        debugLog("Removendo " + totalItemsToSell + "x " + itemToSell.getType() + " do vendedor");
        // The seller's goods leave first, and a failure here stops the sale with nothing else
        // changed.
        if (!removeItemsFromInventory(player, itemToSell, totalItemsToSell)) {
            plugin.getLogger().warning("Falha ao remover itens do vendedor");
            player.sendMessage(langManager.getMessage("shop_sell_insufficient_items"));
            return;
        }

        debugLog("Itens removidos do vendedor com sucesso");

        // DAR os itens de pagamento ao vendedor
        if (hasMultiplePayments) {
            // Payment items are created fresh from the configured stacks, stripped of shop-style
            // lore and sized per pack times packs. Overflow is dropped at the seller's feet.
            debugLog("Dando múltiplos pagamentos ao vendedor");
            for (Map.Entry<ItemStack, Integer> entry : multiplePayments.entrySet()) {
                ItemStack paymentItem = entry.getKey();
                int amountPerPack = entry.getValue();
                int totalAmount = amountPerPack * actualPacksToSell;

                ItemStack paymentToGive = cleanItemLore(paymentItem.clone());
                paymentToGive.setAmount(totalAmount);

                debugLog("Dando pagamento: " + paymentItem.getType() + " x" + totalAmount);
                HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(paymentToGive);
                if (!leftover.isEmpty()) {
                    for (ItemStack item : leftover.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), item);
                    }
                    player.sendMessage(langManager.getMessage("shop_purchase_inventory_full"));
                }
            }
        } else if (paymentCurrency != null && paymentAmountPerPack > 0) {
            int totalPayment = paymentAmountPerPack * actualPacksToSell;
            debugLog("Dando pagamento único ao vendedor: " + paymentCurrency.getType() + " x" + totalPayment);
            ItemStack paymentToGive = cleanItemLore(paymentCurrency.clone());
            paymentToGive.setAmount(totalPayment);

            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(paymentToGive);
            if (!leftover.isEmpty()) {
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
                player.sendMessage(langManager.getMessage("shop_purchase_inventory_full"));
            }
        }

        // Dar o item ao DONO da loja (se configurado) com SEGURANÇA
        if (plugin.getConfigManager().shouldPayShopOwner()) {
            // This block repeats the owner checks after the seller has been paid. When the owner
            // is gone, the payment items just given are removed from the seller again and the sold
            // goods are returned before the method exits.
            Player owner = plugin.getServer().getPlayer(shop.getOwnerId());

            // ROLLBACK: Se o dono estiver offline, DEVOLVER OS ITENS ao vendedor!
            if (owner == null || !owner.isOnline()) {
                plugin.getLogger().warning("Dono offline - ROLLBACK da venda");

                // Devolver os itens de pagamento ao vendedor
                if (hasMultiplePayments) {
                    for (Map.Entry<ItemStack, Integer> entry : multiplePayments.entrySet()) {
                        int totalAmount = entry.getValue() * actualPacksToSell;
                        removeItemsFromInventory(player, entry.getKey(), totalAmount);
                    }
                } else if (paymentCurrency != null) {
                    removeItemsFromInventory(player, paymentCurrency, paymentAmountPerPack * actualPacksToSell);
                }

                // DEVOLVER os itens ao vendedor (ROLLBACK)
                ItemStack returnItem = itemToSell.clone();
                returnItem.setAmount(totalItemsToSell);
                player.getInventory().addItem(returnItem);

                player.sendMessage(langManager.getMessage("owner_offline_warning_sell"));
                return;
            }

            debugLog("Processando troca com o dono: " + owner.getName());

            // Verificar se o dono tem os itens de pagamento
            boolean ownerHasEnough = true;
            List<String> missingItems = new ArrayList<>();

            if (hasMultiplePayments) {
                for (Map.Entry<ItemStack, Integer> entry : multiplePayments.entrySet()) {
                    ItemStack paymentItem = entry.getKey();
                    int totalNeeded = entry.getValue() * actualPacksToSell;
                    int ownerHas = getTotalItemsInInventory(owner, paymentItem);
                    if (ownerHas < totalNeeded) {
                        ownerHasEnough = false;
                        missingItems.add(paymentItem.getType().name() + " x" + totalNeeded);
                    }
                }
            } else if (paymentCurrency != null) {
                int totalNeeded = paymentAmountPerPack * actualPacksToSell;
                int ownerHas = getTotalItemsInInventory(owner, paymentCurrency);
                if (ownerHas < totalNeeded) {
                    ownerHasEnough = false;
                    missingItems.add(paymentCurrency.getType().name() + " x" + totalNeeded);
                }
            }

            // ROLLBACK: Se o dono NÃO tem itens suficientes, DEVOLVER TUDO!
            if (!ownerHasEnough) {
                // The same unwind as the offline case: the payment already given is taken back and
                // the goods are returned.
                plugin.getLogger().warning("Dono não tem itens de pagamento suficientes: " + String.join(", ", missingItems));

                // Devolver os itens de pagamento ao vendedor
                if (hasMultiplePayments) {
                    for (Map.Entry<ItemStack, Integer> entry : multiplePayments.entrySet()) {
                        int totalAmount = entry.getValue() * actualPacksToSell;
                        removeItemsFromInventory(player, entry.getKey(), totalAmount);
                    }
                } else if (paymentCurrency != null) {
                    removeItemsFromInventory(player, paymentCurrency, paymentAmountPerPack * actualPacksToSell);
                }

                // DEVOLVER os itens ao vendedor (ROLLBACK)
                ItemStack returnItem = itemToSell.clone();
                returnItem.setAmount(totalItemsToSell);
                player.getInventory().addItem(returnItem);

                player.sendMessage(langManager.getMessage("owner_insufficient_trade_items"));
                return;
            }

            // Se chegou aqui, o dono TEM os itens - agora sim cobrar dele
            if (hasMultiplePayments) {
                // The owner is charged the same totals the seller received.
                for (Map.Entry<ItemStack, Integer> entry : multiplePayments.entrySet()) {
                    int totalAmount = entry.getValue() * actualPacksToSell;
                    // This removal counts again first, so on failure the owner's inventory is left
                    // untouched and the sale stops with an error message.
                    if (!removeItemsFromInventory(owner, entry.getKey(), totalAmount)) {
                        // Isso não deveria acontecer (já validamos!)
                        debugLog("ERRO ao remover pagamento do dono!");
                        player.sendMessage(langManager.getMessage("shop_sell_error"));
                        return;
                    }
                }
            } else if (paymentCurrency != null) {
                int totalPayment = paymentAmountPerPack * actualPacksToSell;
                if (!removeItemsFromInventory(owner, paymentCurrency, totalPayment)) {
                    // Isso não deveria acontecer (já validamos!)
                    debugLog("ERRO ao remover pagamento do dono!");
                    player.sendMessage(langManager.getMessage("shop_sell_error"));
                    return;
                }
            }

            // Dar os itens vendidos ao dono
            ItemStack itemsForOwner = itemToSell.clone();
            // The owner gets the sold goods as configured, without lore stripping; overflow drops
            // at the owner's location.
            itemsForOwner.setAmount(totalItemsToSell);

            HashMap<Integer, ItemStack> ownerLeftover = owner.getInventory().addItem(itemsForOwner);
            if (!ownerLeftover.isEmpty()) {
                for (ItemStack item : ownerLeftover.values()) {
                    owner.getWorld().dropItemNaturally(owner.getLocation(), item);
                }
            }

            // Notificar o dono se configurado
            if (plugin.getConfigManager().shouldNotifyOwnerOnSale()) {
                Map<String, String> ownerReplacements = new HashMap<>();
                ownerReplacements.put("%amount%", String.valueOf(totalItemsToSell));
                ownerReplacements.put("%item%", itemToSell.getType().name());
                ownerReplacements.put("%player%", player.getName());
                owner.sendMessage(langManager.getMessage("owner_purchase_notification_trade", ownerReplacements));
            }

            debugLog("Troca processada com o dono com sucesso");
        }

        // Remover item da loja se configurado
        if (plugin.getConfigManager().shouldRemoveItemAfterPurchase()) {
            // This method is not given the slot, so it uses currentSlot, the one recorded by the
            // click that led here.
            shop.removeItemFromSlot(currentSlot);
            shopManager.saveShop(shop);
            player.sendMessage(langManager.getMessage("shop_stock_removed"));
            
            if (plugin.getConfigManager().shouldNotifyOwnerOnStockRemoval()) {
                Player owner = plugin.getServer().getPlayer(shop.getOwnerId());
                if (owner != null && owner.isOnline()) {
                    Map<String, String> ownerReplacements = new HashMap<>();
                    ownerReplacements.put("%item_name%", itemToSell.getType().name());
                    ownerReplacements.put("%shop_name%", shop.getName());
                    owner.sendMessage(langManager.getMessage("shop_stock_owner_notification", ownerReplacements));
                }
            }
            
            debugLog("Item removido da loja após venda");
        }

        // Mensagem de sucesso
        player.sendMessage(ChatColor.GREEN + "Venda realizada com sucesso!");
        player.sendMessage(
                ChatColor.GRAY + "Você vendeu: " + ChatColor.WHITE + totalItemsToSell + "x "
                        + itemToSell.getType().name());

        // Mostrar o que foi RECEBIDO
        player.sendMessage(ChatColor.GRAY + "Você recebeu:");
        if (hasMultiplePayments) {
            for (Map.Entry<ItemStack, Integer> entry : multiplePayments.entrySet()) {
                int totalAmount = entry.getValue() * actualPacksToSell;
                player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + totalAmount + "x "
                        + entry.getKey().getType().name());
            }
        } else if (paymentCurrency != null) {
            int totalPayment = paymentAmountPerPack * actualPacksToSell;
            player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + totalPayment + "x "
                    + paymentCurrency.getType().name());
        }

        // Atualizar o inventário do jogador para sincronizar os slots
        player.updateInventory();
        debugLog("Inventário do jogador atualizado forçadamente");
        debugLog("=== FIM handleSellItemTradeTransaction ===");
    }

    /**
     * Sells listed items for money. Item-trade listings go to handleSellItemTradeTransaction, and
     * dual-priced listings in BOTH shops go to handleSellTransactionBoth. Otherwise the owner is
     * validated first; then the goods are removed, the owner is charged and the seller is paid,
     * and each failure after removal gives back what has already moved.
     */
    private void handleSellTransaction(Player player, Shop.ShopItemData itemData, ClickType clickType, int slot) {
        ItemStack itemToSell = itemData.getItemStack().clone();
        int packSize = itemToSell.getAmount();

        debugLog("handleSellTransaction - Item: " + itemToSell.getType() + ", tradeItem: "
                + (itemData.getTradeItem() != null ? itemData.getTradeItem().getType() : "null")
                + ", tradeAmount: " + itemData.getTradeAmount() + ", isItemTrade: " + itemData.isItemTrade());

        // VERIFICAR SE É ITEM DE VENDA TAMBÉM TEM TROCA!
        if (itemData.isItemTrade()) {
            debugLog("Item de VENDA tem troca configurada - processando troca de itens");
            handleSellItemTradeTransaction(player, itemData, clickType);
            return;
        }

        // Verificar se é uma loja BOTH com item com ambos os preços
        if (shop.getCurrencyType() == Shop.CurrencyType.BOTH && itemData.hasBothPrices()) {
            handleSellTransactionBoth(player, itemData, clickType, slot);
            return;
        }

        double packPrice = itemData.getPrice();

        // Calcular quantos packs vender baseado no clique
        int packsToSell = 1;
        if (clickType == ClickType.RIGHT) {
            packsToSell = 64 / packSize; // Vender stack
            if (packsToSell < 1)
                packsToSell = 1;
        } else if (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) {
            // Vender todos os itens do Inventário
            int totalItems = getTotalItemsInInventory(player, itemToSell);
            // Shift click sells all matching items in whole packs: 70 items in packs of 16 give 4
            // packs.
            packsToSell = totalItems / packSize;
        }

        // Verificar se o jogador tem os itens necessários
        int totalItemsNeeded = packSize * packsToSell;
        int playerHas = getTotalItemsInInventory(player, itemToSell);

        // Holding less than one pack ends the sale at once.
        if (playerHas < packSize) {
            player.sendMessage(langManager.getMessage("shop_sell_insufficient_items"));
            return;
        }

        // Calcular packs reais que podem ser vendidos
        int actualPacksToSell = Math.min(packsToSell, playerHas / packSize);

        // Left and right clicks are capped by holdings; holding 40 in packs of 16 turns a 4-pack
        // right click into 2.
        if (actualPacksToSell < 1) {
            player.sendMessage(langManager.getMessage("shop_sell_insufficient_items"));
            return;
        }

        int actualItemsToSell = packSize * actualPacksToSell;
        // The total is rounded to cents: 0.35 per pack over 3 packs is 1.05.
        double totalPrice = Math.round(packPrice * actualPacksToSell * 100.0) / 100.0;

        debugLog("Calculando venda - Item: " + itemToSell.getType() +
                ", Tamanho do pack: " + packSize + ", Packs a vender: " + actualPacksToSell +
                ", Itens totais: " + actualItemsToSell + ", Preço por pack: " + packPrice +
                ", Preço total: " + totalPrice);

        // Validar se o dono tem fundos suficientes (se houver dono)
        Player owner = null;
        // The owner must be someone else, online, and able to pay the full total before the
        // seller's items are touched. owner stays null when owner payment is off.
        if (plugin.getConfigManager().shouldPayShopOwner()) {
            if (isShopOwner(player)) {
                player.sendMessage(langManager.getMessage("shop_sell_own_shop_blocked"));
                return;
            }

            owner = getShopOwnerOnline();
            if (owner == null || !owner.isOnline()) {
                plugin.getLogger().warning("Dono da loja está offline. Venda não pode ser processada.");
                player.sendMessage(langManager.getMessage("owner_offline_warning_sell"));
                return;
            }
            // This overload checks in the shop's currency and sends any missing-hook error to the
            // owner, not the seller.
            if (!hasEnoughFunds(owner, totalPrice)) {
                plugin.getLogger().warning("Dono da loja não tem fundos suficientes: " + owner.getName());
                player.sendMessage(langManager.getMessage("owner_insufficient_funds"));
                return;
            }
        }

        // The goods come out before any money moves, so the later failure branches only need to
        // hand them back.
        if (!removeItemsFromInventory(player, itemToSell, actualItemsToSell)) {
            player.sendMessage(langManager.getMessage("shop_sell_error"));
            return;
        }

        boolean ownerCharged = false;
        if (plugin.getConfigManager().shouldPayShopOwner()) {
            // Charging the owner is the first money step; if it fails, the removed goods go back
            // to the seller.
            if (!processTransaction(owner, totalPrice)) {
                ItemStack returnItem = itemToSell.clone();
                returnItem.setAmount(actualItemsToSell);
                giveItemOrDrop(player, returnItem);
                player.sendMessage(langManager.getMessage("shop_sell_error"));
                return;
            }
            ownerCharged = true;
        }

        // Processar pagamento ao jogador
        if (!processPayment(player, totalPrice)) {
            // If paying the seller fails, the owner's charge is deposited back and the goods are
            // returned.
            if (ownerCharged) {
                processPayment(owner, totalPrice);
            }
            ItemStack returnItem = itemToSell.clone();
            returnItem.setAmount(actualItemsToSell);
            giveItemOrDrop(player, returnItem);
            player.sendMessage(langManager.getMessage("shop_sell_error"));
            return;
        }

        // Transferir itens para o dono se configurado
        if (owner != null) {
            ItemStack itemsForOwner = itemToSell.clone();
            itemsForOwner.setAmount(actualItemsToSell);

            giveItemOrDrop(owner, itemsForOwner);

            // Notificar o dono se configurado
            if (plugin.getConfigManager().shouldNotifyOwnerOnSale()) {
                Map<String, String> replacements = new HashMap<>();
                replacements.put("%amount%", String.valueOf(actualItemsToSell));
                replacements.put("%item%", itemToSell.getType().name());
                replacements.put("%player%", player.getName());
                replacements.put("%price%", String.valueOf(totalPrice));
                owner.sendMessage(langManager.getMessage("owner_purchase_notification", replacements));
            }
        }

        // Remover item da loja se configurado
        if (plugin.getConfigManager().shouldRemoveItemAfterPurchase()) {
            // The listing is removed by the slot passed in from the click, and the shop is saved.
            shop.removeItemFromSlot(slot);
            shopManager.saveShop(shop);
            player.sendMessage(langManager.getMessage("shop_stock_removed"));
            
            if (plugin.getConfigManager().shouldNotifyOwnerOnStockRemoval()) {
                Player onlineOwner = getShopOwnerOnline();
                if (onlineOwner != null && onlineOwner.isOnline()) {
                    Map<String, String> ownerReplacements = new HashMap<>();
                    ownerReplacements.put("%item_name%", itemToSell.getType().name());
                    ownerReplacements.put("%shop_name%", shop.getName());
                    onlineOwner.sendMessage(langManager.getMessage("shop_stock_owner_notification", ownerReplacements));
                }
            }
            
            debugLog("Item removido da loja após venda: " + itemToSell.getType().name() + " (slot " + slot + ")");
        }

        // Mensagem de sucesso
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%amount%", String.valueOf(actualItemsToSell));
        replacements.put("%item_name%", itemToSell.getType().name());
        replacements.put("%total_price%", String.valueOf(totalPrice));
        player.sendMessage(langManager.getMessage("shop_sell_success", replacements));

        // Atualizar o inventário do jogador para sincronizar os slots
        player.updateInventory();
    }

    /**
     * Adds the stack to the inventory, drops the overflow at the player's location and tells them
     * the inventory was full. Used for returned goods and for goods passed to the owner.
     */
    private void giveItemOrDrop(Player player, ItemStack itemToGive) {
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(itemToGive);
        if (!leftover.isEmpty()) {
            for (ItemStack item : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
            player.sendMessage(langManager.getMessage("shop_purchase_inventory_full"));
        }
    }

    /**
     * Sells a dual-priced listing for Vault money or points, preferring Vault. With owner payment
     * on, the currency is the first one the owner can afford for the full total. With it off, it
     * is the first one whose price is valid and whose hook is loaded. The remaining steps follow
     * handleSellTransaction's order (remove goods, charge owner, pay seller, give owner the goods)
     * and unwind on failure.
     */
    private void handleSellTransactionBoth(Player player, Shop.ShopItemData itemData, ClickType clickType, int slot) {
        ItemStack itemToSell = itemData.getItemStack().clone();
        int packSize = itemToSell.getAmount();

        // Calcular quantos packs vender baseado no clique
        int packsToSell = 1;
        if (clickType == ClickType.RIGHT) {
            packsToSell = 64 / packSize; // Vender stack
            if (packsToSell < 1)
                packsToSell = 1;
        } else if (clickType == ClickType.SHIFT_LEFT || clickType == ClickType.SHIFT_RIGHT) {
            // Vender todos os itens do Inventário
            packsToSell = getTotalItemsInInventory(player, itemToSell) / packSize;
        }

        // Verificar se o jogador tem os itens necessários
        int playerHas = getTotalItemsInInventory(player, itemToSell);
        // For shift clicks this equals the holdings in whole packs; for left and right clicks it
        // caps the request. Holding less than a pack makes this 0, which the next check rejects.
        int actualPacksToSell = Math.min(packsToSell, playerHas / packSize);

        if (actualPacksToSell < 1) {
            player.sendMessage(langManager.getMessage("shop_sell_insufficient_items"));
            return;
        }

        // A missing price becomes -1, the same unusable marker the buy path uses.
        double priceVault = itemData.getPriceVault() != null ? itemData.getPriceVault() : -1;
        double pricePoints = itemData.getPricePoints() != null ? itemData.getPricePoints() : -1;

        Player owner = null;
        Shop.CurrencyType currencyToUse = null;
        double totalPrice = 0;

        if (plugin.getConfigManager().shouldPayShopOwner()) {
            if (isShopOwner(player)) {
                player.sendMessage(langManager.getMessage("shop_sell_own_shop_blocked"));
                return;
            }

            owner = getShopOwnerOnline();
            if (owner == null || !owner.isOnline()) {
                player.sendMessage(langManager.getMessage("owner_offline_warning_sell"));
                return;
            }

            // The Vault total is rounded to cents, and the points total is kept as is and rounded
            // up at transfer. -1 flags a currency with no valid price.
            double vaultTotal = priceVault >= 0 ? Math.round(priceVault * actualPacksToSell * 100.0) / 100.0 : -1;
            double pointsTotal = pricePoints >= 0 ? pricePoints * actualPacksToSell : -1;

            if (vaultTotal >= 0 && hasEnoughFunds(owner, vaultTotal, Shop.CurrencyType.VAULT)) {
                currencyToUse = Shop.CurrencyType.VAULT;
                totalPrice = vaultTotal;
            } else if (pointsTotal >= 0 && hasEnoughFunds(owner, pointsTotal, Shop.CurrencyType.PLAYERPOINTS)) {
                currencyToUse = Shop.CurrencyType.PLAYERPOINTS;
                totalPrice = pointsTotal;
            } else {
                player.sendMessage(langManager.getMessage("owner_insufficient_funds"));
                return;
            }
        } else {
            // Without an owner to charge, the seller is paid from whichever system is available.
            // With neither available, currencyToUse stays null and the sale is refused below.
            if (priceVault >= 0 && economy != null) {
                currencyToUse = Shop.CurrencyType.VAULT;
                totalPrice = Math.round(priceVault * actualPacksToSell * 100.0) / 100.0;
            } else if (pricePoints >= 0 && playerPointsAPI != null) {
                currencyToUse = Shop.CurrencyType.PLAYERPOINTS;
                totalPrice = pricePoints * actualPacksToSell;
            }
        }

        if (currencyToUse == null) {
            player.sendMessage(langManager.getMessage("shop_sell_error"));
            return;
        }

        // Item count for removal and delivery is packs times pack size, the same figure the price
        // was computed from.
        int actualItemsToSell = packSize * actualPacksToSell;

        if (!removeItemsFromInventory(player, itemToSell, actualItemsToSell)) {
            player.sendMessage(langManager.getMessage("shop_sell_error"));
            return;
        }

        boolean ownerCharged = false;
        if (owner != null) {
            // withdrawFunds and depositFunds take the currency explicitly, so they work here even
            // though the shop's own currency type is BOTH.
            if (!withdrawFunds(owner, totalPrice, currencyToUse)) {
                ItemStack returnItem = itemToSell.clone();
                returnItem.setAmount(actualItemsToSell);
                giveItemOrDrop(player, returnItem);
                player.sendMessage(langManager.getMessage("shop_sell_error"));
                return;
            }
            ownerCharged = true;
        }

        // The seller is paid in the same currency the owner was charged in, and a failure
        // redeposits the owner and returns the goods.
        if (!depositFunds(player, totalPrice, currencyToUse)) {
            if (ownerCharged) {
                depositFunds(owner, totalPrice, currencyToUse);
            }
            ItemStack returnItem = itemToSell.clone();
            returnItem.setAmount(actualItemsToSell);
            giveItemOrDrop(player, returnItem);
            player.sendMessage(langManager.getMessage("shop_sell_error"));
            return;
        }

        if (owner != null) {
            ItemStack itemsForOwner = itemToSell.clone();
            itemsForOwner.setAmount(actualItemsToSell);
            giveItemOrDrop(owner, itemsForOwner);
        }

        if (plugin.getConfigManager().shouldRemoveItemAfterPurchase()) {
            shop.removeItemFromSlot(slot);
            shopManager.saveShop(shop);
            player.sendMessage(langManager.getMessage("shop_stock_removed"));
        }

        Map<String, String> replacements = new HashMap<>();
        replacements.put("%amount%", String.valueOf(actualItemsToSell));
        replacements.put("%item_name%", itemToSell.getType().name());
        replacements.put("%total_price%", String.valueOf(totalPrice));
        player.sendMessage(langManager.getMessage("shop_sell_success", replacements));

        player.updateInventory();
    }

    /**
     * Checks a player's funds in the shop's currency. Vault amounts are rounded to cents and
     * accepted if either the provider's has() agrees or the balance itself covers the amount.
     * Points are rounded up with a minimum of 1. Any other currency type returns false. A missing
     * hook also sends the player an error message.
     */
    private boolean hasEnoughFunds(Player player, double amount) {
        if (shop.getCurrencyType() == Shop.CurrencyType.VAULT) {
            if (economy == null) {
                plugin.getLogger().warning("Tentativa de verificar fundos do Vault, mas economy é null!");
                player.sendMessage(langManager.getMessage("error_vault_not_found"));
                return false;
            }
            try {
                // Rounded the same way as processTransaction, so the amount checked is the amount
                // later withdrawn.
                double roundedAmount = Math.round(amount * 100.0) / 100.0;
                double playerBalance = economy.getBalance(player);
                boolean hasEnough = economy.has(player, roundedAmount);

                // Verificação manual do saldo
                boolean manualCheck = playerBalance >= roundedAmount;

                debugLog("Verificação de fundos detalhada:");
                debugLog("  - Jogador: " + player.getName());
                debugLog("  - Valor original: " + amount);
                debugLog("  - Valor arredondado: " + roundedAmount);
                debugLog("  - Saldo do jogador: " + playerBalance);
                debugLog("  - Tem fundos suficientes (API): " + hasEnough);
                debugLog("  - Comparação manual: " + manualCheck);

                // Se há discrepância entre a API e a verificação manual, usar a verificação
                // manual
                if (!hasEnough && manualCheck) {
                    // Example: a balance of 10.0 against a price of 10.0 is accepted through the
                    // manual comparison even when has() reports false.
                    plugin.getLogger()
                            .warning("AVISO: economy.has() retornou false mas comparação manual é true. Usando fallback manual.");
                    plugin.getLogger().warning("Isso pode indicar um bug no provedor de economia: " + economy.getName());
                    return true; // Usar verificação manual como fallback
                }

                return hasEnough;
            } catch (Exception e) {
                plugin.getLogger().severe("Erro ao verificar fundos do Vault: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        } else if (shop.getCurrencyType() == Shop.CurrencyType.PLAYERPOINTS) {
            if (playerPointsAPI == null) {
                plugin.getLogger().warning("Tentativa de verificar pontos, mas PlayerPoints API é null!");
                player.sendMessage(langManager.getMessage("error_playerpoints_not_found"));
                return false;
            }
            // Arredondar para cima - se for 1.5, precisa de 2 pontos
            int pointsNeeded = Math.max(1, (int) Math.ceil(amount));
            int playerPoints = playerPointsAPI.look(player.getUniqueId());
            debugLog("Verificação PlayerPoints - Jogador: " + player.getName() +
                    ", Valor original: " + amount + ", Pontos necessários: " + pointsNeeded +
                    ", Pontos do jogador: " + playerPoints);
            return playerPoints >= pointsNeeded;
        }
        debugLog("hasEnoughFunds chamado com tipo de moeda não suportado: " + shop.getCurrencyType());
        return false;
    }

    /**
     * Variant for an explicit currency and an OfflinePlayer, used in BOTH shops. It sends no
     * messages, and rounding follows the same rules as the Player version.
     */
    private boolean hasEnoughFunds(OfflinePlayer player, double amount, Shop.CurrencyType currencyType) {
        if (currencyType == Shop.CurrencyType.VAULT) {
            if (economy == null) {
                plugin.getLogger().warning("Tentativa de verificar fundos Vault, mas economy é null!");
                return false;
            }
            double roundedAmount = Math.round(amount * 100.0) / 100.0;
            // Either the provider's check or the raw balance is enough to pass.
            return economy.has(player, roundedAmount) || economy.getBalance(player) >= roundedAmount;
        } else if (currencyType == Shop.CurrencyType.PLAYERPOINTS) {
            if (playerPointsAPI == null) {
                plugin.getLogger().warning("Tentativa de verificar PlayerPoints, mas API é null!");
                return false;
            }
            int pointsNeeded = Math.max(1, (int) Math.ceil(amount));
            return playerPointsAPI.look(player.getUniqueId()) >= pointsNeeded;
        }
        return false;
    }

    /**
     * Takes money or points in the given currency: rounded to cents for Vault, or rounded up with
     * a minimum of one point for PlayerPoints. Returns false when the hook is missing or the
     * currency is neither.
     */
    private boolean withdrawFunds(OfflinePlayer player, double amount, Shop.CurrencyType currencyType) {
        if (currencyType == Shop.CurrencyType.VAULT) {
            if (economy == null)
                return false;
            double roundedAmount = Math.round(amount * 100.0) / 100.0;
            return economy.withdrawPlayer(player, roundedAmount).transactionSuccess();
        } else if (currencyType == Shop.CurrencyType.PLAYERPOINTS) {
            if (playerPointsAPI == null)
                return false;
            int pointsToTake = Math.max(1, (int) Math.ceil(amount));
            return playerPointsAPI.take(player.getUniqueId(), pointsToTake);
        }
        return false;
    }

    /**
     * Mirror of withdrawFunds for crediting, with the same rounding, so a points amount taken and
     * then deposited again moves the same whole number both ways.
     */
    private boolean depositFunds(OfflinePlayer player, double amount, Shop.CurrencyType currencyType) {
        if (currencyType == Shop.CurrencyType.VAULT) {
            if (economy == null)
                return false;
            double roundedAmount = Math.round(amount * 100.0) / 100.0;
            return economy.depositPlayer(player, roundedAmount).transactionSuccess();
        } else if (currencyType == Shop.CurrencyType.PLAYERPOINTS) {
            if (playerPointsAPI == null)
                return false;
            int pointsToGive = Math.max(1, (int) Math.ceil(amount));
            return playerPointsAPI.give(player.getUniqueId(), pointsToGive);
        }
        return false;
    }

    /**
     * Vault shops report the required amount and the current balance; every other currency type is
     * reported in points.
     */
    private void sendInsufficientFundsMessage(Player player, double required) {
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%required%", String.valueOf(required));

        // %required% is the raw double, so a price of 5 shows as "5.0".
        if (shop.getCurrencyType() == Shop.CurrencyType.VAULT) {
            if (economy != null) {
                replacements.put("%balance%", String.valueOf(economy.getBalance(player)));
                player.sendMessage(langManager.getMessage("shop_purchase_insufficient_funds_vault", replacements));
            } else {
                player.sendMessage(langManager.getMessage("error_vault_not_found"));
            }
        } else {
            if (playerPointsAPI != null) {
                replacements.put("%balance%", String.valueOf(playerPointsAPI.look(player.getUniqueId())));
                player.sendMessage(langManager.getMessage("shop_purchase_insufficient_funds_points", replacements));
            } else {
                player.sendMessage(langManager.getMessage("error_playerpoints_not_found"));
            }
        }
    }

    /**
     * Withdraws from the player in the shop's currency, with the same rounding as hasEnoughFunds.
     * Exceptions from the provider are caught and logged as a failed transaction, so callers only
     * need the boolean. A shop currency other than VAULT or PLAYERPOINTS fails with a warning.
     */
    private boolean processTransaction(Player player, double amount) {
        if (shop.getCurrencyType() == Shop.CurrencyType.VAULT) {
            if (economy == null) {
                plugin.getLogger().warning("Tentativa de processar transação do Vault, mas economy é null!");
                player.sendMessage(langManager.getMessage("error_vault_not_found"));
                return false;
            }

            try {
                // Arredondar o valor para evitar problemas de precisão
                double roundedAmount = Math.round(amount * 100.0) / 100.0;
                debugLog("Processando transação Vault (WITHDRAW) - Jogador: " + player.getName() +
                        ", Valor original: " + amount + ", Valor arredondado: " + roundedAmount);

                EconomyResponse response = economy.withdrawPlayer(player, roundedAmount);
                boolean success = response.transactionSuccess();

                debugLog("Resultado da transação: " + success + ", Mensagem: " + response.errorMessage);

                if (!success) {
                    plugin.getLogger().warning("Falha na transação Vault: " + response.errorMessage);
                }

                return success;
            } catch (Exception e) {
                plugin.getLogger().severe("Erro ao processar transação do Vault: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        } else if (shop.getCurrencyType() == Shop.CurrencyType.PLAYERPOINTS) {
            if (playerPointsAPI == null) {
                plugin.getLogger().warning("Tentativa de processar transação de pontos, mas PlayerPoints API é null!");
                player.sendMessage(langManager.getMessage("error_playerpoints_not_found"));
                return false;
            }

            try {
                // Arredondar para cima - se for 1.5, precisa de 2 pontos
                int pointsToTake = Math.max(1, (int) Math.ceil(amount));
                debugLog("Processando transação PlayerPoints (TAKE) - Jogador: " + player.getName() +
                        ", Valor original: " + amount + ", Pontos a descontar: " + pointsToTake);

                boolean success = playerPointsAPI.take(player.getUniqueId(), pointsToTake);
                debugLog("Resultado da transação PlayerPoints: " + success);

                return success;
            } catch (Exception e) {
                plugin.getLogger().severe("Erro ao processar transação do PlayerPoints: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        plugin.getLogger().warning("processTransaction chamado com tipo de moeda não suportado: " + shop.getCurrencyType());
        return false;
    }

    /**
     * Returns the balance in the shop's currency as a double. For ITEM shops it is the count of
     * the trade item of the listing at currentSlot. A missing hook reads as 0.
     */
    private double getPlayerBalance(Player player) {
        if (shop.getCurrencyType() == Shop.CurrencyType.VAULT) {
            if (economy == null)
                return 0;
            return economy.getBalance(player);
        } else if (shop.getCurrencyType() == Shop.CurrencyType.PLAYERPOINTS) {
            if (playerPointsAPI == null)
                return 0;
            return playerPointsAPI.look(player.getUniqueId());
        } else if (shop.getCurrencyType() == Shop.CurrencyType.ITEM) {
            // Para shops de item, retornar quantidade de itens na moeda de troca
            Shop.ShopItemData itemData = shop.getItemDataAtSlot(currentSlot);
            // A listing at currentSlot without a single trade item gives 0, which blocks any
            // shift-click purchase that depends on it.
            if (itemData != null && itemData.getTradeItem() != null) {
                return getTotalItemsInInventory(player, itemData.getTradeItem());
            }
            return 0;
        }
        return 0;
    }

    private int getMaxAffordableAmount(Player player, double unitPrice, int maxStackSize) {
        double availableFunds;
        if (shop.getCurrencyType() == Shop.CurrencyType.VAULT) {
            if (economy == null)
                return 0;
            availableFunds = economy.getBalance(player);
        } else {
            if (playerPointsAPI == null)
                return 0;
            availableFunds = playerPointsAPI.look(player.getUniqueId());
        }

        int maxAffordable = (int) (availableFunds / unitPrice);
        return Math.min(maxAffordable, maxStackSize);
    }

    /**
     * Decides whether two stacks are the same kind for counting and removal. Different types never
     * match, and two stacks without meta always do. Otherwise clones are compared with isSimilar
     * after blank lore and empty display names are cleared. If that fails, stacks with no
     * enchants, no display name and no lore still match on type alone.
     */
    private boolean itemsMatch(ItemStack item1, ItemStack item2) {
        if (item1 == null || item2 == null)
            return false;
        if (item1.getType() != item2.getType())
            return false;

        debugLog("itemsMatch - Comparando: " + item1.getType() + " vs " + item2.getType());
        debugLog("  Item1 hasItemMeta: " + item1.hasItemMeta());
        debugLog("  Item2 hasItemMeta: " + item2.hasItemMeta());

        if (!item1.hasItemMeta() && !item2.hasItemMeta()) {
            debugLog("  Ambos sem metadata - MATCH");
            return true;
        }

        // Clones keep the cleanup from touching inventory stacks or the configured item.
        ItemStack clean1 = item1.clone();
        ItemStack clean2 = item2.clone();

        if (clean1.hasItemMeta()) {
            ItemMeta meta1 = clean1.getItemMeta();
            debugLog("  Item1 hasLore: " + meta1.hasLore());
            debugLog("  Item1 hasDisplayName: " + meta1.hasDisplayName());
            // Lore counts as blank when it has no lines, one empty line, or two empty lines; lines
            // holding only color codes are not empty strings and are kept.
            if (meta1.hasLore()
                    && (meta1.getLore().isEmpty() ||
                            (meta1.getLore().size() == 1 && meta1.getLore().get(0).isEmpty()) ||
                            (meta1.getLore().size() == 2 && meta1.getLore().get(0).isEmpty()
                                    && meta1.getLore().get(1).isEmpty()))) {
                debugLog("  Item1 - Removendo lore vazia");
                meta1.setLore(null);
            }
            if (meta1.hasDisplayName() && meta1.getDisplayName().isEmpty()) {
                debugLog("  Item1 - Removendo display name vazio");
                meta1.setDisplayName(null);
            }
            // Mohist compatibility: Handle ItemMeta setting errors
            try {
                clean1.setItemMeta(meta1);
            } catch (UnsupportedOperationException e) {
                plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + clean1.getType());
            }
        }
        if (clean2.hasItemMeta()) {
            ItemMeta meta2 = clean2.getItemMeta();
            debugLog("  Item2 hasLore: " + meta2.hasLore());
            debugLog("  Item2 hasDisplayName: " + meta2.hasDisplayName());
            if (meta2.hasLore() && (meta2.getLore().isEmpty() ||
                    (meta2.getLore().size() == 1 && meta2.getLore().get(0).isEmpty()) ||
                    (meta2.getLore().size() == 2 && meta2.getLore().get(0).isEmpty()
                            && meta2.getLore().get(1).isEmpty()))) {
                debugLog("  Item2 - Removendo lore vazia");
                meta2.setLore(null);
            }
            if (meta2.hasDisplayName() && meta2.getDisplayName().isEmpty()) {
                debugLog("  Item2 - Removendo display name vazio");
                meta2.setDisplayName(null);
            }
            // Mohist compatibility: Handle ItemMeta setting errors
            try {
                clean2.setItemMeta(meta2);
            } catch (UnsupportedOperationException e) {
                plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + clean2.getType());
            }
        }
        // isSimilar ignores stack amounts, so a single item matches a configured pack of 16.
        boolean result = clean1.isSimilar(clean2);
        debugLog("  Resultado da comparação: " + result);

        // Fallback: se isSimilar falhar mas o tipo é igual, considerar match
        // para itens comuns sem metadados especiais
        if (!result && clean1.getType() == clean2.getType()) {
            // Se ambos são sem metadados complexos (encantamentos, nomes customizados),
            // considerar match
            boolean item1Simple = !clean1.hasItemMeta() ||
                    (!clean1.getItemMeta().hasEnchants() &&
                            !clean1.getItemMeta().hasDisplayName() &&
                            !clean1.getItemMeta().hasLore());
            boolean item2Simple = !clean2.hasItemMeta() ||
                    (!clean2.getItemMeta().hasEnchants() &&
                            !clean2.getItemMeta().hasDisplayName() &&
                            !clean2.getItemMeta().hasLore());

            // Reached when isSimilar failed on same-typed simple stacks; any other meta difference
            // between them is ignored and they count as a match.
            if (item1Simple && item2Simple) {
                debugLog("  Ambos são itens simples - Comparando apenas tipo - MATCH");
                return true;
            }
        }
        return result;
    }

    /**
     * Sums the amounts of all non-null inventory slots that itemsMatch the target, so the target's
     * own amount does not matter: a configured pack of 16 still counts single items.
     */
    private int getTotalItemsInInventory(Player player, ItemStack targetItem) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && itemsMatch(item, targetItem)) {
                total += item.getAmount();
            }
        }
        debugLog("getTotalItemsInInventory - Procurando: " + targetItem.getType() + ", Encontrado: " + total);
        return total;
    }

    /**
     * Removes the full amount of matching items or none. The total is counted first, and a
     * shortfall returns false before any slot is touched. Slots are then used in index order,
     * clearing whole stacks while they fit and trimming the last one. Example: removing 20 from
     * stacks of 16 and 10 clears the first and leaves 6 in the second.
     */
    private boolean removeItemsFromInventory(Player player, ItemStack targetItem, int amount) {
        debugLog(
                "removeItemsFromInventory - Jogador: " + player.getName() + ", Item: " + targetItem.getType()
                        + ", Quantidade a remover: " + amount);

        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();

        // Primeiro verificar se o jogador tem itens suficientes
        int totalAvailable = getTotalItemsInInventory(player, targetItem);
        debugLog("Total disponível no inventário: " + totalAvailable);

        // Checking first is what keeps this method from taking part of the amount when the player
        // is short.
        if (totalAvailable < amount) {
            debugLog("ERRO: Não tem itens suficientes! Necessário: " + amount + ", Disponível: " + totalAvailable);
            return false;
        }

        // Scans the contents array fetched before the count, with slot i written back through
        // setItem when a whole stack goes.
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item != null && itemsMatch(item, targetItem)) {
                int itemAmount = item.getAmount();
                debugLog("Slot " + i + ": " + itemAmount + "x " + item.getType());

                if (itemAmount <= remaining) {
                    remaining -= itemAmount;
                    player.getInventory().setItem(i, null);
                    debugLog("Removido stack completo. Restante: " + remaining);
                } else {
                    item.setAmount(itemAmount - remaining);
                    debugLog("Removido parcialmente. Nova quantidade: " + (itemAmount - remaining));
                    remaining = 0;
                }

                if (remaining <= 0) {
                    debugLog("Todos os itens removidos com sucesso!");
                    break;
                }
            }
        }

        // Forçar atualização do inventário
        player.updateInventory();

        // Success means the whole amount was taken.
        boolean success = remaining == 0;
        debugLog("Resultado final: " + (success ? "SUCESSO" : "FALHA") + ", Restante: " + remaining);
        return success;
    }

    /**
     * Deposits to an online player in the shop's currency, rounded like processTransaction; used
     * to pay sellers and to refund owners. ITEM and any other non-money type return false with a
     * warning.
     */
    private boolean processPayment(Player player, double amount) {
        if (shop.getCurrencyType() == Shop.CurrencyType.VAULT) {
            if (economy == null) {
                plugin.getLogger().warning("Tentativa de processar pagamento do Vault, mas economy é null!");
                player.sendMessage(langManager.getMessage("error_vault_not_found"));
                return false;
            }

            try {
                double roundedAmount = Math.round(amount * 100.0) / 100.0;
                debugLog("Processando pagamento Vault (DEPOSIT) - Jogador: " + player.getName() +
                        ", Valor original: " + amount + ", Valor arredondado: " + roundedAmount);

                // A provider failure is logged with its error message and returned as false for
                // the caller to unwind.
                EconomyResponse response = economy.depositPlayer(player, roundedAmount);
                boolean success = response.transactionSuccess();

                debugLog("Resultado do pagamento: " + success + ", Mensagem: " + response.errorMessage);

                if (!success) {
                    plugin.getLogger().warning("Falha no pagamento Vault: " + response.errorMessage);
                }

                return success;
            } catch (Exception e) {
                plugin.getLogger().severe("Erro ao processar pagamento do Vault: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        } else if (shop.getCurrencyType() == Shop.CurrencyType.PLAYERPOINTS) {
            if (playerPointsAPI == null) {
                plugin.getLogger()
                        .warning("Tentativa de processar pagamento de pontos, mas PlayerPoints API é null!");
                player.sendMessage(
                        langManager.getMessage("error_playerpoints_not_found"));
                return false;
            }

            try {
                // Arredondar para cima - se for 1.5, dá 2 pontos
                int pointsToGive = Math.max(1, (int) Math.ceil(amount));
                debugLog("Processando pagamento PlayerPoints (GIVE) - Jogador: " + player.getName() +
                        ", Valor original: " + amount + ", Pontos a dar: " + pointsToGive);

                boolean success = playerPointsAPI.give(player.getUniqueId(), pointsToGive);
                debugLog("Resultado do pagamento PlayerPoints: " + success);

                return success;
            } catch (Exception e) {
                plugin.getLogger().severe("Erro ao processar pagamento do PlayerPoints: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        // Para shops do tipo ITEM, não processamos pagamento aqui
        plugin.getLogger().warning("processPayment chamado para loja de tipo ITEM - isso não deveria acontecer!");
        return false;
    }

    /**
     * Overload for owners who may be offline. It delegates to depositFunds with the shop's
     * currency and fails for any other type.
     */
    private boolean processPayment(OfflinePlayer player, double amount) {
        if (shop.getCurrencyType() == Shop.CurrencyType.VAULT) {
            return depositFunds(player, amount, Shop.CurrencyType.VAULT);
        } else if (shop.getCurrencyType() == Shop.CurrencyType.PLAYERPOINTS) {
            return depositFunds(player, amount, Shop.CurrencyType.PLAYERPOINTS);
        }
        plugin.getLogger().warning("processPayment offline chamado com tipo de moeda não suportado: " + shop.getCurrencyType());
        return false;
    }

    /**
     * Rewrites the lore of a display copy. Earlier shop-style lines are removed, then a blank
     * line, a price line and three click hints are appended. The price label follows the shop
     * currency: VAULT picks the money text and every other type the points text. Packs larger than
     * one add "(pack de N)" and, in buy shops, switch the click hints to pack wording.
     */
    private void addPriceToLore(ItemStack item, double price) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        List<String> lore = meta.getLore();
        // Items without lore start from an empty list so the appends below always have a target.
        if (lore == null) {
            lore = new ArrayList<>();
        }

        // Remover linhas antigas de preço e instruções para evitar duplicatas em
        // re-aberturas
        lore.removeIf(line -> {
            String strippedLine = ChatColor.stripColor(line);
            return strippedLine.contains("Preço:") ||
                    strippedLine.contains("Price:") ||
                    strippedLine.contains("Custo:") ||
                    strippedLine.contains("Cost:") ||
                    strippedLine.contains("Troca:") ||
                    strippedLine.contains("Trade:") ||
                    strippedLine.contains("Clique esquerdo:") ||
                    strippedLine.contains("Left click:") ||
                    strippedLine.contains("Clique direito:") ||
                    strippedLine.contains("Right click:") ||
                    strippedLine.contains("Shift + Clique:") ||
                    strippedLine.contains("Shift + Click:") ||
                    strippedLine.contains("Comprar") ||
                    strippedLine.contains("Buy") ||
                    strippedLine.contains("Vender") ||
                    strippedLine.contains("Sell") ||
                    strippedLine.contains("stack") ||
                    strippedLine.contains("pack") ||
                    strippedLine.contains("máximo possível") ||
                    strippedLine.contains("maximum possible") ||
                    strippedLine.contains("tudo que você tem") ||
                    strippedLine.contains("everything you have") ||
                    strippedLine.contains("points") ||
                    strippedLine.contains("pontos");
        });

        // Adicionar linha de preço
        String priceKey = shop.getCurrencyType() == Shop.CurrencyType.VAULT ? "item_price_lore_vault"
                : "item_price_lore_points";
        // %price% takes the raw double, so a price of 5 is shown as "5.0".
        String priceLine = langManager.getMessage(priceKey)
                .replace("%price%", String.valueOf(price));

        // Adicionar informação do tamanho do pack se maior que 1
        int packSize = item.getAmount();
        if (packSize > 1) {
            // Example: a pack of 16 at 5.0 gives the price line followed by " (pack de 16)".
            priceLine += ChatColor.GRAY + " (pack de " + packSize + ")";
        }
        // The blank line separates the shop lines from the item's own lore; it is not matched by
        // the removal filter.
        lore.add("");
        lore.add(priceLine);

        // Adicionar informações de clique baseadas no tipo de loja
        String clickInfoKey = shop.getShopType() == Shop.ShopType.BUY ? "item_click_info_buy" : "item_click_info_sell";

        // Adicionar apenas informações relevantes baseadas no tamanho do pack
        List<String> clickLines = new ArrayList<>();
        // Buy shops vary the left and right hints by pack size; sell shops always use the
        // single-item wording.
        if (shop.getShopType() == Shop.ShopType.BUY) {
            if (packSize > 1) {
                // Para packs maiores que 1, mostrar informações específicas
                String leftClick = langManager.getMessage("item_click_left_buy_pack")
                        .replace("%pack_size%", String.valueOf(packSize));
                String rightClick = langManager.getMessage("item_click_right_buy_multiple");
                String shiftClick = langManager.getMessage("item_click_shift_buy_max");

                clickLines.add(ChatColor.GRAY + leftClick);
                clickLines.add(ChatColor.GRAY + rightClick);
                clickLines.add(ChatColor.GRAY + shiftClick);
            } else {
                // Para packs de 1, usar informações padrão
                String leftClick = langManager.getMessage("item_click_left_buy_one");
                String rightClick = langManager.getMessage("item_click_right_buy_stack");
                String shiftClick = langManager.getMessage("item_click_shift_buy_max");

                clickLines.add(ChatColor.GRAY + leftClick);
                clickLines.add(ChatColor.GRAY + rightClick);
                clickLines.add(ChatColor.GRAY + shiftClick);
            }
        } else {
            // Para loja de venda, usar informações padrão
            String leftClick = langManager.getMessage("item_click_left_sell_one");
            String rightClick = langManager.getMessage("item_click_right_sell_stack");
            String shiftClick = langManager.getMessage("item_click_shift_sell_all");

            clickLines.add(ChatColor.GRAY + leftClick);
            clickLines.add(ChatColor.GRAY + rightClick);
            clickLines.add(ChatColor.GRAY + shiftClick);
        }

        lore.addAll(clickLines);

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Two-price version of the display lore. A single valid price (zero or more) shows only that
     * currency. Both valid, or both negative, shows the combined text with the Vault price at two
     * decimals and points with none. The pack suffix and click hints are built as in the
     * single-price version.
     */
    private void addPriceToLore(ItemStack item, double priceVault, double pricePoints) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        // Remover linhas antigas de preço e instruções para evitar duplicatas em
        // re-aberturas
        lore.removeIf(line -> {
            String strippedLine = ChatColor.stripColor(line);
            return strippedLine.contains("Preço:") ||
                    strippedLine.contains("Price:") ||
                    strippedLine.contains("Custo:") ||
                    strippedLine.contains("Cost:") ||
                    strippedLine.contains("Troca:") ||
                    strippedLine.contains("Trade:") ||
                    strippedLine.contains("Clique esquerdo:") ||
                    strippedLine.contains("Left click:") ||
                    strippedLine.contains("Clique direito:") ||
                    strippedLine.contains("Right click:") ||
                    strippedLine.contains("Shift + Clique:") ||
                    strippedLine.contains("Shift + Click:") ||
                    strippedLine.contains("Comprar") ||
                    strippedLine.contains("Buy") ||
                    strippedLine.contains("Vender") ||
                    strippedLine.contains("Sell") ||
                    strippedLine.contains("stack") ||
                    strippedLine.contains("pack") ||
                    strippedLine.contains("máximo possível") ||
                    strippedLine.contains("maximum possible") ||
                    strippedLine.contains("tudo que você tem") ||
                    strippedLine.contains("everything you have") ||
                    strippedLine.contains("points") ||
                    strippedLine.contains("pontos");
        });

        // Adicionar linha de preço baseada nos preços configurados
        String priceLine;

        // Lógica de exibição:
        // - Apenas uma moeda válida (>= 0): mostra essa moeda
        // - Ambas moedas válidas (>= 0): mostra BOTH

        boolean onlyVault = priceVault >= 0 && pricePoints < 0;
        boolean onlyPoints = pricePoints >= 0 && priceVault < 0;

        // Example: Vault 10 with points -1 shows "10.00" in the Vault text. Vault 10 with points
        // 50 fills %vault_price% with "10.00" and %points_price% with "50".
        if (onlyVault) {
            // Apenas Vault válido (pode ser 0 para gratuito)
            priceLine = langManager.getMessage("item_price_lore_vault")
                    .replace("%price%", String.format("%.2f", priceVault));
        } else if (onlyPoints) {
            // Apenas Points válido (pode ser 0 para gratuito)
            priceLine = langManager.getMessage("item_price_lore_points")
                    .replace("%price%", String.format("%.0f", pricePoints));
        } else {
            // Ambos os preços válidos (pode incluir 0 para gratuito em uma moeda)
            Map<String, String> replacements = new HashMap<>();
            replacements.put("%vault_price%", String.format("%.2f", priceVault));
            replacements.put("%points_price%", String.format("%.0f", pricePoints));
            priceLine = langManager.getMessage("item_price_lore_both", replacements);
        }

        // Adicionar informação do tamanho do pack se maior que 1
        int packSize = item.getAmount();
        if (packSize > 1) {
            priceLine += ChatColor.GRAY + " (pack de " + packSize + ")";
        }

        lore.add("");
        lore.add(priceLine);

        // Adicionar informações de clique baseadas no tipo de loja
        List<String> clickLines = new ArrayList<>();
        if (shop.getShopType() == Shop.ShopType.BUY) {
            if (packSize > 1) {
                // Para packs maiores que 1, mostrar informações específicas
                String leftClick = langManager.getMessage("item_click_left_buy_pack")
                        .replace("%pack_size%", String.valueOf(packSize));
                String rightClick = langManager.getMessage("item_click_right_buy_multiple");
                String shiftClick = langManager.getMessage("item_click_shift_buy_max");

                clickLines.add(ChatColor.GRAY + leftClick);
                clickLines.add(ChatColor.GRAY + rightClick);
                clickLines.add(ChatColor.GRAY + shiftClick);
            } else {
                // Para packs de 1, usar informações padrão
                String leftClick = langManager.getMessage("item_click_left_buy_one");
                String rightClick = langManager.getMessage("item_click_right_buy_stack");
                String shiftClick = langManager.getMessage("item_click_shift_buy_max");

                clickLines.add(ChatColor.GRAY + leftClick);
                clickLines.add(ChatColor.GRAY + rightClick);
                clickLines.add(ChatColor.GRAY + shiftClick);
            }
        } else {
            // Para loja de venda, usar informações padrão
            String leftClick = langManager.getMessage("item_click_left_sell_one");
            String rightClick = langManager.getMessage("item_click_right_sell_stack");
            String shiftClick = langManager.getMessage("item_click_shift_sell_all");

            clickLines.add(ChatColor.GRAY + leftClick);
            clickLines.add(ChatColor.GRAY + rightClick);
            clickLines.add(ChatColor.GRAY + shiftClick);
        }

        lore.addAll(clickLines);

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Display lore for a single-item trade. Old shop lines are stripped, then the trade line with
     * amount and item type name and a fixed left-click hint are appended. This filter also catches
     * "Trocar" and "Trade", so a hint of this kind already on the stack is removed before the new
     * one is added.
     */
    private void addTradeLoreToItem(ItemStack item, ItemStack tradeItem, int tradeAmount) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        // Remover linhas antigas de preço e instruções para evitar duplicatas em
        // re-aberturas
        lore.removeIf(line -> {
            String strippedLine = ChatColor.stripColor(line);
            return strippedLine.contains("Preço:") ||
                    strippedLine.contains("Price:") ||
                    strippedLine.contains("Custo:") ||
                    strippedLine.contains("Cost:") ||
                    strippedLine.contains("Troca:") ||
                    strippedLine.contains("Trade:") ||
                    strippedLine.contains("Clique esquerdo:") ||
                    strippedLine.contains("Left click:") ||
                    strippedLine.contains("Clique direito:") ||
                    strippedLine.contains("Right click:") ||
                    strippedLine.contains("Shift + Clique:") ||
                    strippedLine.contains("Shift + Click:") ||
                    strippedLine.contains("Comprar") ||
                    strippedLine.contains("Buy") ||
                    strippedLine.contains("Vender") ||
                    strippedLine.contains("Sell") ||
                    strippedLine.contains("Trocar") ||
                    strippedLine.contains("Trade") ||
                    strippedLine.contains("stack") ||
                    strippedLine.contains("pack") ||
                    strippedLine.contains("máximo possível") ||
                    strippedLine.contains("maximum possible") ||
                    strippedLine.contains("tudo que você tem") ||
                    strippedLine.contains("everything you have") ||
                    strippedLine.contains("points") ||
                    strippedLine.contains("pontos");
        });

        // Adicionar linha de troca
        String tradeLine = langManager.getMessage("item_trade_lore")
                .replace("%trade_amount%", String.valueOf(tradeAmount))
                .replace("%trade_item%", tradeItem.getType().name());

        // Two blank spacer lines bracket the trade line, and only the left-click hint is offered,
        // matching the fixed text.
        lore.add("");
        lore.add(tradeLine);
        lore.add("");
        lore.add(ChatColor.GRAY + "Clique esquerdo: Trocar");

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Same as the single-trade lore, but lists every payment item as "amount x TYPE" under a
     * "Troca:" header, in the map's iteration order.
     */
    private void addMultipleTradeItemsLoreToItem(ItemStack item,
            Map<ItemStack, Integer> tradeItems) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return;

        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        // Remover linhas antigas de preço e instruções para evitar duplicatas em
        // re-aberturas
        lore.removeIf(line -> {
            String strippedLine = ChatColor.stripColor(line);
            return strippedLine.contains("Preço:") ||
                    strippedLine.contains("Price:") ||
                    strippedLine.contains("Custo:") ||
                    strippedLine.contains("Cost:") ||
                    strippedLine.contains("Troca:") ||
                    strippedLine.contains("Trade:") ||
                    strippedLine.contains("Clique esquerdo:") ||
                    strippedLine.contains("Left click:") ||
                    strippedLine.contains("Clique direito:") ||
                    strippedLine.contains("Right click:") ||
                    strippedLine.contains("Shift + Clique:") ||
                    strippedLine.contains("Shift + Click:") ||
                    strippedLine.contains("Comprar") ||
                    strippedLine.contains("Buy") ||
                    strippedLine.contains("Vender") ||
                    strippedLine.contains("Sell") ||
                    strippedLine.contains("Trocar") ||
                    strippedLine.contains("Trade") ||
                    strippedLine.contains("stack") ||
                    strippedLine.contains("pack") ||
                    strippedLine.contains("máximo possível") ||
                    strippedLine.contains("maximum possible") ||
                    strippedLine.contains("tudo que você tem") ||
                    strippedLine.contains("everything you have") ||
                    strippedLine.contains("points") ||
                    strippedLine.contains("pontos");
        });

        // Adicionar título da troca
        lore.add("");
        // The header holds "Troca:", one of the filter words, so it is stripped on a later rebuild
        // rather than repeated.
        lore.add(ChatColor.GOLD + "" + ChatColor.BOLD + "Troca:");

        // Adicionar cada item de troca
        for (Map.Entry<ItemStack, Integer> entry : tradeItems.entrySet()) {
            ItemStack tradeItem = entry.getKey();
            int amount = entry.getValue();
            lore.add(ChatColor.GRAY + "  - " + ChatColor.WHITE + amount + "x " + tradeItem.getType().name());
        }

        lore.add("");
        lore.add(ChatColor.GRAY + "Clique esquerdo: Trocar");

        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    /**
     * Executa os comandos de compra configurados para um item
     * 
     * @param player Jogador que comprou
     * @param itemData Dados do item na loja
     * @param amount Quantidade comprada
     * @param price Preço pago
     */
    private void executePurchaseCommands(Player player, 
                                       Shop.ShopItemData itemData, 
                                       int amount, 
                                       double price) {
        // Runs each configured command with its placeholders filled in. %player_uuid% does not
        // contain "%player%", so replacing %player% first leaves it intact. %price% is printed
        // with two decimals, so 45.0 becomes "45.00". A failing command is logged and the
        // remaining commands still run.
        if (itemData == null || !itemData.hasPurchaseCommands()) {
            return;
        }
        
        List<String> commands = itemData.getPurchaseCommands();
        debugLog("Executando " + commands.size() + " comandos de compra para " + player.getName());
        
        for (String command : commands) {
            // Substituir placeholders
            String processedCommand = command
                .replace("%player%", player.getName())
                .replace("%player_uuid%", player.getUniqueId().toString())
                .replace("%amount%", String.valueOf(amount))
                .replace("%price%", String.format("%.2f", price))
                .replace("%item%", itemData.getItemStack().getType().name())
                .replace("%shop%", shop.getName());
            
            try {
                debugLog("Executando comando: " + processedCommand);
                // Dispatched as the console sender, so the buyer's own permissions do not limit
                // what the command can do.
                plugin.getServer().dispatchCommand(
                    plugin.getServer().getConsoleSender(), 
                    processedCommand
                );
            } catch (Exception e) {
                plugin.getLogger().warning("Erro ao executar comando de compra: " + processedCommand);
                plugin.getLogger().warning("Erro: " + e.getMessage());
            }
        }
    }
}
