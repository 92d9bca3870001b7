// Stand-in for Minecraft's GUI graphics: records each text it would draw instead of drawing it.
// Colours are ARGB, as in 26.1: a text whose alpha is zero is invisible, so it is not recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuiGraphicsExtractor {
    public final List<Text> texts = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        if (color >>> 24 != 0) {
            texts.add(new Text(text.getString(), x, y, color));
        }
    }

    public record Text(String text, int x, int y, int color) {
    }
}
