// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket, a plain working replacement.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A chunk column: per 16-block section a palette of block states (by name) and, when it holds
 * more than one, 4096 varint palette indices; then the light data.
 */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    private final byte[] sections;
    private final ClientboundLightUpdatePacket.Light light;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        x = pos.f_45578_; z = pos.f_45579_;
        sections = sections(chunk.m_62953_(), pos);
        // Light is always empty here, unlike vanilla, which fills it from the level's light
        // engine.
        light = ClientboundLightUpdatePacket.Light.none();
    }
    public ClientboundLevelChunkWithLightPacket(FriendlyByteBuf b) {
        x = b.readInt(); z = b.readInt();
        sections = new byte[b.m_130242_()]; b.readBytes(sections);
        light = ClientboundLightUpdatePacket.Light.read(b);
    }

    /**
     * States go by their string form, one varint per index, whereas vanilla packs registry ids
     * into longs and also sends biomes, heightmaps and block entities, which this stub omits.
     */
    private static byte[] sections(Level level, ChunkPos pos) {
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        int[] indices = new int[4096];
        for (int y0 = level.m_141937_(); y0 < level.m_151558_(); y0 += 16) {
            Map<BlockState, Integer> palette = new LinkedHashMap<>();
            BlockState last = null;
            int lastIndex = 0;
            for (int i = 0; i < 4096; i++) {
                BlockState state = level.m_8055_(new BlockPos(pos.m_45604_() + (i & 15), y0 + (i >> 8), pos.m_45605_() + (i >> 4 & 15)));
                if (state != last) { last = state; lastIndex = palette.computeIfAbsent(state, s -> palette.size()); }
                indices[i] = lastIndex;
            }
            b.m_130130_(palette.size());
            palette.keySet().forEach(state -> b.writeUtf(String.valueOf(state)));
            if (palette.size() > 1) for (int index : indices) b.m_130130_(index);
        }
        byte[] bytes = new byte[b.readableBytes()];
        b.readBytes(bytes);
        return bytes;
    }

    @Override public void write(FriendlyByteBuf b) { b.writeInt(x); b.writeInt(z); b.m_130130_(sections.length); b.writeBytes(sections); light.write(b); }
    @Override public void handle(ClientGamePacketListener l) { l.handleLevelChunkWithLight(this); }
    public int getX() { return x; }
    public int getZ() { return z; }
    public byte[] getSectionData() { return sections.clone(); }
    public ClientboundLightUpdatePacket.Light getLightData() { return light; }
}
