/* Stand-in for the Minecraft server's item meta (CraftMetaItem), written for DKLojaPlayer2's tests and console. */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    /** A copy of the lore, as Bukkit hands it out, or null when there is none. */
    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasEnchants() {
        // Always false, as this meta holds no enchantments, unlike the server's item meta.
        return false;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null;
    }

    /**
     * Only the name and lore are written, with no "meta-type" entry, which the server's item meta
     * adds when it serialises.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        if (displayName != null) {
            result.put("display-name", displayName);
        }
        if (lore != null) {
            result.put("lore", new ArrayList<>(lore));
        }
        return result;
    }

    public static StandInItemMeta deserialize(Map<?, ?> map) {
        StandInItemMeta meta = new StandInItemMeta();
        if (map.get("display-name") != null) {
            meta.setDisplayName(String.valueOf(map.get("display-name")));
        }
        if (map.get("lore") instanceof List<?> lines) {
            List<String> lore = new ArrayList<>();
            lines.forEach(line -> lore.add(String.valueOf(line)));
            meta.setLore(lore);
        }
        return meta;
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta meta
                && Objects.equals(displayName, meta.displayName) && Objects.equals(lore, meta.lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + "}";
    }
}
