/* Stand-in for the Bukkit API (Minecraft server), written for DKLojaPlayer2's tests and console: only the members the plug-in calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML on SnakeYAML. An ItemStack is written as a map tagged "==", as Bukkit's serialisation does. */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        LoaderOptions loaderOptions = new LoaderOptions();
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(options), options, loaderOptions);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException e) {
            // Arquivo ausente: configuração vazia, como no Bukkit
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        map.clear();
        if (loaded instanceof Map<?, ?> values) {
            fill(this, values);
        } else if (loaded != null) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child && !child.containsKey(TYPE_KEY)) {
                fill(section.createSection(key), child);
            } else {
                section.set(key, fromYaml(value));
            }
        }
    }

    private static Object fromYaml(Object value) {
        // Only ItemStack maps become objects again here; Bukkit deserialises any class registered
        // with ConfigurationSerialization, while other "==" maps stay plain maps in this stub.
        if (value instanceof Map<?, ?> tagged && ItemStack.class.getName().equals(tagged.get(TYPE_KEY))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> itemMap = (Map<String, Object>) tagged;
            return ItemStack.deserialize(itemMap);
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            for (Object item : list) {
                result.add(fromYaml(item));
            }
            return result;
        }
        return value;
    }

    @Override
    public String saveToString() {
        // YAML comments are dropped on load and never written here, while Bukkit keeps at least
        // the header comment.
        String dumped = yaml().dump(toYaml(this));
        return "{}\n".equals(dumped) ? "" : dumped;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                result.put(key, toYaml(section.get(key, null)));
            }
            return result;
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(TYPE_KEY, ItemStack.class.getName());
            result.putAll(item.serialize());
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            for (Object item : list) {
                result.add(toYaml(item));
            }
            return result;
        }
        return value;
    }
}
