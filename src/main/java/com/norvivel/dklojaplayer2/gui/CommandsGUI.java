/*
 * Builds a six-row chest menu for viewing, removing and adding the purchase commands of one item
 * in a shop, and reacts to clicks in it. Opening the menu stores a PendingCommandInfo under the
 * player's UUID in a static map, and handleCommandsClick reads that entry back to find which shop
 * item is being edited. Removing a command changes that item's command list, saves the shop and
 * rebuilds the menu. The add button only sets a flag in isAddingCommand and closes the menu. The
 * close button clears the pending entry.
 */
package com.norvivel.dklojaplayer2.gui;

import com.norvivel.dklojaplayer2.DKLojaplayer2;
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

public class CommandsGUI {
    private final DKLojaplayer2 plugin;
    private final ShopManager shopManager;
    private final Shop shop;
    private final LangManager langManager;

    /**
     * Records which shop, slot and item data a player is editing, so a later click can reach the
     * command list without looking the slot up again.
     */
    public static class PendingCommandInfo {
        private final Shop shop;
        private final int slot;
        private final Shop.ShopItemData itemData;

        public PendingCommandInfo(Shop shop, int slot, Shop.ShopItemData itemData) {
            this.shop = shop;
            this.slot = slot;
            this.itemData = itemData;
        }

        public Shop getShop() { return shop; }
        public int getSlot() { return slot; }
        public Shop.ShopItemData getItemData() { return itemData; }
    }

    /**
     * Static, so it is shared by every CommandsGUI instance and keyed per player; each open
     * overwrites the player's entry, and in this class only the close button removes it.
     */
    public static final Map<UUID, PendingCommandInfo> pendingCommands = new HashMap<>();
    /**
     * Set to true by the add button; nothing in this class reads or clears it.
     */
    public static final Map<UUID, Boolean> isAddingCommand = new HashMap<>();

    public CommandsGUI(DKLojaplayer2 plugin, ShopManager shopManager, Shop shop) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.shop = shop;
        this.langManager = plugin.getLangManager();
    }

    /**
     * If the meta is null, or setting it throws UnsupportedOperationException (which is logged),
     * the plain item is returned with no name or lore.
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
            plugin.getLogger().warning("Mohist compatibility: Could not set ItemMeta for " + material);
        }
        return button;
    }

    public void openCommandsManagementGUI(Player player, int slot) {
        Shop.ShopItemData itemData = shop.getItemDataAtSlot(slot);
        // Returns before anything is stored, so a missing item leaves no pending entry behind.
        if (itemData == null) {
            player.sendMessage(langManager.getMessage("commands_error_item_not_found"));
            return;
        }

        // Stored before the inventory is built or opened, so any click in the new menu can find
        // it.
        pendingCommands.put(player.getUniqueId(), new PendingCommandInfo(shop, slot, itemData));

        String title = langManager.getMessage("commands_gui_title") + itemData.getItemStack().getType().name();
        // 54 slots give six rows, laid out as info at 4, commands at 9-35, examples at 36, add at
        // 40 and close at 44.
        Inventory gui = Bukkit.createInventory(null, 54, title);

        List<String> infoLore = new ArrayList<>();
        infoLore.add(ChatColor.GRAY + "Comandos executam quando");
        infoLore.add(ChatColor.GRAY + "jogador compra este item");
        infoLore.add("");
        infoLore.add(ChatColor.AQUA + "Item: " + ChatColor.WHITE + itemData.getItemStack().getType().name());
        infoLore.add(ChatColor.AQUA + "Comandos: " + ChatColor.WHITE + itemData.getPurchaseCommands().size());

        ItemStack infoItem = createButton(Material.BOOK,
                ChatColor.YELLOW + "" + ChatColor.BOLD + "Comandos Após Compra",
                infoLore);
        gui.setItem(4, infoItem);

        // Command items occupy slots 9-35
        List<String> commands = itemData.getPurchaseCommands();
        // Capped at 27 to fit slots 9-35. With 30 commands, items #1 to #27 fill slots 9 to 35,
        // and the last three stay in the list but are not shown and cannot be clicked off.
        for (int i = 0; i < commands.size() && i < 27; i++) {
            String command = commands.get(i);

            List<String> commandLore = new ArrayList<>();
            commandLore.add(ChatColor.WHITE + command);
            commandLore.add("");
            commandLore.add(ChatColor.RED + "Clique para remover");

            ItemStack commandItem = createButton(Material.PAPER,
                    ChatColor.GREEN + "Comando #" + (i + 1),
                    commandLore);
            // The handler turns the slot back into a list index with slot - 9, so the two offsets
            // must stay equal.
            gui.setItem(9 + i, commandItem);
        }

        List<String> addLore = new ArrayList<>();
        addLore.add(ChatColor.GRAY + "Digite o comando no chat");
        addLore.add("");
        addLore.add(ChatColor.YELLOW + "Placeholders:");
        addLore.add(ChatColor.WHITE + "%player% " + ChatColor.GRAY + "- Nome do jogador");
        addLore.add(ChatColor.WHITE + "%amount% " + ChatColor.GRAY + "- Quantidade comprada");
        addLore.add(ChatColor.WHITE + "%price% " + ChatColor.GRAY + "- Preço pago");
        addLore.add(ChatColor.WHITE + "%item% " + ChatColor.GRAY + "- Tipo do item");

        ItemStack addButton = createButton(Material.LIME_CONCRETE,
                ChatColor.GREEN + "" + ChatColor.BOLD + "Adicionar Comando",
                addLore);
        gui.setItem(40, addButton);

        List<String> closeLore = new ArrayList<>();
        closeLore.add(ChatColor.GRAY + "Salvar e fechar");

        ItemStack closeButton = createButton(Material.BARRIER,
                ChatColor.RED + "" + ChatColor.BOLD + "Fechar",
                closeLore);
        gui.setItem(44, closeButton);

        List<String> helpLore = new ArrayList<>();
        helpLore.add(ChatColor.AQUA + "Dar itens:");
        helpLore.add(ChatColor.WHITE + "give %player% diamond 5");
        helpLore.add("");
        helpLore.add(ChatColor.AQUA + "Permissões:");
        helpLore.add(ChatColor.WHITE + "lp user %player% permission set vip.fly");
        helpLore.add("");
        helpLore.add(ChatColor.AQUA + "Teleportar:");
        helpLore.add(ChatColor.WHITE + "tp %player% 0 100 0");
        helpLore.add("");
        helpLore.add(ChatColor.AQUA + "Broadcast:");
        helpLore.add(ChatColor.WHITE + "broadcast %player% comprou algo!");

        ItemStack helpButton = createButton(Material.ENCHANTED_BOOK,
                ChatColor.YELLOW + "" + ChatColor.BOLD + "Exemplos",
                helpLore);
        gui.setItem(36, helpButton);

        player.openInventory(gui);
    }

    /**
     * Acts by slot and material: command paper, add button or close button. Any other click does
     * nothing. A missing pending entry closes the menu.
     */
    public void handleCommandsClick(Player player, Inventory gui, ItemStack clickedItem, int slot) {
        PendingCommandInfo info = pendingCommands.get(player.getUniqueId());
        if (info == null) {
            player.sendMessage(langManager.getMessage("commands_error_info_not_found"));
            player.closeInventory();
            return;
        }

        // Also checking for PAPER means clicks on empty slots in the command area are ignored.
        if (slot >= 9 && slot <= 35 && clickedItem != null && clickedItem.getType() == Material.PAPER) {
            // For example, slot 12 gives index 3, shown as "Comando #4".
            int commandIndex = slot - 9;
            List<String> commands = info.getItemData().getPurchaseCommands();

            // Guards against the list having shrunk after the menu was drawn, which would make
            // remove throw.
            if (commandIndex < commands.size()) {
                // commandIndex is an int, so this removes by position, and later commands shift
                // down one index.
                String removedCommand = commands.remove(commandIndex);
                // Each removal is saved at once, which is why the close button below does not
                // save.
                shopManager.saveShop(info.getShop());

                player.sendMessage(langManager.getMessage("commands_removed_success"));

                Map<String, String> replacements = new HashMap<>();
                replacements.put("%command%", removedCommand);
                player.sendMessage(langManager.getMessage("commands_removed_info", replacements));

                player.closeInventory();
                // Rebuilding from the current list renumbers the remaining commands to match their
                // new indices, and it also stores a fresh pending entry.
                openCommandsManagementGUI(player, info.getSlot());
            }
            return;
        }

        if (slot == 40 && clickedItem != null && clickedItem.getType() == Material.LIME_CONCRETE) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[COMMANDS DEBUG] Botão adicionar comando clicado");
                plugin.getLogger().info("[COMMANDS DEBUG] Setando isAddingCommand para " + player.getName());
            }
            // The pendingCommands entry is kept, so the item being edited is still on record after
            // the menu closes.
            isAddingCommand.put(player.getUniqueId(), true);
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[COMMANDS DEBUG] isAddingCommand agora contém: " + isAddingCommand.keySet());
            }
            player.closeInventory();
            player.sendMessage(langManager.getMessage("commands_enter_command"));
            player.sendMessage(langManager.getMessage("commands_enter_example"));
            player.sendMessage(langManager.getMessage("commands_enter_cancel"));
            return;
        }

        if (slot == 44 && clickedItem != null && clickedItem.getType() == Material.BARRIER) {
            // Dropping the entry means later clicks without a new open report that the info is
            // missing.
            pendingCommands.remove(player.getUniqueId());
            player.closeInventory();
            player.sendMessage(langManager.getMessage("commands_saved"));
            return;
        }
    }

    /**
     * True only for the four control materials; the PAPER command entries are not counted. BOOK
     * and ENCHANTED_BOOK cover the info item and the examples button.
     */
    public boolean isControlItem(ItemStack item) {
        if (item == null) return false;

        Material type = item.getType();
        return type == Material.LIME_CONCRETE ||
               type == Material.BARRIER ||
               type == Material.ENCHANTED_BOOK ||
               type == Material.BOOK;
    }
}
