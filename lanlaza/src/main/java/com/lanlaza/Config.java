/*
 * Builds one Forge config spec with three sections: OptimizationSettings, AiSettings and
 * NetworkSettings. Every value handle is created once, in the static block, and becomes final
 * there. SPEC is built only after the last section is popped. performOptimization reads
 * ENTITY_AGE_LIMITS on every run and parses each entry itself.
 */
package com.lanlaza;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds the spec that is built once, in the static block below.
 */
public class Config {
    /**
     * Each define call below adds its key to whichever section was most recently pushed and not
     * yet popped.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Assigned once, at the very end of the static block, after all three sections are closed.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each entry must be "id ticks". The validator below only checks that each entry is a String;
     * malformed entries are skipped when performOptimization parses them.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_AGE_LIMITS;
    /**
     * Defaults to false, like every other boolean in this spec.
     */
    public static final ForgeConfigSpec.BooleanValue AI_THROTTLE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> AI_TYPES;
    /**
     * The range check covers only this key, 1 to 256 blocks. With the defaults, near is 32 and far
     * is 48.
     */
    public static final ForgeConfigSpec.IntValue AI_NEAR_DISTANCE;
    /**
     * Nothing in the spec ties this value to aiNearDistance, so each one is checked against 1 to
     * 256 on its own.
     */
    public static final ForgeConfigSpec.IntValue AI_FAR_DISTANCE;
    /**
     * Accepts 1 to 1200 ticks. At 20 TPS, the default of 20 ticks is one second and 1200 ticks is
     * one minute.
     */
    public static final ForgeConfigSpec.IntValue AI_INTERVAL;
    public static final ForgeConfigSpec.BooleanValue FLOCK_AI;
    public static final ForgeConfigSpec.BooleanValue FLIGHT_CHUNKS_DEFAULT;
    public static final ForgeConfigSpec.BooleanValue NEGOTIATED_COMPRESSION;
    public static final ForgeConfigSpec.BooleanValue DISTANCE_PACKETS;
    public static final ForgeConfigSpec.BooleanValue NATIVE_COMPRESSION;
    public static final ForgeConfigSpec.BooleanValue DIRECT_COMPRESSION;
    public static final ForgeConfigSpec.BooleanValue FLUSH_BATCHING;
    public static final ForgeConfigSpec.IntValue FLUSH_DELAY_MS;
    public static final ForgeConfigSpec.IntValue FLUSH_MAX_REQUESTS;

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

        // Closes OptimizationSettings, so the AiSettings push that follows starts a sibling
        // section rather than a nested one.
        BUILDER.pop();

        BUILDER.push("AiSettings");
        AI_THROTTLE = BUILDER.comment("Throttle goal and path checks of idle mobs with no player nearby").define("aiThrottle", false);
        // Like entityAgeLimits, the validator only checks that each entry is a String. The ids are
        // not parsed or checked against a registry here.
        AI_TYPES = BUILDER.comment("Entity type ids whose AI may be throttled")
                .defineList("aiTypes", Arrays.asList("minecraft:zombie", "minecraft:skeleton", "minecraft:cow"),
                        entry -> entry instanceof String);
        AI_NEAR_DISTANCE = BUILDER.comment("A throttled mob resumes when a player comes within this many blocks").defineInRange("aiNearDistance", 32, 1, 256);
        AI_FAR_DISTANCE = BUILDER.comment("A mob counts as idle when no player is within this many blocks").defineInRange("aiFarDistance", 48, 1, 256);
        AI_INTERVAL = BUILDER.comment("Ticks between AI checks of a throttled mob").defineInRange("aiInterval", 20, 1, 1200);
        FLOCK_AI = BUILDER.comment("Let zombies chasing one player share paths").define("flockAi", false);
        BUILDER.pop();

        BUILDER.push("NetworkSettings");
        // The network toggles in this section all default to false, so each one has to be switched
        // on in the config file.
        FLIGHT_CHUNKS_DEFAULT = BUILDER.comment("Start with automatic flight chunks on").define("flightChunksDefault", false);
        NEGOTIATED_COMPRESSION = BUILDER.comment("Offer zstd to clients that have the codec channel").define("negotiatedCompression", false);
        DISTANCE_PACKETS = BUILDER.comment("Replace movement packets of far mobs with motion snapshots").define("distancePackets", false);
        NATIVE_COMPRESSION = BUILDER.comment("Use the bundled native deflate where supported").define("nativeCompression", false);
        DIRECT_COMPRESSION = BUILDER.comment("Compress outbound packets with direct buffers").define("directCompression", false);
        FLUSH_BATCHING = BUILDER.comment("Hold back flushes of batchable packets").define("flushBatching", false);
        // The time is in milliseconds, from 1 to 1000, with a default of 2.
        FLUSH_DELAY_MS = BUILDER.comment("Longest time a held flush waits, in milliseconds").defineInRange("flushDelayMs", 2, 1, 1000);
        // Accepts 1 to 4096 held requests, with a default of 128.
        FLUSH_MAX_REQUESTS = BUILDER.comment("Held flush requests that force a flush").defineInRange("flushMaxRequests", 128, 1, 4096);
        // Closes NetworkSettings. A missing pop here would leave the section open when build is
        // called.
        BUILDER.pop();
        // Build after pop, so the spec includes the closed section.
        SPEC = BUILDER.build();
    }
}
