// Stand-in for Fabric Loader: finds the mods for real and calls their client entrypoints; only the
// members this mod calls, and the launch that the stand-in game start calls.
package net.fabricmc.loader.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static final Gson GSON = new Gson();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<String> clientEntrypoints = new ArrayList<>();
    private Path gameDir = Path.of("run");

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /**
     * Finds the builtin mods, each fabric.mod.json on the class path, each jar in gameDir/mods
     * that holds one and the jars that those name in "jars", then creates each "client"
     * entrypoint and calls onInitializeClient.
     */
    public void launch(Path gameDir) throws IOException, ReflectiveOperationException {
        this.gameDir = gameDir;
        mods.clear();
        clientEntrypoints.clear();
        addBuiltin("java", System.getProperty("java.specification.version"));
        // The Minecraft and Fabric Loader versions are fixed in this stub, whereas the real loader
        // reports those of the running installation.
        addBuiltin("minecraft", "26.1");
        addBuiltin("fabricloader", "0.18.0");
        ClassLoader classLoader = FabricLoader.class.getClassLoader();
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                add(in.readAllBytes(), null);
            }
        }
        List<URL> jars = new ArrayList<>();
        if (Files.isDirectory(gameDir.resolve("mods"))) {
            try (DirectoryStream<Path> paths = Files.newDirectoryStream(gameDir.resolve("mods"), "*.jar")) {
                for (Path jar : paths) {
                    addJar(Files.readAllBytes(jar), null);
                    jars.add(jar.toUri().toURL());
                }
            }
        }
        ClassLoader modClassLoader = new URLClassLoader(jars.toArray(URL[]::new), classLoader);
        for (String name : clientEntrypoints) {
            ((ClientModInitializer) Class.forName(name, true, modClassLoader)
                    .getDeclaredConstructor().newInstance()).onInitializeClient();
        }
    }

    private void addBuiltin(String id, String version) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("version", version);
        mods.put(id, new ModContainer(new ModMetadata(json, "builtin"), null));
    }

    private JsonObject add(byte[] fabricModJson, ModContainer containingMod) {
        JsonObject json = GSON.fromJson(new String(fabricModJson, StandardCharsets.UTF_8), JsonObject.class);
        ModContainer mod = new ModContainer(new ModMetadata(json, "fabric"), containingMod);
        mods.put(mod.getMetadata().getId(), mod);
        JsonObject entrypoints = json.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("client")) {
            // Each client entrypoint must be a plain class-name string here, while the real Fabric
            // Loader also accepts an object with an adapter and a value.
            entrypoints.getAsJsonArray("client").forEach(name -> clientEntrypoints.add(name.getAsString()));
        }
        return json;
    }

    /** Reads a jar from its bytes, so that a jar inside a jar is read the same way. */
    private void addJar(byte[] jar, ModContainer containingMod) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        if (!entries.containsKey("fabric.mod.json")) {
            return;
        }
        JsonObject json = add(entries.get("fabric.mod.json"), containingMod);
        if (json.has("jars")) {
            ModContainer mod = mods.get(json.get("id").getAsString());
            for (JsonElement nested : json.getAsJsonArray("jars")) {
                addJar(entries.get(nested.getAsJsonObject().get("file").getAsString()), mod);
            }
        }
    }
}
