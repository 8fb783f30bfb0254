// Stand-in for Minecraft 1.20.1's LevelChunk (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.*;
import net.minecraft.world.level.block.state.BlockState;

/** A loaded 16x16 column; its blocks are the level's. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }
    public ChunkPos m_7697_() { return pos; } // getPos()
    public Level m_62953_() { return level; } // getLevel()
    public BlockState getBlockState(BlockPos p) { return level.m_8055_(p); }
}
