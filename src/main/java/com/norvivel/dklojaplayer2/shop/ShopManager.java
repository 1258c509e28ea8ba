/*
 * Keeps every shop of the plugin in an in-memory map and mirrors it to shops.yml in the plugin's
 * data folder through Bukkit's YAML configuration API. Names go through two normalizations from
 * TextColorUtil: the lookup form keys the map, and the storage form names the section under
 * "shops" in the file. A scan by each section's stored "name" field connects the two when a
 * section sits under another key. The constructor only opens the file, so shops reach the map once
 * loadShops or reloadShops parses it, while reloadShop rereads the file and rebuilds a single
 * shop. saveShop and deleteShop edit the shared shopsConfig tree and then write the whole file
 * through saveConfig.
 */
package com.norvivel.dklojaplayer2.shop;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
import com.norvivel.dklojaplayer2.utils.TextColorUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopManager {

    /**
     * Supplies the data folder, the logger and the config manager whose debug flag is checked
     * before every [DEBUG] log line.
     */
    private final DKLojaplayer2 plugin;
    /**
     * Keyed by the lookup form of each shop name, never the raw name, so every access goes through
     * getLookupKey; two names with the same lookup form are treated as one shop.
     */
    private final Map<String, Shop> shops;
    private File shopsFile;
    /**
     * Replaced wholesale by reloadShop and reloadShops; saveShop and deleteShop mutate whichever
     * tree is current, and saveConfig writes all of it.
     */
    private FileConfiguration shopsConfig;

    /**
     * Opens shops.yml right away but parses no shops; the map stays empty until loadShops or
     * reloadShops is called.
     */
    public ShopManager(DKLojaplayer2 plugin) {
        this.plugin = plugin;
        this.shops = new HashMap<>();
        this.setupShopsFile();
    }

    private void setupShopsFile() {
        this.shopsFile = new File(this.plugin.getDataFolder(), "shops.yml");
        // A missing file is first created from the copy bundled with the plugin, after making sure
        // the data folder exists, so the load below always has a file to read.
        if (!this.shopsFile.exists()) {
            this.plugin.getDataFolder().mkdirs();
            this.plugin.saveResource("shops.yml", false);
        }
        this.shopsConfig = YamlConfiguration.loadConfiguration(this.shopsFile);
    }

    /**
     * Normalized form used for every map key and every name comparison; its exact rules live in
     * TextColorUtil.
     */
    private String getLookupKey(String name) {
        return TextColorUtil.toLookupKey(name);
    }

    /**
     * Normalized form used as the YAML section key when a shop is written; it can differ from the
     * lookup form, which is why sections are also matched by their name field.
     */
    private String getStorageKey(String name) {
        return TextColorUtil.toStorageKey(name);
    }

    // Finds the section a shop is stored under, also matching sections saved under another key variant of the same name.
    private String findStoredSectionKey(String name) {
        String lookupKey = this.getLookupKey(name);
        String storageKey = this.getStorageKey(name);
        ConfigurationSection shopsSection = this.shopsConfig.getConfigurationSection("shops");
        // With no shops section nothing can match, so the storage key is returned as the place a
        // new section would go.
        if (shopsSection == null) {
            return storageKey;
        }
        // A section already at the storage key wins, even if another section also matches by name.
        if (shopsSection.isConfigurationSection(storageKey)) {
            return storageKey;
        }
        for (String sectionKey : shopsSection.getKeys(false)) {
            ConfigurationSection shopSection = shopsSection.getConfigurationSection(sectionKey);
            // An entry that is not a section, or a section without a name field, is compared by
            // its key alone.
            String configuredName = shopSection != null ? shopSection.getString("name", sectionKey) : sectionKey;
            // A section matches when either its stored name or its key reduces to the same lookup
            // form, and the first match in key order is returned; for example, if no section
            // exists at the storage key but a section under another key stores a name with the
            // same lookup form, that other key is returned.
            if (!lookupKey.equals(this.getLookupKey(configuredName)) && !lookupKey.equals(this.getLookupKey(sectionKey))) continue;
            return sectionKey;
        }
        // No match: the storage key is returned even though no section exists there, so callers
        // reading it get null.
        return storageKey;
    }

    // Drops every other section that resolves to the same shop, keeping only keepSectionKey.
    private void removeDuplicateStoredSections(String shopName, String keepSectionKey) {
        ConfigurationSection shopsSection = this.shopsConfig.getConfigurationSection("shops");
        if (shopsSection == null) {
            return;
        }
        String lookupKey = this.getLookupKey(shopName);
        for (String sectionKey : shopsSection.getKeys(false)) {
            // The kept section is skipped although it matches too; otherwise the shop's own
            // section would be erased.
            if (sectionKey.equals(keepSectionKey)) continue;
            ConfigurationSection shopSection = shopsSection.getConfigurationSection(sectionKey);
            String configuredName = shopSection != null ? shopSection.getString("name", sectionKey) : sectionKey;
            if (!lookupKey.equals(this.getLookupKey(configuredName)) && !lookupKey.equals(this.getLookupKey(sectionKey))) continue;
            // Setting a path to null removes it from the in-memory tree only; nothing reaches disk
            // until saveConfig.
            this.shopsConfig.set("shops." + sectionKey, null);
        }
    }

    /**
     * Registers a new shop in memory only; it is not written to shops.yml until saveShop. Returns
     * null and leaves the existing shop untouched when a shop with the same lookup form is already
     * cached.
     */
    public Shop createShop(String name, UUID ownerId) {
        String lookupKey = this.getLookupKey(name);
        if (this.shops.containsKey(lookupKey)) {
            return null;
        }
        Shop shop = new Shop(name, ownerId);
        this.shops.put(lookupKey, shop);
        return shop;
    }

    /**
     * Reads only the map: a shop present in the file but not yet loaded gives null, as does a null
     * name.
     */
    public Shop getShop(String name) {
        if (name == null) {
            return null;
        }
        return this.shops.get(this.getLookupKey(name));
    }

    /**
     * Rereads the whole file, then rebuilds only the named shop and swaps it into the map. When no
     * section is found or parsing throws, the cached shop under the argument's lookup form is
     * returned instead, which is null if none was cached. Other cached shops are not refreshed,
     * although the tree used by later saves now reflects the file.
     */
    public Shop reloadShop(String name) {
        String lookupKey = this.getLookupKey(name);
        try {
            // If loading throws, the previous tree stays and the lookup below runs against it.
            this.shopsConfig = YamlConfiguration.loadConfiguration(this.shopsFile);
            if (this.plugin.getConfigManager().isDebugEnabled()) {
                this.plugin.getLogger().info("[DEBUG] Arquivo shops.yml recarregado do disco para reloadShop()");
            }
        }
        catch (Exception e) {
            this.plugin.getLogger().log(Level.WARNING, "Erro ao recarregar arquivo shops.yml", e);
        }
        String storedSectionKey = this.findStoredSectionKey(name);
        ConfigurationSection shopSection = this.shopsConfig.getConfigurationSection("shops." + storedSectionKey);
        // A missing section leaves the cached instance, possibly null, in place rather than
        // removing it.
        if (shopSection == null) {
            return this.shops.get(lookupKey);
        }
        try {
            // The stored name wins over the argument, so the map key set at the end comes from the
            // file and can differ from lookupKey when the section was found at the storage key
            // under a differently normalizing name.
            String shopName = shopSection.getString("name", name);
            // A missing owner hands UUID.fromString a null and a malformed one throws
            // IllegalArgumentException; either lands in the outer catch and the cached shop is
            // returned.
            UUID ownerId = UUID.fromString(shopSection.getString("owner"));
            String currencyStr = shopSection.getString("currency", "VAULT");
            String shopTypeStr = shopSection.getString("shopType", "BUY");
            Shop shop = new Shop(shopName, ownerId);
            // Enum names must match exactly; an unknown currency or shop type string throws and
            // aborts the reload the same way.
            shop.setCurrencyType(Shop.CurrencyType.valueOf(currencyStr));
            shop.setShopType(Shop.ShopType.valueOf(shopTypeStr));
            // guiTitle is read first with title as fallback, giving null when neither key exists.
            shop.setGuiTitle(shopSection.getString("guiTitle", shopSection.getString("title", null)));
            ConfigurationSection itemsSection = shopSection.getConfigurationSection("items");
            if (itemsSection != null) {
                for (String slotStr : itemsSection.getKeys(false)) {
                    try {
                        // Slot keys must be integers; a non-numeric key throws
                        // NumberFormatException, which is logged below and skips only that entry.
                        int slot = Integer.parseInt(slotStr);
                        ConfigurationSection itemSection = itemsSection.getConfigurationSection(slotStr);
                        ItemStack item = itemSection.getItemStack("item");
                        // price is read before the item check but used only by the plain-price
                        // branch; an entry without a readable item is skipped entirely.
                        double price = itemSection.getDouble("price", 0.0);
                        if (item == null) continue;
                        Shop.ShopItemData itemData = null;
                        // Both keys must be present; with only one of them and no trade keys, none
                        // of the branches below places the item, so the slot stays empty.
                        if (itemSection.contains("priceVault") && itemSection.contains("pricePoints")) {
                            double priceVault = itemSection.getDouble("priceVault");
                            double pricePoints = itemSection.getDouble("pricePoints");
                            if (this.plugin.getConfigManager().isDebugEnabled()) {
                                this.plugin.getLogger().info("[DEBUG] Recarregando item BOTH - Vault: " + priceVault + ", Points: " + pricePoints);
                            }
                            shop.setItemAtSlotWithBothPrices(slot, item, priceVault, pricePoints);
                            itemData = shop.getItemDataAtSlot(slot);
                        }
                        // These branches are separate ifs, not else-ifs: each applicable setter is
                        // called on the same slot in the order both prices, tradeItems, tradeItem,
                        // and itemData holds the result of the last one that ran.
                        if (itemSection.contains("tradeItems")) {
                            ConfigurationSection tradeItemsSection = itemSection.getConfigurationSection("tradeItems");
                            // Keyed by ItemStack, so entries whose stacks are equal collapse to
                            // one key and the later amount replaces the earlier.
                            HashMap<ItemStack, Integer> tradeItems = new HashMap<>();
                            for (String tradeIndexStr : tradeItemsSection.getKeys(false)) {
                                ConfigurationSection tradeItemSection = tradeItemsSection.getConfigurationSection(tradeIndexStr);
                                ItemStack tradeItem = tradeItemSection.getItemStack("item");
                                // A missing amount defaults to 1.
                                int tradeAmount = tradeItemSection.getInt("amount", 1);
                                this.plugin.getLogger().info("[LOAD] Carregando tradeItem " + tradeIndexStr + ": " + (tradeItem != null ? tradeItem.getType() : "NULL") + " x" + tradeAmount);
                                if (tradeItem == null) continue;
                                // Strip empty lore/display name so the trade item matches plain items
                                if (tradeItem.hasItemMeta()) {
                                    ItemMeta meta = tradeItem.getItemMeta();
                                    boolean needsUpdate = false;
                                    if (meta.hasLore() && (meta.getLore().isEmpty() || meta.getLore().size() == 1 && meta.getLore().get(0).isEmpty())) {
                                        meta.setLore(null);
                                        needsUpdate = true;
                                    }
                                    if (meta.hasDisplayName() && meta.getDisplayName().isEmpty()) {
                                        meta.setDisplayName(null);
                                        needsUpdate = true;
                                    }
                                    if (needsUpdate) {
                                        try {
                                            tradeItem.setItemMeta(meta);
                                            if (this.plugin.getConfigManager().isDebugEnabled()) {
                                                this.plugin.getLogger().info("[DEBUG] Limpou metadata vazia de: " + tradeItem.getType());
                                            }
                                        }
                                        catch (UnsupportedOperationException e) {
                                            // If the cleaned meta cannot be applied, only a
                                            // warning is logged and the stack keeps its meta as
                                            // read.
                                            this.plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + tradeItem.getType());
                                        }
                                    }
                                }
                                tradeItems.put(tradeItem, tradeAmount);
                                this.plugin.getLogger().info("[LOAD] TradeItem adicionado ao Map - Total agora: " + tradeItems.size());
                            }
                            this.plugin.getLogger().info("[LOAD] Total de tradeItems carregados: " + tradeItems.size());
                            // If every entry lacked its item the map is empty and no setter is
                            // called; with no other price or trade keys the slot then stays empty,
                            // since the plain branch also sees tradeItems.
                            if (!tradeItems.isEmpty()) {
                                if (this.plugin.getConfigManager().isDebugEnabled()) {
                                    this.plugin.getLogger().info("[DEBUG] Recarregando item com múltiplos trades: " + tradeItems.size() + " itens");
                                }
                                shop.setItemAtSlotWithMultipleTrades(slot, item, tradeItems);
                                itemData = shop.getItemDataAtSlot(slot);
                                this.plugin.getLogger().info("[LOAD] Após setItemAtSlotWithMultipleTrades - itemData.getTradeItems().size(): " + (itemData != null ? itemData.getTradeItems().size() : "itemData is null"));
                            }
                        }
                        // Runs after tradeItems, so a slot whose section has both keys, as
                        // saveShop can write, is last set by setItemAtSlotWithTrade.
                        if (itemSection.contains("tradeItem")) {
                            ItemStack tradeItem = itemSection.getItemStack("tradeItem");
                            // A missing tradeAmount defaults to 1.
                            int tradeAmount = itemSection.getInt("tradeAmount", 1);
                            if (this.plugin.getConfigManager().isDebugEnabled()) {
                                this.plugin.getLogger().info("[DEBUG] RELOAD - Carregando TRADE do YAML - tradeAmount lido: " + tradeAmount);
                                this.plugin.getLogger().info("[DEBUG]   - tradeItem: " + (tradeItem != null ? tradeItem.getType() : "null"));
                            }
                            if (tradeItem != null) {
                                if (this.plugin.getConfigManager().isDebugEnabled()) {
                                    this.plugin.getLogger().info("[DEBUG] Recarregando item TRADE");
                                }
                                shop.setItemAtSlotWithTrade(slot, item, tradeItem, tradeAmount);
                                itemData = shop.getItemDataAtSlot(slot);
                                if (this.plugin.getConfigManager().isDebugEnabled() && itemData != null) {
                                    this.plugin.getLogger().info("[DEBUG] RELOAD - Após setItemAtSlotWithTrade:");
                                    this.plugin.getLogger().info("[DEBUG]   - itemData.getTradeAmount(): " + itemData.getTradeAmount());
                                    this.plugin.getLogger().info("[DEBUG]   - itemData.getTradeItems().size(): " + itemData.getTradeItems().size());
                                    for (Map.Entry<ItemStack, Integer> entry : itemData.getTradeItems().entrySet()) {
                                        this.plugin.getLogger().info("[DEBUG]   - TradeItems map: " + entry.getKey().getType() + " x" + entry.getValue());
                                    }
                                }
                            }
                        }
                        // A plain price is used only when none of the four special keys exists; a
                        // missing price gives 0.0.
                        if (!(itemSection.contains("tradeItems") || itemSection.contains("tradeItem") || itemSection.contains("priceVault") || itemSection.contains("pricePoints"))) {
                            if (this.plugin.getConfigManager().isDebugEnabled()) {
                                this.plugin.getLogger().info("[DEBUG] Recarregando item normal com preço: " + price);
                            }
                            shop.setItemAtSlot(slot, item, price);
                            itemData = shop.getItemDataAtSlot(slot);
                        }
                        // Commands attach to whichever itemData the last branch produced and are
                        // dropped when no branch placed the item.
                        if (itemData != null && itemSection.contains("purchaseCommands")) {
                            List<String> commands = itemSection.getStringList("purchaseCommands");
                            itemData.setPurchaseCommands(commands);
                            if (this.plugin.getConfigManager().isDebugEnabled()) {
                                this.plugin.getLogger().info("[DEBUG] Recarregando " + commands.size() + " comandos de compra para o item");
                            }
                        }
                        if (itemData == null || !itemSection.contains("clickCommand")) continue;
                        String clickCommand = itemSection.getString("clickCommand");
                        // isActionItem defaults to false when absent, while saveShop writes true
                        // whenever it stores a click command.
                        boolean isActionItem = itemSection.getBoolean("isActionItem", false);
                        itemData.setClickCommand(clickCommand);
                        itemData.setActionItem(isActionItem);
                        if (!this.plugin.getConfigManager().isDebugEnabled()) continue;
                        this.plugin.getLogger().info("[DEBUG] Recarregando comando de clique: " + clickCommand);
                    }
                    catch (NumberFormatException e) {
                        this.plugin.getLogger().warning("Slot inválido encontrado na loja " + shopName + ": " + slotStr);
                    }
                }
            }
            ConfigurationSection decorativeItemsSection = shopSection.getConfigurationSection("decorativeItems");
            if (decorativeItemsSection != null) {
                for (String slotStr : decorativeItemsSection.getKeys(false)) {
                    try {
                        int slot = Integer.parseInt(slotStr);
                        // Decorative items are stored directly under their slot number with no
                        // price or commands; a null stack is skipped.
                        ItemStack item = decorativeItemsSection.getItemStack(slotStr);
                        if (item == null) continue;
                        shop.setDecorativeItemAtSlot(slot, item);
                    }
                    catch (NumberFormatException e) {
                        this.plugin.getLogger().warning("Slot decorativo inválido encontrado na loja " + shopName + ": " + slotStr);
                    }
                }
            }
            // Replaces any cached instance with the rebuilt one, so callers still holding the old
            // Shop object do not see the reloaded data.
            this.shops.put(this.getLookupKey(shopName), shop);
            if (this.plugin.getConfigManager().isDebugEnabled()) {
                this.plugin.getLogger().info("[DEBUG] Loja " + shopName + " recarregada do arquivo");
            }
            return shop;
        }
        catch (Exception e) {
            this.plugin.getLogger().log(Level.WARNING, "Erro ao recarregar loja: " + name, e);
            return this.shops.get(lookupKey);
        }
    }

    /**
     * Works only when the shop is in the map; a shop present in the file but never loaded returns
     * false and its section stays. On success, the section found for the stored name and any other
     * section resolving to the same name are removed, then the whole file is written.
     */
    public boolean deleteShop(String name) {
        Shop removed = this.shops.remove(this.getLookupKey(name));
        if (removed != null) {
            // Uses the removed shop's own name, which is what saveShop records in each section's
            // name field.
            String storedSectionKey = this.findStoredSectionKey(removed.getName());
            this.shopsConfig.set("shops." + storedSectionKey, null);
            this.removeDuplicateStoredSections(removed.getName(), storedSectionKey);
            this.saveConfig();
            return true;
        }
        return false;
    }

    /**
     * Writes one shop under its storage key, drops sections of the same shop kept under other
     * keys, rewrites the whole file, and registers the shop in the map. Other shops are written
     * exactly as they currently stand in the tree.
     */
    public void saveShop(Shop shop) {
        String storageKey = this.getStorageKey(shop.getName());
        // Done before writing so the shop ends with a single section even if an earlier save used
        // a different key variant.
        this.removeDuplicateStoredSections(shop.getName(), storageKey);
        String shopKey = "shops." + storageKey;
        this.shopsConfig.set(shopKey + ".name", shop.getName());
        this.shopsConfig.set(shopKey + ".owner", shop.getOwnerId().toString());
        this.shopsConfig.set(shopKey + ".currency", shop.getCurrencyType().name());
        this.shopsConfig.set(shopKey + ".shopType", shop.getShopType().name());
        if (shop.getGuiTitle() != null) {
            this.shopsConfig.set(shopKey + ".guiTitle", shop.getGuiTitle());
        } else {
            // Setting null deletes the key, so clearing the title on the shop also clears it on
            // disk.
            this.shopsConfig.set(shopKey + ".guiTitle", null);
        }
        for (Map.Entry<Integer, Shop.ShopItemData> entry : shop.getItemsBySlot().entrySet()) {
            int slot = entry.getKey();
            Shop.ShopItemData itemData = entry.getValue();
            String itemKey = shopKey + ".items." + slot;
            if (this.plugin.getConfigManager().isDebugEnabled()) {
                // Reads the slot's previous state before it is cleared below, for the debug log
                // only.
                boolean hadTradeItems = this.shopsConfig.contains(itemKey + ".tradeItems");
                boolean hadTradeItem = this.shopsConfig.contains(itemKey + ".tradeItem");
                this.plugin.getLogger().info("[DEBUG] Slot " + slot + " - Tinha tradeItems? " + hadTradeItems + ", Tinha tradeItem? " + hadTradeItem);
            }
            // Clear the slot first so stale keys from a previous item type don't linger
            this.shopsConfig.set(itemKey, null);
            this.shopsConfig.set(itemKey + ".item", itemData.getItemStack());
            // Trade data may be written both as a list and as a single trade; the loader reads the
            // list first and the single trade last.
            if (itemData.isItemTrade()) {
                if (!itemData.getTradeItems().isEmpty()) {
                    if (this.plugin.getConfigManager().isDebugEnabled()) {
                        this.plugin.getLogger().info("[DEBUG] Salvando múltiplos itens de troca - Total: " + itemData.getTradeItems().size());
                    }
                    // Indices start at 0 and follow the map's iteration order; the loader uses
                    // them only as keys, so their order does not matter.
                    int tradeIndex = 0;
                    for (Map.Entry<ItemStack, Integer> tradeEntry : itemData.getTradeItems().entrySet()) {
                        if (this.plugin.getConfigManager().isDebugEnabled()) {
                            this.plugin.getLogger().info("[DEBUG]   - Item " + tradeIndex + ": " + tradeEntry.getKey().getType() + " x" + tradeEntry.getValue());
                        }
                        this.shopsConfig.set(itemKey + ".tradeItems." + tradeIndex + ".item", tradeEntry.getKey());
                        this.shopsConfig.set(itemKey + ".tradeItems." + tradeIndex + ".amount", tradeEntry.getValue());
                        ++tradeIndex;
                    }
                }
                // A single trade is written only with a non-null item and a positive amount.
                if (itemData.getTradeItem() != null && itemData.getTradeAmount() > 0) {
                    if (this.plugin.getConfigManager().isDebugEnabled()) {
                        this.plugin.getLogger().info("[DEBUG] Salvando trade SIMPLES - Item: " + itemData.getTradeItem().getType() + " x" + itemData.getTradeAmount());
                    }
                    this.shopsConfig.set(itemKey + ".tradeItem", itemData.getTradeItem());
                    this.shopsConfig.set(itemKey + ".tradeAmount", itemData.getTradeAmount());
                }
            } else if (itemData.hasBothPrices()) {
                if (this.plugin.getConfigManager().isDebugEnabled()) {
                    this.plugin.getLogger().info("[DEBUG] Salvando no YML - priceVault: " + itemData.getPriceVault() + ", pricePoints: " + itemData.getPricePoints());
                }
                this.shopsConfig.set(itemKey + ".priceVault", itemData.getPriceVault());
                this.shopsConfig.set(itemKey + ".pricePoints", itemData.getPricePoints());
                if (this.plugin.getConfigManager().isDebugEnabled()) {
                    this.plugin.getLogger().info("[DEBUG] Valores setados no config. Verificando: priceVault=" + this.shopsConfig.get(itemKey + ".priceVault") + ", pricePoints=" + this.shopsConfig.get(itemKey + ".pricePoints"));
                }
            } else {
                this.shopsConfig.set(itemKey + ".price", itemData.getPrice());
            }
            // Purchase commands are written only when the item has some, so a slot cleared above
            // keeps none otherwise.
            if (itemData.hasPurchaseCommands()) {
                this.shopsConfig.set(itemKey + ".purchaseCommands", itemData.getPurchaseCommands());
            }
            // Click commands persist only for action items with a command; isActionItem is never
            // stored as false.
            if (!itemData.isActionItem() || itemData.getClickCommand() == null) continue;
            this.shopsConfig.set(itemKey + ".clickCommand", itemData.getClickCommand());
            this.shopsConfig.set(itemKey + ".isActionItem", true);
        }
        // Remove stored slots that no longer exist in the shop
        if (this.shopsConfig.contains(shopKey + ".items")) {
            ConfigurationSection itemsSection = this.shopsConfig.getConfigurationSection(shopKey + ".items");
            if (itemsSection != null) {
                for (String slotStr : itemsSection.getKeys(false)) {
                    try {
                        int slot = Integer.parseInt(slotStr);
                        if (shop.getItemsBySlot().containsKey(slot)) continue;
                        this.shopsConfig.set(shopKey + ".items." + slot, null);
                        if (!this.plugin.getConfigManager().isDebugEnabled()) continue;
                        this.plugin.getLogger().info("[DEBUG] Removendo slot " + slot + " que não existe mais");
                    }
                    catch (NumberFormatException e) {
                        // non-numeric keys are left untouched
                    }
                }
            }
        }
        // Decorative items are wiped and rewritten in full, so they need no separate pass for
        // removed slots.
        this.shopsConfig.set(shopKey + ".decorativeItems", null);
        for (Map.Entry<Integer, ItemStack> entry : shop.getDecorativeItemsBySlot().entrySet()) {
            int slot = entry.getKey();
            ItemStack item = entry.getValue();
            String itemKey = shopKey + ".decorativeItems." + slot;
            this.shopsConfig.set(itemKey, item);
        }
        // The file is written before the map entry is set; a failed write is only logged, and the
        // shop is still registered.
        this.saveConfig();
        this.shops.put(this.getLookupKey(shop.getName()), shop);
        if (this.plugin.getConfigManager().isDebugEnabled()) {
            this.plugin.getLogger().info("[DEBUG] saveConfig() chamado. Arquivo deve estar salvo agora.");
        }
    }

    /**
     * Each saveShop call rewrites the entire file and pauses 50 ms, so 20 shops mean 20 full
     * writes and about one second of pauses.
     */
    public void saveAllShops() {
        for (Shop shop : this.shops.values()) {
            this.saveShop(shop);
        }
    }

    /**
     * Parses the current tree into the map without clearing it first, so cached shops stay and
     * those with the same lookup form are overwritten; reloadShops clears beforehand. It does not
     * reread the file but uses the tree loaded by the constructor or the last reload.
     */
    public void loadShops() {
        if (!this.shopsConfig.contains("shops")) {
            return;
        }
        ConfigurationSection shopsSection = this.shopsConfig.getConfigurationSection("shops");
        if (shopsSection == null) {
            return;
        }
        // Each shop is parsed inside its own try, so a bad owner, currency or shop type skips only
        // that shop and the rest still load.
        for (String sectionKey : shopsSection.getKeys(false)) {
            try {
                ConfigurationSection shopSection = shopsSection.getConfigurationSection(sectionKey);
                if (shopSection == null) continue;
                // Without a name field, the section key serves as the shop name.
                String name = shopSection.getString("name", sectionKey);
                UUID ownerId = UUID.fromString(shopSection.getString("owner"));
                String currencyStr = shopSection.getString("currency", "VAULT");
                String shopTypeStr = shopSection.getString("shopType", "BUY");
                Shop shop = new Shop(name, ownerId);
                shop.setCurrencyType(Shop.CurrencyType.valueOf(currencyStr));
                shop.setShopType(Shop.ShopType.valueOf(shopTypeStr));
                shop.setGuiTitle(shopSection.getString("guiTitle", shopSection.getString("title", null)));
                ConfigurationSection itemsSection = shopSection.getConfigurationSection("items");
                if (itemsSection != null) {
                    // Items follow the same layout and branch order as in reloadShop: both prices,
                    // then tradeItems, then tradeItem, then a plain price only when none of those
                    // keys exist.
                    for (String slotStr : itemsSection.getKeys(false)) {
                        try {
                            int slot = Integer.parseInt(slotStr);
                            ConfigurationSection itemSection = itemsSection.getConfigurationSection(slotStr);
                            ItemStack item = itemSection.getItemStack("item");
                            double price = itemSection.getDouble("price", 0.0);
                            if (item == null) continue;
                            Shop.ShopItemData itemData = null;
                            if (itemSection.contains("priceVault") && itemSection.contains("pricePoints")) {
                                double priceVault = itemSection.getDouble("priceVault");
                                double pricePoints = itemSection.getDouble("pricePoints");
                                if (this.plugin.getConfigManager().isDebugEnabled()) {
                                    this.plugin.getLogger().info("[DEBUG] Carregando item BOTH - Vault: " + priceVault + ", Points: " + pricePoints);
                                }
                                shop.setItemAtSlotWithBothPrices(slot, item, priceVault, pricePoints);
                                itemData = shop.getItemDataAtSlot(slot);
                            }
                            if (itemSection.contains("tradeItems")) {
                                ConfigurationSection tradeItemsSection = itemSection.getConfigurationSection("tradeItems");
                                // Equal ItemStack keys collapse to one entry, keeping the amount
                                // read last.
                                HashMap<ItemStack, Integer> tradeItems = new HashMap<>();
                                for (String tradeIndexStr : tradeItemsSection.getKeys(false)) {
                                    ConfigurationSection tradeItemSection = tradeItemsSection.getConfigurationSection(tradeIndexStr);
                                    ItemStack tradeItem = tradeItemSection.getItemStack("item");
                                    int tradeAmount = tradeItemSection.getInt("amount", 1);
                                    if (tradeItem == null) continue;
                                    // Strip empty lore/display name so the trade item matches plain items
                                    if (tradeItem.hasItemMeta()) {
                                        ItemMeta meta = tradeItem.getItemMeta();
                                        boolean needsUpdate = false;
                                        if (meta.hasLore() && (meta.getLore().isEmpty() || meta.getLore().size() == 1 && meta.getLore().get(0).isEmpty())) {
                                            meta.setLore(null);
                                            needsUpdate = true;
                                        }
                                        if (meta.hasDisplayName() && meta.getDisplayName().isEmpty()) {
                                            meta.setDisplayName(null);
                                            needsUpdate = true;
                                        }
                                        if (needsUpdate) {
                                            try {
                                                tradeItem.setItemMeta(meta);
                                                if (this.plugin.getConfigManager().isDebugEnabled()) {
                                                    this.plugin.getLogger().info("[DEBUG] Limpou metadata vazia de: " + tradeItem.getType());
                                                }
                                            }
                                            catch (UnsupportedOperationException e) {
                                                this.plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + tradeItem.getType());
                                            }
                                        }
                                    }
                                    tradeItems.put(tradeItem, tradeAmount);
                                }
                                if (!tradeItems.isEmpty()) {
                                    if (this.plugin.getConfigManager().isDebugEnabled()) {
                                        this.plugin.getLogger().info("[DEBUG] Carregando item com múltiplos trades: " + tradeItems.size() + " itens");
                                    }
                                    shop.setItemAtSlotWithMultipleTrades(slot, item, tradeItems);
                                    itemData = shop.getItemDataAtSlot(slot);
                                }
                            }
                            // Runs after tradeItems, so this setter decides the slot when a
                            // section has both trade keys.
                            if (itemSection.contains("tradeItem")) {
                                ItemStack tradeItem = itemSection.getItemStack("tradeItem");
                                int tradeAmount = itemSection.getInt("tradeAmount", 1);
                                if (this.plugin.getConfigManager().isDebugEnabled()) {
                                    this.plugin.getLogger().info("[DEBUG] Carregando TRADE do YAML - tradeAmount lido: " + tradeAmount);
                                    this.plugin.getLogger().info("[DEBUG]   - tradeItem: " + (tradeItem != null ? tradeItem.getType() : "null"));
                                }
                                if (tradeItem != null) {
                                    if (this.plugin.getConfigManager().isDebugEnabled()) {
                                        this.plugin.getLogger().info("[DEBUG] Carregando item TRADE");
                                    }
                                    shop.setItemAtSlotWithTrade(slot, item, tradeItem, tradeAmount);
                                    itemData = shop.getItemDataAtSlot(slot);
                                    if (this.plugin.getConfigManager().isDebugEnabled() && itemData != null) {
                                        this.plugin.getLogger().info("[DEBUG] Após setItemAtSlotWithTrade:");
                                        this.plugin.getLogger().info("[DEBUG]   - itemData.getTradeAmount(): " + itemData.getTradeAmount());
                                        this.plugin.getLogger().info("[DEBUG]   - itemData.getTradeItems().size(): " + itemData.getTradeItems().size());
                                        for (Map.Entry<ItemStack, Integer> entry : itemData.getTradeItems().entrySet()) {
                                            this.plugin.getLogger().info("[DEBUG]   - TradeItems map: " + entry.getKey().getType() + " x" + entry.getValue());
                                        }
                                    }
                                }
                            }
                            if (!(itemSection.contains("tradeItems") || itemSection.contains("tradeItem") || itemSection.contains("priceVault") || itemSection.contains("pricePoints"))) {
                                if (this.plugin.getConfigManager().isDebugEnabled()) {
                                    this.plugin.getLogger().info("[DEBUG] Carregando item normal com preço: " + price);
                                }
                                shop.setItemAtSlot(slot, item, price);
                                itemData = shop.getItemDataAtSlot(slot);
                            }
                            if (itemData != null && itemSection.contains("purchaseCommands")) {
                                List<String> commands = itemSection.getStringList("purchaseCommands");
                                itemData.setPurchaseCommands(commands);
                                if (this.plugin.getConfigManager().isDebugEnabled()) {
                                    this.plugin.getLogger().info("[DEBUG] Carregando " + commands.size() + " comandos de compra para o item");
                                }
                            }
                            // A click command is kept only when an item was placed at this slot.
                            if (itemData == null || !itemSection.contains("clickCommand")) continue;
                            String clickCommand = itemSection.getString("clickCommand");
                            boolean isActionItem = itemSection.getBoolean("isActionItem", false);
                            itemData.setClickCommand(clickCommand);
                            itemData.setActionItem(isActionItem);
                            if (!this.plugin.getConfigManager().isDebugEnabled()) continue;
                            this.plugin.getLogger().info("[DEBUG] Carregando comando de clique: " + clickCommand);
                        }
                        catch (NumberFormatException e) {
                            // Only this slot entry is skipped; the shop's other slots and the shop
                            // itself still load.
                            this.plugin.getLogger().warning("Slot inválido encontrado na loja " + sectionKey + ": " + slotStr);
                        }
                    }
                }
                ConfigurationSection decorativeItemsSection = shopSection.getConfigurationSection("decorativeItems");
                if (decorativeItemsSection != null) {
                    for (String slotStr : decorativeItemsSection.getKeys(false)) {
                        try {
                            int slot = Integer.parseInt(slotStr);
                            ItemStack item = decorativeItemsSection.getItemStack(slotStr);
                            if (item == null) continue;
                            shop.setDecorativeItemAtSlot(slot, item);
                        }
                        catch (NumberFormatException e) {
                            this.plugin.getLogger().warning("Slot decorativo inválido encontrado na loja " + sectionKey + ": " + slotStr);
                        }
                    }
                }
                // If two sections resolve to the same lookup form, the one iterated later replaces
                // the earlier in the map.
                this.shops.put(this.getLookupKey(name), shop);
                this.plugin.getLogger().info("Loja carregada: " + name);
            }
            catch (Exception e) {
                this.plugin.getLogger().log(Level.WARNING, "Erro ao carregar loja: " + sectionKey, e);
            }
        }
    }

    /**
     * Clears the map before parsing, so getShop returns null for every shop until loadShops
     * refills it, and shops whose sections now fail to parse drop out of memory.
     */
    public void reloadShops() {
        this.shops.clear();
        this.shopsConfig = YamlConfiguration.loadConfiguration(this.shopsFile);
        this.loadShops();
    }

    /**
     * Serializes the entire tree to shops.yml, so it persists every pending change, not only the
     * caller's shop.
     */
    private void saveConfig() {
        try {
            if (this.plugin.getConfigManager().isDebugEnabled()) {
                this.plugin.getLogger().info("[DEBUG] Salvando arquivo... Path: " + this.shopsFile.getAbsolutePath());
                this.plugin.getLogger().info("[DEBUG] Stack trace:");
                // With debug on, the current call stack is logged line by line to show which
                // caller triggered the write.
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    this.plugin.getLogger().info("[DEBUG]   " + element.toString());
                }
            }
            this.shopsConfig.save(this.shopsFile);
            // Short pause after writing before continuing
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored so code further up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            if (this.plugin.getConfigManager().isDebugEnabled()) {
                this.plugin.getLogger().info("[DEBUG] Arquivo salvo com sucesso! Aguardando flush do disco...");
            }
        }
        catch (IOException e) {
            // The error is logged and not rethrown, so saveShop and deleteShop carry on as if the
            // write had succeeded.
            this.plugin.getLogger().log(Level.SEVERE, "Não foi possível salvar o arquivo shops.yml", e);
        }
    }

    /**
     * Returns a new HashMap of the same entries: adding or removing keys leaves the manager's map
     * unchanged, but the Shop values are the same objects it holds, so changes to them are visible
     * to the manager.
     */
    public Map<String, Shop> getAllShops() {
        return new HashMap<>(this.shops);
    }
}
