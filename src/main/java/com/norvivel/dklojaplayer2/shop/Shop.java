/*
 * Models one configurable shop: its name, owner UUID, currency mode, buy/sell direction, an
 * optional GUI title, and two independent slot-indexed maps, one of priced ShopItemData entries
 * and one of plain decorative ItemStacks. ShopItemData bundles every way a slot can be paid for: a
 * single price, a Vault/PlayerPoints pair, one trade item with an amount, or a map of trade items.
 * It also carries purchase commands and a click command. Nothing stops one slot number from
 * appearing in both maps. The map getters return the live maps, so changes made through them
 * change the shop directly.
 */
package com.norvivel.dklojaplayer2.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class Shop {
    
    /**
     * Shop stores one value, defaulting to VAULT; nothing in this class checks that the pricing
     * fields of its items match the chosen mode.
     */
    public enum CurrencyType {
        VAULT, PLAYERPOINTS, ITEM, BOTH
    }
    
    public enum ShopType {
        BUY, SELL
    }
    
    // Classe interna para armazenar dados de item
    public static class ShopItemData {
        private ItemStack itemStack;
        private double price; // Preço para a moeda principal (Vault ou PlayerPoints)
        private boolean isDecorative; // true se o item for decorativo (não comprável)
        private ItemStack tradeItem; // Item para trade (quando currencyType é ITEM)
        private int tradeAmount; // Quantidade do item necessário para trade
        private Double priceVault; // Preço em Vault (usado quando currencyType é BOTH)
        private Double pricePoints; // Preço em PlayerPoints (usado quando currencyType é BOTH)
        private Map<ItemStack, Integer> tradeItems; // Múltiplos itens para trocar
        private List<String> purchaseCommands; // Comandos executados na compra
        private String clickCommand; // Comando executado no clique (Action Item)
        private boolean isActionItem; // true se for um Action Item
        
        /**
         * Each constructor fills one pricing mode and leaves the others neutral (price 0.0, null
         * dual prices and trade item, amount 0, empty collections). isItemTrade and hasBothPrices
         * rely on those neutral values to tell the modes apart.
         */
        public ShopItemData(ItemStack itemStack, double price) {
            this.itemStack = itemStack;
            this.price = price;
            this.isDecorative = false;
            this.tradeItem = null;
            this.tradeAmount = 0;
            this.priceVault = null;
            this.pricePoints = null;
            this.tradeItems = new HashMap<>();
            this.purchaseCommands = new ArrayList<>();
            this.clickCommand = null;
            this.isActionItem = false;
        }
        
        public ShopItemData(ItemStack itemStack, double price, boolean isDecorative) {
            this.itemStack = itemStack;
            this.price = price;
            this.isDecorative = isDecorative;
            this.tradeItem = null;
            this.tradeAmount = 0;
            this.priceVault = null;
            this.pricePoints = null;
            this.tradeItems = new HashMap<>();
            this.purchaseCommands = new ArrayList<>();
            this.clickCommand = null;
            this.isActionItem = false;
        }
        
        /**
         * price stays 0.0 here, so getPriceAtSlot reports 0.0 for trade-only slots.
         */
        public ShopItemData(ItemStack itemStack, ItemStack tradeItem, int tradeAmount) {
            this.itemStack = itemStack;
            this.price = 0.0;
            this.isDecorative = false;
            this.tradeItem = tradeItem;
            this.tradeAmount = tradeAmount;
            this.priceVault = null;
            this.pricePoints = null;
            this.tradeItems = new HashMap<>();
            this.purchaseCommands = new ArrayList<>();
            this.clickCommand = null;
            this.isActionItem = false;
        }
        
        /**
         * The primitives are autoboxed into the Double fields, so hasBothPrices is true for
         * entries built this way.
         */
        public ShopItemData(ItemStack itemStack, double priceVault, double pricePoints) {
            this.itemStack = itemStack;
            this.price = 0.0;
            this.isDecorative = false;
            this.tradeItem = null;
            this.tradeAmount = 0;
            this.priceVault = priceVault;
            this.pricePoints = pricePoints;
            this.tradeItems = new HashMap<>();
            this.purchaseCommands = new ArrayList<>();
            this.clickCommand = null;
            this.isActionItem = false;
        }
        
        /**
         * Stores a copy of the caller's map, so the caller's later edits don't reach this entry; a
         * null map throws NullPointerException.
         */
        public ShopItemData(ItemStack itemStack, Map<ItemStack, Integer> tradeItems) {
            this.itemStack = itemStack;
            this.price = 0.0;
            this.isDecorative = false;
            this.tradeItem = null;
            this.tradeAmount = 0;
            this.priceVault = null;
            this.pricePoints = null;
            this.tradeItems = new HashMap<>(tradeItems);
            this.purchaseCommands = new ArrayList<>();
            this.clickCommand = null;
            this.isActionItem = false;
        }
        
        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }
        
        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }
        
        public boolean isDecorative() { return isDecorative; }
        public void setDecorative(boolean decorative) { this.isDecorative = decorative; }
        
        public ItemStack getTradeItem() { return tradeItem; }
        public void setTradeItem(ItemStack tradeItem) { this.tradeItem = tradeItem; }
        
        public int getTradeAmount() { return tradeAmount; }
        public void setTradeAmount(int tradeAmount) { this.tradeAmount = tradeAmount; }
        
        /**
         * Either trade form counts. For example, a trade item with amount 0 and an empty map gives
         * false, while the same item with amount 3 gives true.
         */
        public boolean isItemTrade() { return (tradeItem != null && tradeAmount > 0) || !tradeItems.isEmpty(); }
        
        // Métodos para múltiplos itens de troca
        public Map<ItemStack, Integer> getTradeItems() { return tradeItems; }
        /**
         * Replaces the map with a copy, like the map constructor, while getTradeItems hands out
         * the live copy.
         */
        public void setTradeItems(Map<ItemStack, Integer> tradeItems) { 
            this.tradeItems = new HashMap<>(tradeItems); 
        }
        /**
         * Follows Map.put, so adding a key equal to an existing one overwrites its amount instead
         * of adding a second entry.
         */
        public void addTradeItem(ItemStack item, int amount) {
            this.tradeItems.put(item, amount);
        }
        public void removeTradeItem(ItemStack item) {
            this.tradeItems.remove(item);
        }
        /**
         * True even for a single entry; this is the same test as the second half of isItemTrade.
         */
        public boolean hasMultipleTradeItems() { return !tradeItems.isEmpty(); }
        
        // Métodos para comandos de compra
        public List<String> getPurchaseCommands() { return purchaseCommands; }
        /**
         * Copies the list, so the caller's later edits don't reach this entry.
         */
        public void setPurchaseCommands(List<String> commands) { 
            this.purchaseCommands = new ArrayList<>(commands); 
        }
        public void addPurchaseCommand(String command) {
            this.purchaseCommands.add(command);
        }
        public void removePurchaseCommand(String command) {
            // List.remove(Object) drops only the first equal command, so duplicates added through
            // addPurchaseCommand need one call each.
            this.purchaseCommands.remove(command);
        }
        public boolean hasPurchaseCommands() { return !purchaseCommands.isEmpty(); }
        
        // Métodos para dupla moeda
        public Double getPriceVault() { return priceVault; }
        public void setPriceVault(Double priceVault) { this.priceVault = priceVault; }
        
        public Double getPricePoints() { return pricePoints; }
        public void setPricePoints(Double pricePoints) { this.pricePoints = pricePoints; }
        
        /**
         * Needs both prices to be set; a single non-null dual price gives false.
         */
        public boolean hasBothPrices() { return priceVault != null && pricePoints != null; }
        
        // Métodos para Action Items
        public String getClickCommand() { return clickCommand; }
        /**
         * A non-empty command switches isActionItem on, but passing null or "" leaves the flag as
         * it was; only setActionItem(false) clears it.
         */
        public void setClickCommand(String clickCommand) { 
            this.clickCommand = clickCommand; 
            if (clickCommand != null && !clickCommand.isEmpty()) {
                this.isActionItem = true;
            }
        }
        public boolean isActionItem() { return isActionItem; }
        public void setActionItem(boolean actionItem) { this.isActionItem = actionItem; }
    }
    
    private String name;
    private CurrencyType currencyType;
    private ShopType shopType; // BUY = jogador compra do shop, SELL = jogador vende para o shop
    /**
     * Slot keys are plain integers and are not range-checked here.
     */
    private Map<Integer, ShopItemData> itemsBySlot;
    private Map<Integer, ItemStack> decorativeItemsBySlot; // Itens decorativos que não são comprados
    private UUID ownerId;
    private String guiTitle;
    
    /**
     * New shops start as VAULT and BUY with no GUI title.
     */
    public Shop(String name, UUID ownerId) {
        this.name = name;
        this.ownerId = ownerId;
        this.itemsBySlot = new HashMap<>();
        this.decorativeItemsBySlot = new HashMap<>();
        this.currencyType = CurrencyType.VAULT;
        this.shopType = ShopType.BUY;
    }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getGuiTitle() { return guiTitle; }
    
    /**
     * Blank or whitespace-only titles collapse to null, so callers need only one check for "no
     * custom title".
     */
    public void setGuiTitle(String guiTitle) {
        if (guiTitle == null || guiTitle.trim().isEmpty()) {
            this.guiTitle = null;
        } else {
            this.guiTitle = guiTitle;
        }
    }
    
    public CurrencyType getCurrencyType() { return currencyType; }
    public void setCurrencyType(CurrencyType currencyType) { this.currencyType = currencyType; }
    
    public ShopType getShopType() { return shopType; }
    public void setShopType(ShopType shopType) { this.shopType = shopType; }
    
    public Map<Integer, ShopItemData> getItemsBySlot() { return itemsBySlot; }
    
    /**
     * Replaces any existing entry, so purchase commands, click command and decorative flag already
     * on that slot are lost.
     */
    public void setItemAtSlot(int slot, ItemStack item, double price) {
        itemsBySlot.put(slot, new ShopItemData(item, price));
    }
    
    /**
     * Unlike setItemAtSlot, this edits an existing entry in place, keeping its price, commands and
     * click command and changing only the item and single trade.
     */
    public void setItemAtSlotWithTrade(int slot, ItemStack item, ItemStack tradeItem, int tradeAmount) {
        ShopItemData existingData = itemsBySlot.get(slot);
        if (existingData != null) {
            existingData.setItemStack(item);
            existingData.setTradeItem(tradeItem);
            existingData.setTradeAmount(tradeAmount);
        } else {
            itemsBySlot.put(slot, new ShopItemData(item, tradeItem, tradeAmount));
        }
    }
    
    /**
     * Also edits in place, replacing the trade map with a copy; an existing single trade item is
     * left set, so both trade forms can coexist.
     */
    public void setItemAtSlotWithMultipleTrades(int slot, ItemStack item, Map<ItemStack, Integer> tradeItems) {
        ShopItemData existingData = itemsBySlot.get(slot);
        if (existingData != null) {
            existingData.setItemStack(item);
            existingData.setTradeItems(tradeItems);
        } else {
            itemsBySlot.put(slot, new ShopItemData(item, tradeItems));
        }
    }
    
    /**
     * Replaces the whole entry, dropping commands and trade data, like setItemAtSlot.
     */
    public void setItemAtSlotWithBothPrices(int slot, ItemStack item, double priceVault, double pricePoints) {
        itemsBySlot.put(slot, new ShopItemData(item, priceVault, pricePoints));
    }
    
    public void removeItemFromSlot(int slot) {
        itemsBySlot.remove(slot);
    }
    
    public ShopItemData getItemDataAtSlot(int slot) {
        return itemsBySlot.get(slot);
    }
    
    /**
     * An empty slot and an entry priced 0.0 both return 0.0, so this cannot tell them apart.
     */
    public double getPriceAtSlot(int slot) {
        ShopItemData data = itemsBySlot.get(slot);
        return data != null ? data.getPrice() : 0.0;
    }
    
    public ItemStack getItemStackAtSlot(int slot) {
        ShopItemData data = itemsBySlot.get(slot);
        return data != null ? data.getItemStack() : null;
    }
    
    public UUID getOwnerId() { return ownerId; }
    public void setOwnerId(UUID ownerId) { this.ownerId = ownerId; }
    
    // Métodos para itens decorativos
    public Map<Integer, ItemStack> getDecorativeItemsBySlot() { return decorativeItemsBySlot; }
    
    /**
     * Writes only the decorative map; a priced entry on the same slot remains in itemsBySlot.
     */
    public void setDecorativeItemAtSlot(int slot, ItemStack item) {
        decorativeItemsBySlot.put(slot, item);
    }
    
    public void removeDecorativeItemFromSlot(int slot) {
        decorativeItemsBySlot.remove(slot);
    }
    
    public ItemStack getDecorativeItemAtSlot(int slot) {
        return decorativeItemsBySlot.get(slot);
    }
    
    public boolean isSlotDecorative(int slot) {
        return decorativeItemsBySlot.containsKey(slot);
    }
}
