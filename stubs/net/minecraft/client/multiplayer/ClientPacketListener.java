// Stand-in for Minecraft's connection to a world: only the players online.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;

public final class ClientPacketListener {
    private final int playersOnline;

    public ClientPacketListener(int playersOnline) {
        this.playersOnline = playersOnline;
    }

    /**
     * The game gives PlayerInfo entries, not strings.
     */
    public Collection<String> getOnlinePlayers() {
        return Collections.nCopies(playersOnline, "player");
    }
}
