// Stand-in for Forge's ModList (host): the mods ModLoader found through META-INF/mods.toml.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    final List<ModInfo> mods = new CopyOnWriteArrayList<>();

    public static ModList get() { return INSTANCE; }

    public List<ModInfo> getMods() { return List.copyOf(mods); }

    public boolean isLoaded(String modId) { return mods.stream().anyMatch(m -> m.getModId().equals(modId)); }

    /** Adds a mod (host use). */
    public void add(String modId, String version) { mods.add(new ModInfo(modId, version)); }

    public static class ModInfo {
        private final String modId, version;

        ModInfo(String modId, String version) { this.modId = modId; this.version = version; }

        public String getModId() { return modId; }

        /**
         * Gives a plain String here, unlike Forge, where getVersion returns an ArtifactVersion.
         */
        public String getVersion() { return version; }
    }
}
