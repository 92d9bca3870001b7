/*
 * Immutable session record serialized with Gson, whose JSON field names follow the component
 * names. When deserializing, thirdPartyMods also accepts the name companionMods.
 */
package net.elvolin.telemetry;

import com.google.gson.annotations.SerializedName;

import java.util.List;

record TelemetrySnapshot(
        String type,
        String sessionId,
        long sequence,
        String state,
        String startedAt,
        String capturedAt,
        String finalizedAt,
        long worldSeconds,
        long soloSeconds,
        long withOtherPlayersSeconds,
        int maxOtherPlayers,
        String minecraftVersion,
        String fabricLoaderVersion,
        String launcherSessionId,
        List<ModInventory.CreativeModeMod> creativeModeMods,
        @SerializedName(value = "thirdPartyMods", alternate = "companionMods")
        List<ModInventory.ThirdPartyMod> thirdPartyMods
) {
    /**
     * Copies every field except state and finalizedAt, and raises sequence by one so the copy gets
     * the next number, e.g. 7 becomes 8; capturedAt and all totals stay as they were.
     */
    TelemetrySnapshot withState(String nextState, String finalizedAt) {
        return new TelemetrySnapshot(
                type,
                sessionId,
                sequence + 1,
                nextState,
                startedAt,
                capturedAt,
                finalizedAt,
                worldSeconds,
                soloSeconds,
                withOtherPlayersSeconds,
                maxOtherPlayers,
                minecraftVersion,
                fabricLoaderVersion,
                launcherSessionId,
                creativeModeMods,
                thirdPartyMods
        );
    }
}
