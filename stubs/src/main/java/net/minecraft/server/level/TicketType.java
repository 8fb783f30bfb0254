// Stand-in for Minecraft 1.20.1's TicketType (host API): a plain stand-in that lets the mod run.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.world.level.ChunkPos;

/** A kind of chunk ticket; tickets of a type are told apart by their key. */
public class TicketType<T> {
    public static final TicketType<ChunkPos> PLAYER = m_9462_("player", Comparator.comparingLong(ChunkPos::m_45588_));
    public static final TicketType<ChunkPos> START = m_9462_("start", Comparator.comparingLong(ChunkPos::m_45588_));
    private final String name;
    private final Comparator<? super T> comparator;

    protected TicketType(String name, Comparator<? super T> comparator) { this.name = name; this.comparator = comparator; }
    /** create(name, comparator); "? super T" (same descriptor as vanilla) lets javac 17 infer T from Comparator.naturalOrder(). */
    public static <T> TicketType<T> m_9462_(String name, Comparator<? super T> comparator) { return new TicketType<>(name, comparator); }
    public Comparator<? super T> getComparator() { return comparator; }
    @Override public String toString() { return name; }
}
