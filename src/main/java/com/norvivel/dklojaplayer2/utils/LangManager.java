/*
 * Loads the message file for the configured language, copying the bundled file into the data
 * folder on first use and layering the bundled copy beneath it as defaults. Lookups by key may
 * substitute placeholders, and the result is always colour-translated. Construction needs
 * plugin.getConfigManager() to be already set, and both reload methods reread the language from
 * it.
 */
package com.norvivel.dklojaplayer2.utils;

import com.norvivel.dklojaplayer2.DKLojaplayer2;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LangManager {

    private final DKLojaplayer2 plugin;
    private FileConfiguration langConfig;
    private String currentLanguage;

    public LangManager(DKLojaplayer2 plugin) {
        this.plugin = plugin;
        setupLangFile();
    }

    private void setupLangFile() {
        currentLanguage = plugin.getConfigManager().getLanguage();

        String fileName;
        // Only pt-br, in any letter case, picks messages.yml; en or any other value picks
        // messages_en.yml.
        if (currentLanguage.equalsIgnoreCase("pt-br")) {
            fileName = "messages.yml";
        } else {
            fileName = "messages_en.yml";
        }

        File langFile = new File(plugin.getDataFolder(), fileName);

        if (!langFile.exists()) {
            plugin.getDataFolder().mkdirs();
            // The bundled file is copied only when it is absent, so a user's edited copy is kept.
            plugin.saveResource(fileName, false);
        }

        langConfig = YamlConfiguration.loadConfiguration(langFile);

        InputStream defConfigStream = plugin.getResource(fileName);
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)
            );
            // Keys missing from the user's file fall back to the bundled version.
            langConfig.setDefaults(defConfig);
        }

        plugin.getLogger().info("Idioma carregado: " + (currentLanguage.equalsIgnoreCase("pt-br") ? "Português (BR)" : "English"));
    }

    /**
     * Retorna uma mensagem do arquivo de idioma com as cores traduzidas.
     */
    public String getMessage(String key) {
        return colorize(getRawMessage(key));
    }

    /**
     * Retorna uma mensagem com placeholders substituídos.
     * Substitui cada chave do Map pelo seu valor correspondente.
     * Os valores null são tratados como string vazia.
     */
    public String getMessage(String key, Map<String, String> replacements) {
        String message = getRawMessage(key);

        if (replacements != null) {
            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                String replacement = entry.getValue() == null ? "" : entry.getValue();
                // Each occurrence is replaced literally, in map iteration order: the key {amount}
                // with value 7 turns "Sold {amount}" into "Sold 7". Colour codes inside the values
                // are also translated, because colorize runs after the substitution.
                message = message.replace(entry.getKey(), replacement);
            }
        }

        return colorize(message);
    }

    public String colorize(String message) {
        return TextColorUtil.colorize(message);
    }

    private String getRawMessage(String key) {
        // Suporta listas no arquivo YML (usado em lore, etc.)
        if (langConfig.isList(key)) {
            // A list such as [a, b] becomes the two-line string "a\nb".
            return String.join("\n", langConfig.getStringList(key));
        }
        // getString(key) também consulta o arquivo padrão do jar (setDefaults)
        String message = langConfig.getString(key);
        // This never returns null: a missing key yields a visible marker text instead.
        return message != null ? message : "Message not found: " + key;
    }

    public void reloadMessages() {
        setupLangFile();
    }

    public void reload() {
        setupLangFile();
    }
}
