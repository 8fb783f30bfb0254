// Stand-in for Minecraft 1.20.1's BlockState (host API): a block with values for its properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = Map.copyOf(values); }

    public Block m_60734_() { return block; } // getBlock
    public boolean m_60795_() { return block == Blocks.f_50016_; } // isAir
    public boolean isSolid() { return block.isSolid(); }
    /**
     * Ignores level, position and face and answers from the block's solidity alone, whereas
     * Minecraft decides from the shape of that face.
     */
    public boolean m_60783_(Level level, BlockPos pos, Direction face) { return block.isSolid(); } // isFaceSturdy: full solid blocks
    public FluidState m_60819_() { return block.fluidState(); } // getFluidState

    public <T extends Comparable<T>> T m_61143_(Property<T> p) { // getValue
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return p.getValueClass().cast(values.get(p));
    }
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) { // setValue: a new state
        if (!values.containsKey(p) || !p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> m = new HashMap<>(values);
        m.put(p, value);
        return new BlockState(block, m);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return 31 * block.hashCode() + values.hashCode(); }
    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values); }
}
