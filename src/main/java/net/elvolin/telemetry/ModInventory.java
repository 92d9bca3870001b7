/*
 * Collects the loaded Fabric mods into two sorted, unmodifiable lists. The first holds mods whose
 * metadata carries a well-formed creativemode:mod object. The second holds the remaining top-level
 * mods that are neither infrastructure nor builtin. discover walks FabricLoader's mod list once
 * and tries readCreativeModeMod on each entry, falling back to the third-party filter only when
 * that returns null. Sorting by id then fixes the order, whatever order the loader reports mods
 * in.
 */
package net.elvolin.telemetry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;

record ModInventory(List<ModInventory.CreativeModeMod> creativeModeMods,
        List<ModInventory.ThirdPartyMod> thirdPartyMods) {
    /**
     * Custom metadata key whose presence alone marks a mod as a Fabric API module; its value is
     * never read.
     */
    private static final String FABRIC_API_MODULE_KEY = "fabric-api:module-lifecycle";

    /**
     * List.copyOf makes both lists unmodifiable and throws NullPointerException for a null list or
     * a null element.
     */
    public ModInventory {
        creativeModeMods = List.copyOf(creativeModeMods);
        thirdPartyMods = List.copyOf(thirdPartyMods);
    }

    static ModInventory discover() {
        List<CreativeModeMod> creativeModeMods = new ArrayList<>();
        List<ThirdPartyMod> thirdPartyMods = new ArrayList<>();

        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            ModMetadata metadata = container.getMetadata();
            CreativeModeMod creativeModeMod = readCreativeModeMod(metadata);
            // A mod that has the marker key but fails parsing ends up in neither list, because the
            // else branch also excludes every mod carrying that key.
            if (creativeModeMod != null) {
                creativeModeMods.add(creativeModeMod);
            } else if (
                    !metadata.containsCustomValue(TelemetryConstants.CREATIVE_MODE_METADATA_KEY)
                            && !isInfrastructure(metadata)
                            && !"builtin".equals(metadata.getType())
                            && container.getContainingMod().isEmpty()
            ) {
                thirdPartyMods.add(new ThirdPartyMod(
                        metadata.getId(),
                        metadata.getVersion().getFriendlyString()
                ));
            }
        }

        creativeModeMods.sort(Comparator.comparing(CreativeModeMod::modId));
        thirdPartyMods.sort(Comparator.comparing(ThirdPartyMod::fabricModId));
        return new ModInventory(creativeModeMods, thirdPartyMods);
    }

    /**
     * Exact ids that are never reported as third-party, including this mod's own id.
     */
    private static final Set<String> INFRASTRUCTURE_MOD_IDS = Set.of(
            "java", "minecraft", "fabricloader", "fabric-api", TelemetryConstants.MOD_ID
    );

    private static boolean isInfrastructure(ModMetadata metadata) {
        return isInfrastructure(
                metadata.getId(),
                metadata.containsCustomValue(FABRIC_API_MODULE_KEY)
        );
    }

    /**
     * Takes plain values, so the rule can be checked without a ModMetadata; for example
     * ("fabric-api", false) and ("somemod", true) both give true.
     */
    static boolean isInfrastructure(String modId, boolean isFabricApiModule) {
        return INFRASTRUCTURE_MOD_IDS.contains(modId) || isFabricApiModule;
    }

    /**
     * Returns null instead of throwing for every bad marker: key absent, value not an object, a
     * blank or missing string field, a missing or non-numeric number field, a schemaVersion other
     * than 1, or a modVersion below 1. Numbers are truncated, so a modVersion of 2.9 becomes 2,
     * while 0.5 becomes 0 and is rejected.
     */
    private static CreativeModeMod readCreativeModeMod(ModMetadata metadata) {
        if (!metadata.containsCustomValue(TelemetryConstants.CREATIVE_MODE_METADATA_KEY)) {
            return null;
        }
        try {
            CustomValue.CvObject marker = metadata
                    .getCustomValue(TelemetryConstants.CREATIVE_MODE_METADATA_KEY)
                    .getAsObject();
            String modId = requiredString(marker, "modId");
            String modSlug = requiredString(marker, "modSlug");
            int modVersion = marker.get("modVersion").getAsNumber().intValue();
            int schemaVersion = marker.get("schemaVersion").getAsNumber().intValue();
            if (schemaVersion != 1 || modVersion < 1) {
                return null;
            }
            return new CreativeModeMod(modId, modSlug, modVersion);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A null or whitespace-only value throws, and readCreativeModeMod catches that; otherwise the
     * trimmed string is returned.
     */
    private static String requiredString(CustomValue.CvObject marker, String key) {
        CustomValue value = marker.get(key);
        String result = value == null ? "" : value.getAsString().trim();
        if (result.isEmpty()) {
            throw new IllegalArgumentException("Missing CreativeMode metadata field " + key);
        }
        return result;
    }

    record CreativeModeMod(String modId, String modSlug, int modVersion) {
    }

    record ThirdPartyMod(String fabricModId, String version) {
    }
}
