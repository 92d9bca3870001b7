// Stand-in for Minecraft's font: nothing is measured or drawn here.
package net.minecraft.client.gui;

public final class Font {
}
