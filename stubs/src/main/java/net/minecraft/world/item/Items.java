// Stand-in for Minecraft 1.20.1's Items (host API): vanilla items, each registered under its minecraft id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers only these twenty items, each a bare Item with no properties, whereas Minecraft
 * registers every vanilla item.
 */
public final class Items {
    public static final Item AIR = register("air"), STONE = register("stone"), GRANITE = register("granite"), DIORITE = register("diorite"),
            ANDESITE = register("andesite"), DEEPSLATE = register("deepslate"), TUFF = register("tuff"), GRASS_BLOCK = register("grass_block"),
            DIRT = register("dirt"), COBBLESTONE = register("cobblestone"), SAND = register("sand"), DISPENSER = register("dispenser"),
            ROTTEN_FLESH = register("rotten_flesh"), BONE = register("bone"), STRING = register("string"), ARROW = register("arrow"),
            WHEAT_SEEDS = register("wheat_seeds"), ENDER_PEARL = register("ender_pearl"), GOLD_NUGGET = register("gold_nugget"),
            DIAMOND = register("diamond");

    private static Item register(String path) {
        Item item = new Item();
        BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), item);
        return item;
    }
}
