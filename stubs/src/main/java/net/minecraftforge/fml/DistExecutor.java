// Stand-in for Forge 47's DistExecutor, a plain working replacement.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;

/** The side is the one the code runs for: CLIENT while an in-JVM client's work runs, DEDICATED_SERVER otherwise. */
public final class DistExecutor {
    private DistExecutor() {}

    public static Dist currentDist() { return Minecraft.m_91087_() != null ? Dist.CLIENT : Dist.DEDICATED_SERVER; }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) { if (dist == currentDist()) toRun.get().run(); }
}
