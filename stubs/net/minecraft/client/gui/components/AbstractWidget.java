// Stand-in for Minecraft's widget base: a labelled rectangle.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Holds only a position, a size and a message, unlike Minecraft's widget, which also draws itself
 * and handles input.
 */
public abstract class AbstractWidget {
    private int x;
    private int y;
    private int width;
    private final int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }
}
