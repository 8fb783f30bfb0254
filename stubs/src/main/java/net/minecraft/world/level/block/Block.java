// Stand-in for Minecraft 1.20.1's Block (host API): a named block type with a default state.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final String id;
    private final boolean solid;
    private final FluidState fluid;
    private BlockState defaultState;

    public Block(String id, boolean solid, FluidState fluid, Property<?>... properties) { // default: each property's first value
        this.id = id; this.solid = solid; this.fluid = fluid;
        Map<Property<?>, Comparable<?>> values = new HashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().iterator().next());
        defaultState = new BlockState(this, values);
    }
    public Block(String id, boolean solid) { this(id, solid, FluidState.EMPTY); }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public BlockState m_49966_() { return defaultState; } // defaultBlockState
    public boolean isSolid() { return solid; }
    public FluidState fluidState() { return fluid; }
    /**
     * Gives the bare id under a fixed minecraft namespace, whereas Minecraft's Block prints
     * Block{...} around its registry key.
     */
    @Override public String toString() { return "minecraft:" + id; }
}
