// Stand-in for the Minecraft 26.1 client: a world with some players online, an open screen, and the
// events the real client fires. It is not the game; it only lets the mod run.
package net.minecraft.client;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class Minecraft {
    /** The scaled size of the stand-in's window. */
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;

    /** Non-null only while in a world. */
    public Object level;
    public Screen screen;
    private ClientPacketListener connection;

    private Minecraft() {
    }

    /** Loads the mods from the game folder, calls their client entrypoints, then fires CLIENT_STARTED. */
    public static Minecraft start(Path gameDir) throws Exception {
        Event.clearAll();
        FabricLoader.getInstance().launch(gameDir);
        Minecraft client = new Minecraft();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        return client;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, WIDTH, HEIGHT);
        }
    }

    public void tick() {
        // Only END_CLIENT_TICK fires here; the real client also fires START_CLIENT_TICK first.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Enters a world, or changes the number of players online while in one. */
    public void join(int playersOnline) {
        level = "world";
        connection = new ClientPacketListener(playersOnline);
    }

    public void leave() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        level = null;
        connection = null;
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }
}
