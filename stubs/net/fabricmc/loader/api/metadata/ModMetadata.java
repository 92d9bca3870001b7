// Stand-in for Fabric Loader's ModMetadata: read from a fabric.mod.json, only what this mod calls.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final JsonObject json;
    private final String type;

    /** type is "builtin" for the game's and loader's own mods, "fabric" for the others. */
    public ModMetadata(JsonObject json, String type) {
        this.json = json;
        this.type = type;
    }

    public String getId() {
        return json.get("id").getAsString();
    }

    public String getType() {
        return type;
    }

    public Version getVersion() {
        String version = json.get("version").getAsString();
        return () -> version;
    }

    public boolean containsCustomValue(String key) {
        return custom().has(key);
    }

    public CustomValue getCustomValue(String key) {
        return containsCustomValue(key) ? new CustomValue(custom().get(key)) : null;
    }

    private JsonObject custom() {
        return json.has("custom") ? json.getAsJsonObject("custom") : new JsonObject();
    }
}
