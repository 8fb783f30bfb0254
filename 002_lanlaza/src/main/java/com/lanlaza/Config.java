package com.lanlaza;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds the spec that is built once, in the static block below.
 */
public class Config {
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    /**
     * Each entry must be "id ticks". The validator below only checks that each entry is a String;
     * malformed entries are skipped when performOptimization parses them.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_AGE_LIMITS;

    static {
        // push and pop must stay paired, or later options land in the wrong section.
        BUILDER.push("OptimizationSettings");

        // รายการอายุไอเทม (รูปแบบ: 'modid:item_id max_ticks')
        ENTITY_AGE_LIMITS = BUILDER.comment("List of ITEMS to auto-set lifespan. Format: 'modid:item_id max_ticks'")
                .defineList("entityAgeLimits",
                        Arrays.asList(
                                "minecraft:item 6000",
                                "minecraft:cobblestone 600",
                                "minecraft:dirt 600",
                                "minecraft:andesite 400",
                                "minecraft:diorite 400",
                                "minecraft:granite 400",
                                "minecraft:tuff 400",
                                "minecraft:deepslate 600",
                                "minecraft:rotten_flesh 1200",
                                "minecraft:bone 1200",
                                "minecraft:string 1200",
                                "minecraft:arrow 600",
                                "minecraft:seeds 300",
                                "minecraft:ender_pearl 1200",
                                "minecraft:gold_nugget 1200"
                        ),
                        entry -> entry instanceof String);

        BUILDER.pop();
        // Build after pop, so the spec includes the closed section.
        SPEC = BUILDER.build();
    }
}
