// Stand-in for Minecraft 1.20.1's Item (host API): an item type, named by its registry id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    @Override public String toString() { return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this)); }
}
