/*
 * Plugin entry point. On enable it logs which platform SchedulerUtil detects, then builds the
 * config, language and shop managers. It registers the command executor and the GUI and chat
 * listeners, all sharing one ShopManager, and then loads the shops. On disable it saves every shop
 * and cancels scheduled tasks, and the getters give other classes the shared managers.
 */
package com.norvivel.dklojaplayer2;

import com.norvivel.dklojaplayer2.commands.DKLojaPlayerCommand;
import com.norvivel.dklojaplayer2.listeners.ChatListener;
import com.norvivel.dklojaplayer2.listeners.GUIListener;
import com.norvivel.dklojaplayer2.shop.ShopManager;
import com.norvivel.dklojaplayer2.utils.ConfigManager;
import com.norvivel.dklojaplayer2.utils.LangManager;
import com.norvivel.dklojaplayer2.utils.SchedulerUtil;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Classe principal do plugin DKLojaPlayer2
 */
public class DKLojaplayer2 extends JavaPlugin {
    
    /**
     * Each manager is created once in onEnable, so these fields and their getters hold null until
     * that has run.
     */
    private ShopManager shopManager;
    private LangManager langManager;
    private ConfigManager configManager;
    
    @Override
    public void onEnable() {
        // Detectar servidor (Folia ou Paper/Spigot)
        String serverType = SchedulerUtil.isFolia() ? "Folia" : "Paper/Spigot";
        getLogger().info("Detectado servidor: " + serverType);
        
        // Inicializar gerenciadores
        this.configManager = new ConfigManager(this);
        this.langManager = new LangManager(this);
        this.shopManager = new ShopManager(this);
        
        // Registrar comandos
        getCommand("dklojaplayer").setExecutor(new DKLojaPlayerCommand(this, shopManager));
        
        // Registrar listeners
        getServer().getPluginManager().registerEvents(new GUIListener(this, shopManager), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this, shopManager), this);
        
        // Carregar lojas
        shopManager.loadShops();
        
        getLogger().info("DKLojaPlayer2 foi habilitado com sucesso!");
    }
    
    @Override
    public void onDisable() {
        // Salvar lojas
        if (shopManager != null) {
            shopManager.saveAllShops();
        }
        
        // Cancelar tarefas (compatibilidade Folia/Bukkit)
        SchedulerUtil.cancelTasks(this);
        
        getLogger().info("DKLojaPlayer2 foi desabilitado!");
    }
    
    public ShopManager getShopManager() {
        return shopManager;
    }
    
    public LangManager getLangManager() {
        return langManager;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
}
