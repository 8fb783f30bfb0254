// Stand-in for Minecraft 1.20.1's BuiltInRegistries (host API).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> f_256780_ = Registry.f_122826_; // ENTITY_TYPE (same object)
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.ITEM); // ITEM
    static { Object bootstrap = Items.AIR; } // Items register themselves in their static init
}
