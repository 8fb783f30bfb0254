// Stand-in for Minecraft 1.20.1's Blocks (host API): the blocks the host world uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block f_50016_ = new Block("air", false); // AIR
    public static final Block f_50069_ = new Block("stone", true); // STONE
    public static final Block f_50493_ = new Block("dirt", true); // DIRT
    public static final Block f_50440_ = new Block("grass_block", true); // GRASS_BLOCK
    public static final Block f_50652_ = new Block("cobblestone", true); // COBBLESTONE
    public static final Block f_49992_ = new Block("sand", true); // SAND
    public static final Block f_152550_ = new Block("deepslate", true); // DEEPSLATE
    public static final DispenserBlock f_50061_ = new DispenserBlock("dispenser"); // DISPENSER
    public static final Block f_49990_ = new Block("water", false, new FluidState("minecraft:water")); // WATER
}
