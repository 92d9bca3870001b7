// Stand-in for Fabric API's client lifecycle events: only the two this mod registers on.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(listeners -> client ->
            listeners.forEach(listener -> listener.onClientStarted(client)));
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(listeners -> client ->
            listeners.forEach(listener -> listener.onClientStopping(client)));

    private ClientLifecycleEvents() {
    }

    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
