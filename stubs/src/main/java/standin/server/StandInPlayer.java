/* Stand-in for the Minecraft server's players (CraftPlayer), written for DKLojaPlayer2's tests and console. */
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player: messages are kept (readable by tests and printed by the console), permissions are explicit grants. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final StandInInventory inventory = new StandInInventory(null, 36, "");
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private boolean op;
    private boolean online;
    private ItemStack cursor;
    private View openView;

    StandInPlayer(StandInServer server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(), value);
    }

    /** An explicit grant, else the default plugin.yml gives the permission, else op. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission.toLowerCase());
        // Child permissions from plugin.yml are not granted through their parent here, unlike
        // Bukkit, which grants them along with the parent.
        return granted != null ? granted : server.permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.output("[" + name + "] " + ChatColor.stripColor(message));
    }

    /** Every message sent so far, colours removed. */
    public List<String> getMessages() {
        List<String> plain = new ArrayList<>();
        messages.forEach(message -> plain.add(ChatColor.stripColor(message)));
        return plain;
    }

    public void clearMessages() {
        messages.clear();
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /**
     * Empty here; a server resends the inventory to the player's client.
     */
    @Override
    public void updateInventory() {
    }

    @Override
    public Location getLocation() {
        // Always the same point in the one world; the player's position is not tracked.
        return new Location(server.getWorld(), 0, 64, 0);
    }

    @Override
    public World getWorld() {
        return server.getWorld();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Opening a screen while another is open closes the old one first, with its close event. */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) {
            closeInventory();
        }
        openView = new View(top);
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Fires the close event; what is left on the cursor goes back to the inventory, as in the game. */
    @Override
    public void closeInventory() {
        View view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        server.callEvent(new InventoryCloseEvent(view));
        if (cursor != null) {
            ItemStack held = cursor;
            cursor = null;
            inventory.addItem(held).values().forEach(rest -> server.getWorld().dropItemNaturally(getLocation(), rest));
        }
    }

    /** The live stack on the cursor. */
    @Override
    public ItemStack getItemOnCursor() {
        if (cursor != null && cursor.getAmount() <= 0) {
            cursor = null;
        }
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    void putOnCursor(ItemStack item) {
        this.cursor = item;
    }

    private final class View extends InventoryView {
        private final Inventory top;

        private View(Inventory top) {
            this.top = top;
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            // Raw slots past the top map straight onto slots 0 to 35 here; in the game slots 9 to
            // 35 come first and the hotbar last.
            return inventory;
        }

        @Override
        public HumanEntity getPlayer() {
            return StandInPlayer.this;
        }

        @Override
        public String getTitle() {
            return top instanceof StandInInventory standIn ? standIn.getTitle() : "";
        }
    }
}
