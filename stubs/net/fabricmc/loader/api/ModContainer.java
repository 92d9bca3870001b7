// Stand-in for Fabric Loader's ModContainer: a found mod, and the mod whose jar holds it, if any.
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * A class here, an interface in Fabric Loader.
 */
public final class ModContainer {
    private final ModMetadata metadata;
    private final ModContainer containingMod;

    ModContainer(ModMetadata metadata, ModContainer containingMod) {
        this.metadata = metadata;
        this.containingMod = containingMod;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public Optional<ModContainer> getContainingMod() {
        return Optional.ofNullable(containingMod);
    }
}
