// Stand-in for Forge 47's ExplosionEvent (host API): a plain stand-in that lets the mod run.
package net.minecraftforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    public ExplosionEvent(Level level) { this.level = level; }
    public Level getLevel() { return level; }

    /** Posted before the affected blocks are destroyed; the list may be edited. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;
        public Detonate(Level level, List<BlockPos> blocks) { super(level); this.blocks = blocks; }
        public List<BlockPos> getAffectedBlocks() { return blocks; }
    }
}
