// Stand-in for net.minecraft.locale.Language (the English translation table): only what the mod calls.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    /** Read from the class path on first use; a missing file gives an empty table. */
    private static final String[] FILES = {"/assets/golem_logix/lang/en_us.json"};
    private static volatile Language instance;

    private final Map<String, String> table;

    protected Language(Map<String, String> table) { this.table = table; }

    /**
     * The table comes from the mod's own en_us.json on the class path. The game's Language starts
     * from its built-in English table and can be replaced through inject, but this stub has no way
     * to swap it.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                l = instance;
            }
        }
        return l;
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        for (String file : FILES) {
            try (InputStream in = Language.class.getResourceAsStream(file)) {
                if (in == null) continue;
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
        return table;
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    /** Laid out for drawing (left to right): a component keeps its styles, other text is unstyled. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return text instanceof Component c ? c.getVisualOrderText()
                : FormattedCharSequence.forward(text.getString(), Style.EMPTY);
    }
}
