// Stand-in for Minecraft 1.20.1's ItemStack (host API): an item and a count.
package net.minecraft.world.item;

public final class ItemStack {
    private final Item item;
    private int count;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public Item m_41720_() { return isEmpty() ? Items.AIR : item; } // getItem: air when empty
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public boolean isEmpty() { return item == Items.AIR || count <= 0; }
    @Override public String toString() { return getCount() + " " + m_41720_(); }
}
