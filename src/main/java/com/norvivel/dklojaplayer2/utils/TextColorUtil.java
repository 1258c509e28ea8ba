/*
 * Turns color codes into chat colors, strips them, and builds normalized name keys. The calls
 * chain: colorize feeds stripColors, which feeds toLookupKey, which feeds toStorageKey.
 */
package com.norvivel.dklojaplayer2.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

/**
 * Utilitário centralizado para cores e matching de nomes dinâmicos.
 */
public final class TextColorUtil {

    /**
     * Matches "#rrggbb" with an optional leading "&", ignoring case, e.g. "&#FF00aa".
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("(?i)&?#([0-9a-f]{6})");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
    /**
     * Storage keys outside 1–64 lowercase letters, digits, "_" or "-" get encoded.
     */
    private static final Pattern SIMPLE_STORAGE_KEY_PATTERN = Pattern.compile("[a-z0-9_-]{1,64}");

    private TextColorUtil() {
    }

    public static String colorize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        // Hex codes are replaced first, then "&" legacy codes are translated.
        Matcher matcher = HEX_COLOR_PATTERN.matcher(text);
        StringBuffer colored = new StringBuffer();

        while (matcher.find()) {
            String replacement = ChatColor.of("#" + matcher.group(1)).toString();
            matcher.appendReplacement(colored, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(colored);
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', colored.toString());
    }

    public static String stripColors(String text) {
        String stripped = org.bukkit.ChatColor.stripColor(colorize(text));
        return stripped == null ? "" : stripped;
    }

    /**
     * Chave para comparação de nomes. Evita conflitos entre nomes com
     * maiúsculas/minúsculas ou códigos de cor diferentes.
     */
    public static String toLookupKey(String name) {
        String plainName = stripColors(name);
        // "  &aMy   Shop " becomes "My Shop", then "my shop"; Locale.ROOT keeps the case mapping
        // locale-independent.
        plainName = WHITESPACE_PATTERN.matcher(plainName.trim()).replaceAll(" ");
        return plainName.toLowerCase(Locale.ROOT);
    }

    /**
     * Chave segura para usar em caminhos do arquivo de dados.
     */
    public static String toStorageKey(String name) {
        String lookupKey = toLookupKey(name);

        if (SIMPLE_STORAGE_KEY_PATTERN.matcher(lookupKey).matches()) {
            return lookupKey;
        }

        // "my_shop" stays as is, but "my shop" contains a space and so is URL-safe Base64 encoded
        // without padding.
        String encoded = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(lookupKey.getBytes(StandardCharsets.UTF_8));
        return "shop_" + encoded;
    }

    public static int visibleLength(String text) {
        String plainName = stripColors(text).trim();
        // Counts code points, so a surrogate-pair character counts as one.
        return plainName.codePointCount(0, plainName.length());
    }
}
