// Stand-in for Fabric Loader's mod version: only what this mod calls.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
