// Stand-in for Fabric Loader's CustomValue: a value under "custom" in fabric.mod.json (object,
// string, number or boolean). Asking it for another kind than it holds throws.
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CustomValue {
    private final JsonElement value;

    CustomValue(JsonElement value) {
        this.value = value;
    }

    public CvObject getAsObject() {
        if (!value.isJsonObject()) {
            throw new ClassCastException("Not an object: " + value);
        }
        return new CvObject(value.getAsJsonObject());
    }

    public String getAsString() {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new ClassCastException("Not a string: " + value);
        }
        return value.getAsString();
    }

    public Number getAsNumber() {
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new ClassCastException("Not a number: " + value);
        }
        return value.getAsNumber();
    }

    public static final class CvObject extends CustomValue {
        private final JsonObject object;

        CvObject(JsonObject object) {
            super(object);
            this.object = object;
        }

        /** Null when the key is absent. */
        public CustomValue get(String key) {
            return object.has(key) ? new CustomValue(object.get(key)) : null;
        }
    }
}
