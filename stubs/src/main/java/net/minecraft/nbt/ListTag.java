// Stand-in for Minecraft 1.20.1's ListTag (host API): a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps AbstractList's equals and toString, so it equals any List of equal tags and prints [a, b];
 * vanilla's ListTag matches only a ListTag and prints [a,b].
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public byte getElementType() { return type; }
    public CompoundTag m_128728_(int i) { return i >= 0 && i < size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); } // getCompound(i)

    private Tag check(Tag t) {
        if (type == TAG_END || list.isEmpty()) type = t.getId();
        else if (type != t.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        return t;
    }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, check(t)); }
    @Override public void add(int i, Tag t) { list.add(i, check(t)); }
    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public byte getId() { return TAG_LIST; }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type); out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
