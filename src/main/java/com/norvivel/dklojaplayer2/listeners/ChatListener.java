/*
 * Captures chat messages as input for shop setup while a player has a pending configuration step,
 * and cancels those messages so they never reach public chat. onPlayerChat checks pending states
 * in a fixed priority: a purchase command flagged in CommandsGUI.isAddingCommand, then a
 * right-click command in pendingClickCommand, then an item price in GUIListener.pendingPrice. A
 * player with none of these chats normally. Each handler clears the pending flag or entry it
 * consumes, saves the shop through ShopManager when something changes, replies to the player and
 * reopens the matching GUI through SchedulerUtil. An item priced in both currencies needs two
 * consecutive messages, and the first price is held in pendingSecondPrice between them.
 */
package com.norvivel.dklojaplayer2.listeners;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
import com.norvivel.dklojaplayer2.gui.CommandsGUI;
import com.norvivel.dklojaplayer2.gui.ItemConfigMenuGUI;
import com.norvivel.dklojaplayer2.gui.ShopAdminGUI;
import com.norvivel.dklojaplayer2.gui.ShopTradeGUI;
import com.norvivel.dklojaplayer2.shop.Shop;
import com.norvivel.dklojaplayer2.shop.ShopManager;
import com.norvivel.dklojaplayer2.utils.LangManager;
import com.norvivel.dklojaplayer2.utils.SchedulerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener para capturar entrada de chat durante a configuração das lojas
 */
public class ChatListener implements Listener {
    private final DKLojaplayer2 plugin;
    private final ShopManager shopManager;
    private final LangManager langManager;
    // Map para armazenar preços temporários (preço vault) enquanto aguarda preço de pontos
    public static final Map<UUID, Double> pendingSecondPrice = new HashMap<>();
    // Map para armazenar dados de comando de clique pendentes
    public static final Map<UUID, PendingClickCommandInfo> pendingClickCommand = new HashMap<>();

    /**
     * Immutable snapshot of the shop, item and slot being configured, kept so the item config menu
     * can be reopened on the same slot after the command is entered.
     */
    public static class PendingClickCommandInfo {
        private final Shop shop;
        private final ItemStack item;
        private final int slot;

        public PendingClickCommandInfo(Shop shop, ItemStack item, int slot) {
            this.shop = shop;
            this.item = item;
            this.slot = slot;
        }

        public Shop getShop() { return shop; }
        public ItemStack getItem() { return item; }
        public int getSlot() { return slot; }
    }

    public ChatListener(DKLojaplayer2 plugin, ShopManager shopManager) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.langManager = plugin.getLangManager();
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Trimming here means keywords such as "cancel" still match when the player adds leading
        // or trailing spaces.
        String message = event.getMessage().trim();

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("[CHAT DEBUG] Mensagem recebida de " + player.getName() + ": " + message);
            plugin.getLogger().info("[CHAT DEBUG] isAddingCommand contém jogador? " + CommandsGUI.isAddingCommand.containsKey(player.getUniqueId()));
            plugin.getLogger().info("[CHAT DEBUG] pendingPrice contém jogador? " + GUIListener.pendingPrice.containsKey(player.getUniqueId()));
        }

        // Verifica se o jogador está aguardando comando para execução de ações
        if (CommandsGUI.isAddingCommand.containsKey(player.getUniqueId())) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[CHAT DEBUG] Processando como comando");
            }
            event.setCancelled(true);
            handleCommandInput(player, message);
            return;
        }

        // Verifica se o jogador está aguardando comando de clique direito
        if (pendingClickCommand.containsKey(player.getUniqueId())) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[CHAT DEBUG] Processando como comando de clique");
            }
            event.setCancelled(true);
            handleClickCommandInput(player, message);
            return;
        }

        // Verifica se o jogador está aguardando definir preço de item
        if (!GUIListener.pendingPrice.containsKey(player.getUniqueId())) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[CHAT DEBUG] Nenhum evento pendente, permitindo chat normal");
            }
            return; // Deixa a mensagem passar normalmente
        }

        // Cancela a mensagem pública
        event.setCancelled(true);

        // Remove do mapa de pendências
        ShopAdminGUI.PendingPriceInfo priceInfo = GUIListener.pendingPrice.remove(player.getUniqueId());

        // Verifica se o jogador quer cancelar
        String cancelKeyword = langManager.getMessage("chat_listener_cancel_keyword");
        if (message.equalsIgnoreCase(cancelKeyword)) {
            pendingSecondPrice.remove(player.getUniqueId()); // Limpa preço temporário
            player.sendMessage(langManager.getMessage("chat_listener_price_cancelled"));
            // Reabre a GUI
            SchedulerUtil.runTaskForEntity(plugin, player, () -> {
                ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, priceInfo.getShop());
                adminGUI.openShopItemConfigGUI(player);
            });
            return;
        }

        // Tenta converter o preço
        double price;
        try {
            // Accepts a comma as the decimal separator: "12,5" becomes "12.5" and parses to 12.5.
            // Text such as "abc" throws and lands in the catch below.
            price = Double.parseDouble(message.replace(",", "."));
            // Zero is accepted; only values below zero are rejected.
            if (price < 0) {
                pendingSecondPrice.remove(player.getUniqueId()); // Limpa preço temporário
                player.sendMessage(langManager.getMessage("chat_listener_invalid_price_negative"));
                // Reabre a GUI
                SchedulerUtil.runTaskForEntity(plugin, player, () -> {
                    ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, priceInfo.getShop());
                    adminGUI.openShopItemConfigGUI(player);
                });
                return;
            }
        } catch (NumberFormatException e) {
            pendingSecondPrice.remove(player.getUniqueId()); // Limpa preço temporário
            player.sendMessage(langManager.getMessage("chat_listener_invalid_price_format"));
            // Reabre a GUI
            SchedulerUtil.runTaskForEntity(plugin, player, () -> {
                ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, priceInfo.getShop());
                adminGUI.openShopItemConfigGUI(player);
            });
            return;
        }

        // Pega as informações do pendências
        Shop shop = priceInfo.getShop();
        ItemStack item = priceInfo.getItem();
        int slot = priceInfo.getSlot();
        boolean itemIsBoth = priceInfo.isBothCurrency();

        // Se a loja for de escambo, abre a GUI de trade
        if (shop.getCurrencyType() == Shop.CurrencyType.ITEM) {
            SchedulerUtil.runTaskForEntity(plugin, player, () -> {
                ShopTradeGUI tradeGUI = new ShopTradeGUI(plugin, shopManager, shop);
                // Adiciona o item aos pendings do trade GUI
                ShopTradeGUI.pendingTrades.put(player.getUniqueId(),
                    new ShopTradeGUI.PendingTradeInfo(shop, item, slot));
                tradeGUI.openTradeConfigGUI(player, item, slot);
            });
            return;
        }

        // Lógica para item com ambas as moedas
        if (itemIsBoth) {
            // Se ainda não temos o preço do Vault, este é o preço do Vault
            if (!pendingSecondPrice.containsKey(player.getUniqueId())) {
                pendingSecondPrice.put(player.getUniqueId(), price);
                // Pergunta pelo preço de pontos
                Map<String, String> replacements = new HashMap<>();
                replacements.put("%vault_price%", String.format("%.2f", price));
                replacements.put("%cancel_keyword%", langManager.getMessage("chat_listener_cancel_keyword"));
                player.sendMessage(langManager.getMessage("chat_listener_enter_points_price", replacements));
                // Putting priceInfo back makes the next chat message reach this method again, this
                // time as the points price.
                GUIListener.pendingPrice.put(player.getUniqueId(), priceInfo); // Mantém o item pendente
                return;
            }

            // Se já temos o preço do Vault, agora temos o preço de pontos
            double priceVault = pendingSecondPrice.remove(player.getUniqueId());
            double pricePoints = price;

            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Salvando item BOTH com Vault: " + priceVault + ", Points: " + pricePoints);
            }
            shop.setItemAtSlotWithBothPrices(slot, item, priceVault, pricePoints);
            shopManager.saveShop(shop);

            Map<String, String> replacements = new HashMap<>();
            replacements.put("%item_name%", item.getType().name());
            replacements.put("%vault_price%", String.format("%.2f", priceVault));
            replacements.put("%points_price%", String.format("%.0f", pricePoints));
            replacements.put("%slot%", String.valueOf(slot));
            player.sendMessage(langManager.getMessage("chat_listener_both_prices_set", replacements));

            // Reabre a GUI
            SchedulerUtil.runTaskForEntity(plugin, player, () -> {
                ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, shop);
                adminGUI.openShopItemConfigGUI(player);
            });
            return;
        }

        // Salva o preço no slot para uma única moeda
        Shop.CurrencyType specificCurrency = priceInfo.getSpecificCurrency();
        if (specificCurrency != null) {
            // Moeda específica definida para este item
            if (specificCurrency == Shop.CurrencyType.VAULT) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Salvando item com Vault: " + price + ", Points: -1");
                }
                shop.setItemAtSlotWithBothPrices(slot, item, price, -1);
            } else if (specificCurrency == Shop.CurrencyType.PLAYERPOINTS) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[DEBUG] Salvando item com Vault: -1, Points: " + price);
                }
                shop.setItemAtSlotWithBothPrices(slot, item, -1, price);
            }
        } else {
            // Loja de moeda única
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[DEBUG] Salvando item com preço único: " + price);
            }
            // A null specific currency falls through to the shop's single-price setter.
            shop.setItemAtSlot(slot, item, price);
        }
        // Reached for both the specific-currency and single-currency paths, so the shop is
        // persisted once after whichever setter ran.
        shopManager.saveShop(shop);

        Map<String, String> replacements = new HashMap<>();
        replacements.put("%item_name%", item.getType().name());
        replacements.put("%price%", String.format("%.2f", price));
        replacements.put("%slot%", String.valueOf(slot));
        player.sendMessage(langManager.getMessage("chat_listener_price_set", replacements));

        // Reabre a GUI
        SchedulerUtil.runTaskForEntity(plugin, player, () -> {
            ShopAdminGUI adminGUI = new ShopAdminGUI(plugin, shopManager, shop);
            adminGUI.openShopItemConfigGUI(player);
        });
    }

    /**
     * Handles a purchase command typed while CommandsGUI.isAddingCommand holds the player. The
     * message is appended to the item's purchase commands as typed, apart from the trimming.
     */
    private void handleCommandInput(Player player, String message) {
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("[CHAT DEBUG] handleCommandInput chamado para " + player.getName());
            plugin.getLogger().info("[CHAT DEBUG] Mensagem: " + message);
        }

        // Remove do mapa de pendências
        CommandsGUI.isAddingCommand.remove(player.getUniqueId());
        CommandsGUI.PendingCommandInfo info = CommandsGUI.pendingCommands.get(player.getUniqueId());

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("[CHAT DEBUG] PendingCommandInfo: " + (info != null ? "encontrado" : "NULL"));
        }

        // Without the stored info there is no shop or slot to reopen, so the player only receives
        // an error.
        if (info == null) {
            player.sendMessage(langManager.getMessage("commands_error_info_not_found"));
            return;
        }

        // Verifica se o jogador quer cancelar
        if (message.equalsIgnoreCase("cancelar") || message.equalsIgnoreCase("cancel")) {
            player.sendMessage(langManager.getMessage("trade_cancelled"));

            // Reabre a GUI
            SchedulerUtil.runTaskForEntity(plugin, player, () -> {
                CommandsGUI commandsGUI = new CommandsGUI(plugin, shopManager, info.getShop());
                commandsGUI.openCommandsManagementGUI(player, info.getSlot());
            });
            return;
        }

        // Adiciona o comando aos dados do item
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("[CHAT DEBUG] Adicionando comando: " + message);
        }
        // The shop is saved right after the command is appended, so the change persists before the
        // management GUI is reopened.
        info.getItemData().addPurchaseCommand(message);
        shopManager.saveShop(info.getShop());

        player.sendMessage(langManager.getMessage("commands_added_success"));
        Map<String, String> replacements = new HashMap<>();
        replacements.put("%command%", message);
        player.sendMessage(langManager.getMessage("commands_added_info", replacements));

        // Reabre a GUI
        SchedulerUtil.runTaskForEntity(plugin, player, () -> {
            CommandsGUI commandsGUI = new CommandsGUI(plugin, shopManager, info.getShop());
            commandsGUI.openCommandsManagementGUI(player, info.getSlot());
        });
    }

    /**
     * Handles the right-click command for an item. "cancel" leaves the item unchanged, "remove"
     * clears it, and any other text becomes the command.
     */
    private void handleClickCommandInput(Player player, String message) {
        // remove() consumes the entry, so whatever happens below, the next message from this
        // player goes through normal chat routing again.
        PendingClickCommandInfo info = pendingClickCommand.remove(player.getUniqueId());

        if (info == null) {
            player.sendMessage(ChatColor.RED + "Erro: Informações de configuração não encontradas.");
            return;
        }

        // Only the English keyword is recognised here, compared case-insensitively.
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage(ChatColor.YELLOW + "Configuração de comando de clique cancelada.");

            SchedulerUtil.runTaskForEntity(plugin, player, () -> {
                ItemConfigMenuGUI configMenuGUI = new ItemConfigMenuGUI(plugin, shopManager, info.getShop());
                configMenuGUI.openItemConfigMenu(player, info.getItem(), info.getSlot());
            });
            return;
        }

        // Removing the command also clears the action-item flag, which keeps the flag set only
        // while a click command exists.
        if (message.equalsIgnoreCase("remove")) {
            Shop.ShopItemData itemData = info.getShop().getItemDataAtSlot(info.getSlot());
            // When the slot has no item data, nothing is saved and no success message is sent, but
            // the menu is still reopened below.
            if (itemData != null) {
                itemData.setClickCommand(null);
                itemData.setActionItem(false);
                shopManager.saveShop(info.getShop());
                player.sendMessage(ChatColor.GREEN + "Comando de clique removido com sucesso!");
            }

            SchedulerUtil.runTaskForEntity(plugin, player, () -> {
                ItemConfigMenuGUI configMenuGUI = new ItemConfigMenuGUI(plugin, shopManager, info.getShop());
                configMenuGUI.openItemConfigMenu(player, info.getItem(), info.getSlot());
            });
            return;
        }

        // Salva o comando de clique no item e ativa como item de ação
        Shop.ShopItemData itemData = info.getShop().getItemDataAtSlot(info.getSlot());
        if (itemData != null) {
            // The message is stored as the click command, and the item is flagged as an action
            // item so that a right click runs it.
            itemData.setClickCommand(message);
            itemData.setActionItem(true);
            shopManager.saveShop(info.getShop());
            player.sendMessage(ChatColor.GREEN + "Comando de clique configurado com sucesso!");
            player.sendMessage(ChatColor.GRAY + "Comando: " + ChatColor.WHITE + message);
            player.sendMessage(ChatColor.GRAY + "Agora ao clicar com botão direito neste item, o comando será executado.");
        }

        // Reabre o menu
        SchedulerUtil.runTaskForEntity(plugin, player, () -> {
            ItemConfigMenuGUI configMenuGUI = new ItemConfigMenuGUI(plugin, shopManager, info.getShop());
            configMenuGUI.openItemConfigMenu(player, info.getItem(), info.getSlot());
        });
    }
}
