/*
 * Loads the plugin's config.yml at construction and exposes typed getters, each reading the cached
 * configuration with a fallback value when the key is absent. All three reload methods rerun the
 * same load, so later getter calls see the refreshed values.
 */
package com.norvivel.dklojaplayer2.utils;

import com.norvivel.dklojaplayer2.DKLojaplayer2;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    
    private final DKLojaplayer2 plugin;
    private FileConfiguration config;
    
    public ConfigManager(DKLojaplayer2 plugin) {
        this.plugin = plugin;
        loadConfig();
    }
    
    public void loadConfig() {
        // Writes the bundled default file only if none exists, then rereads the file from disk;
        // without reloadConfig, a reload would keep the earlier in-memory values.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }
    
    public String getLanguage() {
        // Any value other than pt-br selects the English messages file in LangManager.
        return config.getString("language", "en");
    }
    
    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }
    
    // Permissões de criação de lojas
    public boolean isCurrencyShopsAdminOnly() {
        // The shop-creation flags default to false when the key is missing, so creation is not
        // restricted to admins.
        return config.getBoolean("shop-creation.currency-shops-admin-only", false);
    }
    
    public boolean isItemTradeShopsAdminOnly() {
        return config.getBoolean("shop-creation.item-trade-shops-admin-only", false);
    }
    
    public boolean isAllShopsAdminOnly() {
        return config.getBoolean("shop-creation.all-shops-admin-only", false);
    }
    
    // Configurações de pagamento
    public boolean shouldPayShopOwner() {
        return config.getBoolean("shop-payments.pay-shop-owner", true);
    }
    
    public boolean shouldNotifyOwnerOnSale() {
        return config.getBoolean("shop-payments.notify-owner-on-sale", true);
    }
    
    // Configurações de estoque
    public boolean shouldRemoveItemAfterPurchase() {
        return config.getBoolean("shop-stock.remove-item-after-purchase", false);
    }
    
    public boolean shouldNotifyOwnerOnStockRemoval() {
        return config.getBoolean("shop-stock.notify-owner-on-stock-removal", true);
    }
    
    public void reloadConfiguration() {
        loadConfig();
    }
    
    public void reload() {
        loadConfig();
    }
    
}
