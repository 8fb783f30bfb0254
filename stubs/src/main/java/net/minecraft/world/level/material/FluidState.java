// Stand-in for Minecraft 1.20.1's FluidState (host API): which fluid fills a block, if any.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState("minecraft:empty");
    private final String fluid;

    public FluidState(String fluid) { this.fluid = fluid; }
    public boolean m_76178_() { return this == EMPTY; } // isEmpty
    @Override public String toString() { return fluid; }
}
