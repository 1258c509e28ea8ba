/*
 * Builds a six-row chest inventory where a shop's decorative items can be edited, then writes the
 * edited decorations back to that shop. Opening first reloads the shop's stored data into the held
 * Shop object. Each slot then shows either a copy of the shop item with price lore or a copy of
 * the decoration with marker lore. Saving rebuilds the decoration map from the inventory, keeps
 * decorations hidden under shop items, strips lore and names, and persists through the shop
 * manager. The slot checks let callers decide which slots a player may change.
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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI para adicionar e remover itens decorativos em lojas.
 */
public class ShopDecorativeGUI {
    /**
     * Also bounds every slot loop and slot check, so slots 0 to 53 are the only ones read or
     * written.
     */
    private static final int GUI_SIZE = 54; // 6 fileiras

    private final DKLojaplayer2 plugin;
    private final ShopManager shopManager;
    private final Shop shop;
    private final LangManager langManager;

    public ShopDecorativeGUI(DKLojaplayer2 plugin, ShopManager shopManager, Shop shop) {
        this.plugin = plugin;
        this.shopManager = shopManager;
        this.shop = shop;
        this.langManager = plugin.getLangManager();
    }

    /**
     * Abre a GUI de decoração para o jogador.
     */
    public void openDecorativeGUI(Player player) {
        // If the reload returns null, the view is built from the data already held in memory.
        reloadShopData();

        String title = langManager.colorize(langManager.getMessage("decorative_gui_title_prefix") + shop.getName());
        Inventory gui = Bukkit.createInventory(null, GUI_SIZE, title);

        // A shop item wins over a decoration in the same slot: only the shop item is shown, and
        // the decoration stays hidden until save restores it.
        for (int slot = 0; slot < GUI_SIZE; slot++) {
            Shop.ShopItemData itemData = shop.getItemDataAtSlot(slot);
            if (itemData != null) {
                // Works on a clone so the added lore never reaches the stored shop item.
                ItemStack displayItem = itemData.getItemStack().clone();
                addShopItemPreviewLore(displayItem, itemData);
                gui.setItem(slot, displayItem);
                continue;
            }

            ItemStack decorativeItem = shop.getDecorativeItemAtSlot(slot);
            if (decorativeItem != null) {
                ItemStack displayItem = decorativeItem.clone();
                addDecorativeLore(displayItem);
                gui.setItem(slot, displayItem);
            }
        }

        player.openInventory(gui);
    }

    /**
     * Salva os itens da GUI como decorativos, preservando as decorações
     * que ficam sob os itens da loja, e grava a loja.
     */
    public void saveDecorativeItemsFromGUI(Inventory gui) {
        // Takes a snapshot before clearing, because the decorations under shop items can only be
        // restored from this copy once the map is emptied.
        Map<Integer, ItemStack> previousDecorativeItems = new HashMap<>(shop.getDecorativeItemsBySlot());
        shop.getDecorativeItemsBySlot().clear();

        // A smaller inventory leaves later slots without decorations, since the map was already
        // cleared.
        int slotsToSave = Math.min(gui.getSize(), GUI_SIZE);
        for (int slot = 0; slot < slotsToSave; slot++) {
            // Whatever sits in a shop item slot of the inventory is ignored. For example, if slot
            // 4 held a shop item and a stone decoration, the stone is kept.
            if (shop.getItemDataAtSlot(slot) != null) {
                ItemStack hiddenDecoration = previousDecorativeItems.get(slot);
                if (hiddenDecoration != null && hiddenDecoration.getType() != Material.AIR) {
                    shop.setDecorativeItemAtSlot(slot, hiddenDecoration);
                }
                continue;
            }

            ItemStack item = gui.getItem(slot);
            // Empty or air slots get no entry, so taking an item out in the GUI deletes that
            // decoration.
            if (item != null && item.getType() != Material.AIR) {
                // Cloned and cleaned so the saved copy carries none of the marker lore added for
                // display.
                ItemStack cleanItem = item.clone();
                cleanDecorativeItemForShop(cleanItem);
                shop.setDecorativeItemAtSlot(slot, cleanItem);
            }
        }
        // Saves only after the whole map is rebuilt.
        shopManager.saveShop(shop);
    }

    /**
     * Verifica se o slot ainda é um item da loja.
     */
    public boolean isShopItemSlot(int slot) {
        return slot >= 0 && slot < GUI_SIZE && shop.getItemDataAtSlot(slot) != null;
    }

    /**
     * Verifica se o slot pode ser alterado no modo de decoração.
     * Slots com itens da loja não são editáveis.
     */
    public boolean isEditableDecorativeSlot(int slot) {
        // Negative slots and slots past 53 are never editable.
        return slot >= 0 && slot < GUI_SIZE && !isShopItemSlot(slot);
    }

    /**
     * Adiciona informações visuais no item decorativo.
     */
    private void addDecorativeLore(ItemStack item) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;

            List<String> lore = meta.getLore();
            if (lore == null) {
                lore = new ArrayList<>();
            } else {
                // Copies the lore into a new list before editing it, and drops old marker lines
                // first so repeated marking doesn't stack the block twice.
                lore = new ArrayList<>(lore);
                removeGuiMarkerLore(lore);
            }

            lore.addAll(Arrays.asList(
                "",
                ChatColor.YELLOW + "* Item Decorativo *",
                ChatColor.GRAY + "Este item e apenas visual",
                ChatColor.GRAY + "Nao pode ser comprado/vendido",
                "",
                ChatColor.RED + "Clique direito vazio: " + ChatColor.WHITE + "Remover"
            ));

            meta.setLore(lore);
            item.setItemMeta(meta);
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility: Could not set decorative lore for " + item.getType());
        }
    }

    /**
     * Remove qualquer traço de item de loja antes de salvar o item puramente decorativo.
     */
    private void cleanDecorativeItemForShop(ItemStack item) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;

            // Clears all lore and sets the display name to a single space, so the saved decoration
            // shows a blank name.
            meta.setLore(null);
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility: Could not clean decorative item for " + item.getType());
        }
    }

    /**
     * Mostra o item real da loja junto ao lore informativo da decoração.
     */
    private void addShopItemPreviewLore(ItemStack item, Shop.ShopItemData itemData) {
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return;

            List<String> lore = meta.getLore();
            if (lore == null) {
                lore = new ArrayList<>();
            } else {
                lore = new ArrayList<>(lore);
            }

            lore.add("");
            lore.add(ChatColor.GOLD + "Item da loja");
            // Trade items show a cost line when there is a single trade item, for example amount 3
            // of DIAMOND gives "Custo: 3x DIAMOND". Otherwise a trade type line is shown.
            // Non-trade items show both prices when both exist, or else the single price.
            if (itemData.isItemTrade()) {
                if (itemData.hasMultipleTradeItems()) {
                    lore.add(ChatColor.GRAY + "Tipo: troca com multiplos itens");
                } else if (itemData.getTradeItem() != null) {
                    lore.add(ChatColor.GRAY + "Custo: " + ChatColor.YELLOW + itemData.getTradeAmount() + "x " + itemData.getTradeItem().getType().name());
                } else {
                    lore.add(ChatColor.GRAY + "Tipo: troca");
                }
            } else if (itemData.hasBothPrices()) {
                lore.add(ChatColor.GRAY + "Preco: " + ChatColor.GREEN + "$" + itemData.getPriceVault() + ChatColor.GRAY + " ou " + ChatColor.AQUA + itemData.getPricePoints() + " pontos");
            } else {
                lore.add(ChatColor.GRAY + "Preco: " + ChatColor.GREEN + itemData.getPrice());
            }
            // Existing lore is kept as is here; these lines are only appended.
            lore.add(ChatColor.RED + "Slot bloqueado para decoracao");

            meta.setLore(lore);
            item.setItemMeta(meta);
        } catch (UnsupportedOperationException e) {
            plugin.getLogger().warning("Mohist compatibility: Could not set shop preview lore for " + item.getType());
        }
    }

    private void removeGuiMarkerLore(List<String> lore) {
        // Compares color-stripped text, so colored and plain versions both match. Fixed lines need
        // an exact match, while lines carrying values match on a substring. That means any lore
        // line containing "Preco:" or "Custo:" is removed too.
        lore.removeIf(line -> {
            String stripped = ChatColor.stripColor(line);
            return stripped == null
                || stripped.equals("* Item Decorativo *")
                || stripped.equals("Este item e apenas visual")
                || stripped.equals("Nao pode ser comprado/vendido")
                || stripped.contains("Clique do meio:")
                || stripped.contains("Clique direito vazio:")
                || stripped.equals("Item da loja")
                || stripped.contains("Slot bloqueado para decoracao")
                || stripped.contains("Tipo: troca")
                || stripped.contains("Preco:")
                || stripped.contains("Custo:");
        });
    }

    private void reloadShopData() {
        // Looks the shop up again by its name. A null result leaves the held data unchanged.
        Shop reloadedShop = shopManager.reloadShop(shop.getName());
        if (reloadedShop == null) return;

        shop.setGuiTitle(reloadedShop.getGuiTitle());
        shop.setShopType(reloadedShop.getShopType());
        shop.setCurrencyType(reloadedShop.getCurrencyType());
        // Clear then putAll so slots deleted in storage also disappear here. The data is copied
        // into the held Shop because the field is final and cannot be replaced.
        shop.getItemsBySlot().clear();
        shop.getItemsBySlot().putAll(reloadedShop.getItemsBySlot());
        shop.getDecorativeItemsBySlot().clear();
        shop.getDecorativeItemsBySlot().putAll(reloadedShop.getDecorativeItemsBySlot());
    }
}
