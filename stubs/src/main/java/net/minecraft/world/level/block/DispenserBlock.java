// Stand-in for Minecraft 1.20.1's DispenserBlock (host API): a solid block with a facing.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;

public class DispenserBlock extends Block {
    public static final DirectionProperty f_52659_ = DirectionProperty.create("facing"); // FACING

    public DispenserBlock(String id) {
        super(id, true, FluidState.EMPTY, f_52659_);
        registerDefaultState(m_49966_().m_61124_(f_52659_, Direction.NORTH));
    }
}
