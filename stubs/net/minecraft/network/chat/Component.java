// Stand-in for Minecraft's text component: plain text, and the few translation keys in use here.
package net.minecraft.network.chat;

import java.util.Map;

public final class Component {
    private static final Map<String, String> ENGLISH = Map.of("gui.done", "Done", "options.title", "Options");

    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component translatable(String key) {
        // English only; the game uses the chosen language.
        return new Component(ENGLISH.getOrDefault(key, key));
    }

    public String getString() {
        return text;
    }
}
