// Stand-in for Forge's ModLoadingContext (host): the mod being constructed registers its configs here.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private volatile String activeModId = "minecraft";

    public static ModLoadingContext get() { return INSTANCE; }

    /** Host use: which mod the following registrations belong to. */
    public void setActiveModId(String modId) { activeModId = modId; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ConfigTracker.register(new ModConfig(type, spec, activeModId, fileName));
    }
}
