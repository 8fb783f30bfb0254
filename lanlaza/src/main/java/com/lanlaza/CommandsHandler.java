/*
 * Runs a server-side performance optimizer through Forge events and brigadier command handlers. At
 * server start it records the current view and simulation distances and turns auto mode on. After
 * that, every 40 end-phase server ticks, performOptimization derives TPS from the average tick
 * time and adjusts distances, random tick speed, emergency freezes and XP merging;
 * optimizeVillagers then freezes idle villagers. The command methods change the same static state
 * directly, and restoreAll stops auto mode and puts back the recorded distances. The login and
 * logout handlers store tick counts and an empty-since timestamp through TimeEventData, and
 * restore the ticks after five or more minutes with no players.
 */
package com.lanlaza;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "lanlaza", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommandsHandler {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Gates onServerTick. setAutoMode and restoreAll change it at runtime, and onServerStarting
     * turns it on.
     */
    public static boolean isAutoActive = false;
    /**
     * Counts end-phase ticks between optimization runs and goes back to 0 once it reaches 40.
     */
    private static int tickCounter = 0;
    /**
     * Zero means the distances have not been recorded yet. performOptimization fills it only while
     * it is zero, and restoreAll falls back to 10 when it is still zero.
     */
    public static int originalViewDistance = 0;
    public static int originalSimulationDistance = 0;
    /**
     * Wall-clock milliseconds of the moment the last player left, or 0 otherwise. onPlayerLoggedIn
     * uses it only when TimeEventData's stored timestamp is 0.
     */
    private static long serverEmptySince = 0;
    /**
     * Set while the emergency protocol's freezes are in place; the first run at 10 TPS or more
     * lifts them, and restoreAll clears it.
     */
    private static boolean emergencyActive = false;

    /**
     * Tracks the last time a player interacted with each villager (UUID -> System.currentTimeMillis())
     */
    private static final Map<UUID, Long> lastVillagerInteract = new ConcurrentHashMap<>();

    // --- [เปิดไว้ตั้งแต่เริ่มเซิร์ฟ] ---
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Captures the distances before any optimization lowers them, so restoreAll can return to
        // them later.
        MinecraftServer server = event.getServer();
        originalViewDistance = server.m_6846_().m_11312_();
        originalSimulationDistance = server.m_6846_().m_184213_();
        isAutoActive = true;
        TimeEventData.load(server.m_129783_());
        LOGGER.info("🚀 Optimizer Auto-Mode has been ENABLED automatically on startup.");
    }

    // --- [ฟังก์ชันวนลูปปรับแต่งอัตโนมัติ] ---
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so counting only END advances the
        // counter once per tick.
        if (!isAutoActive || event.phase != TickEvent.Phase.END) return;
        tickCounter++;
        // At 20 TPS, 40 ticks is 2 seconds of real time, but under lag it takes longer; at 10 TPS
        // a run happens about every 4 seconds.
        if (tickCounter >= 40) { // ทำงานทุกๆ 2 วินาที (40 Ticks)
            tickCounter = 0;
            // A null source makes the run silent, so no chat report is built or sent.
            performOptimization(event.getServer(), null);
            optimizeVillagers(event.getServer());
        }
    }

    // --- [Core Logic]: ฟังก์ชันหลักที่ปรับทุกอย่างตาม TPS ---
    public static void performOptimization(MinecraftServer server, CommandSourceStack source) {
        // The source is dereferenced only under !silent, so automatic callers may pass null
        // safely.
        boolean silent = (source == null);
        StringBuilder report = new StringBuilder();
        if (!silent) report.append("🚀 Dynamic Optimization Run:\n");

        // 1. ประเมินความหนักของเซิร์ฟเวอร์จาก TPS (คำนวณจาก MSPT)
        double mspt = server.m_129903_();
        // The result is capped at 20. For example, 40 mspt gives 25, which becomes 20, while 80
        // mspt gives 12.5. An mspt of 0 divides to positive infinity in double arithmetic, and the
        // cap then yields 20.
        double tps = Math.min(20.0, 1000.0 / mspt);

        if (!silent) {
            report.append(String.format("Performance: %.1f TPS (%.1f mspt)\n", tps, mspt));
            report.append("----------------------------\n");
        }

        // --- [🛡️ EMERGENCY PROTOCOL]: ทำงานเมื่อ TPS ต่ำกว่า 10 ---
        if (tps < 10) {
            // Below 10 TPS means more than 100 mspt. This branch repeats on every run while TPS
            // stays low, so hostiles are cleared again on each pass.
            if (!silent) report.append("🆘 [EMERGENCY PROTOCOL ACTIVATED]\n");
            
            // 1. ฆ่าฝูงฮอสไทล์ทั้งหมด (ยกเว้นที่มีชื่อ)
            int cleared = clearHostilesInternal(server);
            
            // 2. หยุด AI ของสัตว์เลี้ยง (Passive Mobs)
            toggleMobAiInternal(server, false);
            
            // 3. หยุดวงจรกลางวัน/กลางคืน และสภาพอากาศ
            server.m_129900_().m_46170_(GameRules.f_46140_).m_46246_(false, server);
            // Turns off the same two game rules that toggleDaylightCycle and toggleWeatherCycle
            // control.
            server.m_129900_().m_46170_(GameRules.f_46150_).m_46246_(false, server);
            
            // Marks the freezes so that the first later run at 10 TPS or more takes the lift
            // branch exactly once.
            emergencyActive = true;
            if (!silent) {
                report.append("- Cleared ").append(cleared).append(" hostiles\n");
                report.append("- Frozen Passive AI & Paused Environment\n");
            }
        } else if (emergencyActive) {
            // TPS recovered: the freezes of the emergency protocol are undone once.
            emergencyActive = false;
            // Re-enables AI on every non-monster mob, not only those frozen here. That includes
            // villagers frozen by optimizeVillagers, which may be frozen again at the end of this
            // same tick.
            toggleMobAiInternal(server, true);
            server.m_129900_().m_46170_(GameRules.f_46140_).m_46246_(true, server);
            server.m_129900_().m_46170_(GameRules.f_46150_).m_46246_(true, server);
            if (!silent) report.append("- Emergency lifted: Passive AI & Environment restored\n");
        }

        // 2. บันทึกค่าเริ่มต้น (เพื่อนำค่ากลับมาใช้ใน restoreAll)
        if (originalViewDistance == 0) {
            // Fallback for when the startup handler did not record the distances, for example
            // after restoreAll has reset nothing but the values are still zero.
            originalViewDistance = server.m_6846_().m_11312_();
            originalSimulationDistance = server.m_6846_().m_184213_();
        }

        // 3. ปรับแต่ง View/Sim Distance (ยกเว้น Emergency จะล็อคที่ 2)
        int targetDist;
        String distStatus;
        // Higher TPS allows a larger distance. For example, 15 TPS falls in the 14 to 16 band and
        // gives 5, while 16 TPS or more gives 8.
        if (tps < 10) {
            targetDist = 2;
            distStatus = "EMERGENCY (2)";
        } else if (tps < 14) {
            targetDist = 3;
            distStatus = "HEAVY LAG (3)";
        } else if (tps < 16) {
            targetDist = 5;
            distStatus = "MODERATE (5)";
        } else {
            targetDist = 8;
            distStatus = "NORMAL (8)";
        }

        // Only the view distance is compared, and both distances are set together. A manually
        // changed simulation distance therefore stays until the view distance differs from the
        // target.
        if (server.m_6846_().m_11312_() != targetDist) {
            server.m_6846_().m_11217_(targetDist);
            server.m_6846_().m_184211_(targetDist);
        }
        if (!silent) report.append("- Distance: ").append(distStatus).append("\n");

        // 4. ปรับ Random Tick Speed (Crops/Trees)
        int rtValue = (tps < 12) ? 0 : (tps < 16) ? 1 : (tps < 18) ? 2 : 3;
        // Random tick bands: below 12 TPS gives 0, 12 to 16 gives 1, 16 to 18 gives 2, and 18 or
        // more gives 3. For example, 13 TPS gives 1. The rule is written only when its value
        // differs.
        if (server.m_129900_().m_46215_(GameRules.f_46143_) != rtValue) {
            server.m_129900_().m_46170_(GameRules.f_46143_).m_151489_(rtValue, server);
        }
        if (!silent) report.append("- RandomTick: ").append(rtValue).append("\n");

        // 5. โหลดรายการอายุไอเทมจาก Config
        List<? extends String> ageConfig = Config.ENTITY_AGE_LIMITS.get();
        // Config entries are parsed again on every run, so each rule is passed to addRule every
        // cycle. An entry such as "namespace:path 6000" splits on a single space into an id and a
        // tick count. Entries that do not split into exactly two parts are skipped, and any
        // exception from parsing skips only that entry.
        for (String entry : ageConfig) {
            try {
                String[] parts = entry.split(" ");
                if (parts.length == 2) {
                    ResourceLocation id = ResourceLocation.m_135820_(parts[0]);
                    int ticks = Integer.parseInt(parts[1]);
                    // Entries whose id comes back null from the parse call are not added.
                    if (id != null) {
                        AutoCleanupManager.addRule(id, ticks);
                    }
                }
            } catch (Exception e) {}
        }

        // 6. รวม XP ในแต่ละ Chunk
        if (AutoCleanupManager.enableXpMerge) mergeAllXpNow(server);

        if (!silent) {
            report.append("✅ Auto-Logic Applied.");
            // The report is sent only for command runs, with the broadcast flag set to true.
            source.m_288197_(() -> Component.m_237113_(report.toString()), true);
        }
    }

    // --- [Commands Implementation] ---
    //  เปิด/ปิดระบบอัตโนมัติ
    public static int setAutoMode(CommandContext<CommandSourceStack> context, boolean enable) {
        // While auto mode is off, onServerTick returns at once. Manual runs and the other commands
        // still work.
        isAutoActive = enable;
        String msg = enable ? "🚀 Auto-Optimizer ENABLED (Checks every 2s)." : "🛑 Auto-Optimizer DISABLED.";
        context.getSource().m_288197_(() -> Component.m_237113_(msg), true);
        // 👇 สั่งให้ทำงานทันทีที่เปิด ไม่ต้องรอ 2 วิ
        if (enable) performOptimization(context.getSource().m_81377_(), context.getSource());
        // Returns 1 to brigadier as the success count.
        return 1;
    }

    public static int runManualAuto(CommandContext<CommandSourceStack> context) {
        // Runs a single pass with a chat report, whatever the auto flag is.
        performOptimization(context.getSource().m_81377_(), context.getSource());
        return 1;
    }

    public static int setXpMerge(CommandContext<CommandSourceStack> context, boolean enable) {
        // performOptimization reads this flag on every run, so turning it off also stops the
        // automatic merges.
        AutoCleanupManager.enableXpMerge = enable;
        String status = enable ? "ON" : "OFF";
        context.getSource().m_288197_(() -> Component.m_237113_("XP Merge set to " + status), true);
        // ถ้าเปิด ให้รวมตัวทันที
        if (enable) {
            // Merges right away instead of waiting for the next automatic run.
            mergeAllXpNow(context.getSource().m_81377_());
        }
        return 1;
    }

    
    public static int toggleMobAi(CommandContext<CommandSourceStack> context, boolean enable) {
        // The count covers only mobs whose frozen state actually changed, so a second identical
        // call reports 0.
        int count = toggleMobAiInternal(context.getSource().m_81377_(), enable);
        context.getSource().m_288197_(() -> Component.m_237113_("Passive Mob AI " + (enable ? "ENABLED" : "DISABLED") + ". Affected " + count), true);
        return count;
    }

    public static int setViewDistance(CommandContext<CommandSourceStack> context) {
        int dist = IntegerArgumentType.getInteger(context, "distance");
        // While auto mode is on, the next optimization run resets this to its own target whenever
        // the two differ.
        context.getSource().m_81377_().m_6846_().m_11217_(dist);
        context.getSource().m_288197_(() -> Component.m_237113_("View Distance: " + dist), true);
        return 1;
    }

    public static int setSimulationDistance(CommandContext<CommandSourceStack> context) {
        int dist = IntegerArgumentType.getInteger(context, "distance");
        // While auto mode is on, the next optimization run can overwrite this, because it sets the
        // simulation distance whenever the view distance differs from its target.
        context.getSource().m_81377_().m_6846_().m_184211_(dist);
        context.getSource().m_288197_(() -> Component.m_237113_("Sim Distance: " + dist), true);
        return 1;
    }

    public static int setRandomTick(CommandContext<CommandSourceStack> context) {
        int speed = IntegerArgumentType.getInteger(context, "speed");
        // Auto mode rewrites this rule within about 2 seconds whenever the value differs from its
        // TPS band.
        context.getSource().m_81377_().m_129900_().m_46170_(GameRules.f_46143_).m_151489_(speed, context.getSource().m_81377_());
        context.getSource().m_288197_(() -> Component.m_237113_("Random Tick: " + speed), true);
        return 1;
    }

    public static int toggleDaylightCycle(CommandContext<CommandSourceStack> context, boolean enable) {
        context.getSource().m_81377_().m_129900_().m_46170_(GameRules.f_46140_).m_46246_(enable, context.getSource().m_81377_());
        context.getSource().m_288197_(() -> Component.m_237113_("Daylight: " + enable), true);
        return 1;
    }

    public static int toggleWeatherCycle(CommandContext<CommandSourceStack> context, boolean enable) {
        var server = context.getSource().m_81377_();
        server.m_129900_().m_46170_(GameRules.f_46150_).m_46246_(enable, server);
        // When weather is disabled, each level is also called with these fixed arguments after the
        // rule is changed.
        if (!enable) server.m_129785_().forEach(l -> l.m_8606_(6000, 0, false, false));
        context.getSource().m_288197_(() -> Component.m_237113_("Weather: " + enable), true);
        return 1;
    }

    public static int setAgeTargeted(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ResourceLocation inputId = ResourceLocationArgument.m_107011_(context, "type");
        int maxAge = IntegerArgumentType.getInteger(context, "ticks");
        // Also affects the rules that the config entries add on each optimization run.
        AutoCleanupManager.addRule(inputId, maxAge);
        context.getSource().m_288197_(() -> Component.m_237113_("✅ Set lifespan for [" + inputId + "] to " + maxAge + " ticks."), true);
        return 1;
    }

    public static int clearHostiles(CommandContext<CommandSourceStack> context) {
        // Only unnamed monsters are removed, per clearHostilesInternal.
        int count = clearHostilesInternal(context.getSource().m_81377_());
        context.getSource().m_288197_(() -> Component.m_237113_("Cleared " + count + " unnamed hostile mobs."), true);
        return count;
    }

    /**
     * For each level, groups live experience orbs by chunk. In any chunk holding more than one,
     * the first orb found keeps the sum of their value fields and the rest are removed. For
     * example, orbs of 3, 5 and 7 become one orb of 15 at the first orb's position.
     */
    private static void mergeAllXpNow(MinecraftServer server) {
        server.m_129785_().forEach(level -> {
            Map<ChunkPos, List<ExperienceOrb>> chunks = new HashMap<>();
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof ExperienceOrb orb && orb.m_6084_()) {
                    chunks.computeIfAbsent(orb.m_146902_(), k -> new ArrayList<>()).add(orb);
                }
            }
            chunks.forEach((pos, orbs) -> {
                if (orbs.size() > 1) {
                    ExperienceOrb master = orbs.get(0);
                    int total = 0;
                    for (ExperienceOrb orb : orbs) {
                        total += orb.f_20770_;
                        // The master is skipped here, so only the other orbs are discarded, and
                        // their values are still added to the total first.
                        if (orb != master) orb.m_146870_();
                    }
                    // Assigned after the loop because the master's own value was already counted
                    // in the total.
                    master.f_20770_ = total;
                }
            });
        });
    }

    public static int restoreAll(CommandContext<CommandSourceStack> context) {
        // Stops auto mode first, so the next tick does not reapply lowered settings over the
        // restored ones.
        isAutoActive = false;
        // Clearing the flag prevents a later re-enable of auto mode from taking the lift branch
        // for freezes that are undone here anyway.
        emergencyActive = false;
        var server = context.getSource().m_81377_();
        // Falls back to 10 for either distance if no value was ever recorded.
        int view = originalViewDistance > 0 ? originalViewDistance : 10;
        int sim = originalSimulationDistance > 0 ? originalSimulationDistance : 10;
        
        server.m_6846_().m_11217_(view);
        server.m_6846_().m_184211_(sim);
        // Sets random tick speed to 3, the same value auto mode uses at 18 TPS or more.
        server.m_129900_().m_46170_(GameRules.f_46143_).m_151489_(3, server);
        server.m_129900_().m_46170_(GameRules.f_46140_).m_46246_(true, server);
        server.m_129900_().m_46170_(GameRules.f_46150_).m_46246_(true, server);
        // Unfreezes all non-monster mobs, including villagers frozen by optimizeVillagers.
        toggleMobAiInternal(server, true);
        
        context.getSource().m_288197_(() -> Component.m_237113_("All settings RESTORED & Auto-Optimizer STOPPED."), true);
        return 1;
    }

    private static int clearHostilesInternal(MinecraftServer server) {
        // A one-element array lets the lambda increase the count.
        int[] mobCount = {0};
        server.m_129785_().forEach(level -> {
            List<Entity> toRemove = new ArrayList<>();
            // Matches are collected first and removed afterwards, so the level's entity iteration
            // is not changed while it runs.
            for (Entity entity : level.m_8583_()) {
                // Monsters for which m_8077_ is true are kept; the command reports the removed
                // ones as unnamed.
                if (entity instanceof Monster monster && !monster.m_8077_()) toRemove.add(entity);
            }
            for (Entity e : toRemove) { e.m_146870_(); mobCount[0]++; }
        });
        return mobCount[0];
    }

    /**
     * Affects every Mob that is not a Monster, villagers included. Passing false freezes them and
     * true unfreezes them. Only mobs whose state changes are counted.
     */
    private static int toggleMobAiInternal(MinecraftServer server, boolean enable) {
        int[] mobCount = {0};
        server.m_129785_().forEach(level -> {
            level.m_8583_().forEach(entity -> {
                if (entity instanceof Mob mob && !(mob instanceof Monster)) {
                    boolean shouldFreeze = !enable;
                    if (mob.m_21525_() != shouldFreeze) {
                        mob.m_21557_(shouldFreeze);
                        mobCount[0]++;
                    }
                }
            });
        });
        return mobCount[0];
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The leaving player may still be in the list while this event runs, so the server counts
        // as empty when the list is empty or holds only that player's UUID.
        MinecraftServer server = event.getEntity().m_20194_();
        if (server == null) return;
        List<ServerPlayer> activePlayers = server.m_6846_().m_11314_();
        boolean lastPlayerLeaving = activePlayers.isEmpty() || 
                (activePlayers.size() == 1 && activePlayers.get(0).m_20148_().equals(event.getEntity().m_20148_()));
        if (lastPlayerLeaving) {
            for (ServerLevel level : server.m_129785_()) {
                long currentTick = level.m_46467_();
                // Stores each dimension's current tick so it can be restored on the next login
                // after a long absence.
                TimeEventData.setLastTick(level, currentTick);
            }
            long now = System.currentTimeMillis();
            TimeEventData.setLastEmptyTimestamp(now);
            TimeEventData.saveAll(server);
            // Also kept in memory as a fallback in case the stored timestamp reads 0 at login.
            serverEmptySince = now;
            LOGGER.info("[LanlaZa] Last player logged out. Saved ticks and empty timestamp: " + now);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        MinecraftServer server = event.getEntity().m_20194_();
        if (server == null) return;
        List<ServerPlayer> activePlayers = server.m_6846_().m_11314_();
        // A list size of exactly one means this player is the first to join, so later joins skip
        // the offline check.
        if (activePlayers.size() == 1) {
            long lastEmptyTime = TimeEventData.getLastEmptyTimestamp();
            if (lastEmptyTime == 0 && serverEmptySince > 0) {
                lastEmptyTime = serverEmptySince;
            }
            if (lastEmptyTime > 0) {
                long now = System.currentTimeMillis();
                long offlineMs = now - lastEmptyTime;
                LOGGER.info("[LanlaZa] First player logged in. Server was empty for: " + (offlineMs / 1000) + " seconds.");
                // 300000 ms is five minutes. For example, an empty period of 6 minutes is 360000
                // ms, which restores each dimension's saved tick, while 4 minutes leaves time
                // alone.
                if (offlineMs >= 300000) {
                    LOGGER.info("[LanlaZa] Offline time >= 5 minutes! Restoring world ticks to prevent tick slip...");
                    for (ServerLevel level : server.m_129785_()) {
                        long savedTick = TimeEventData.getLastTick(level);
                        // Dimensions with no saved tick, which read as 0, are left unchanged.
                        if (savedTick > 0) {
                            TimeEventData.restoreTime(level, savedTick);
                            LOGGER.info("  - Restored dimension " + level.m_46472_().m_135782_() + " to tick: " + savedTick);
                        }
                    }
                } else {
                    LOGGER.info("[LanlaZa] Offline time < 5 minutes. Time left to flow naturally.");
                }
                // Cleared in both branches, so one empty period is handled only once and is saved
                // right away.
                TimeEventData.setLastEmptyTimestamp(0);
                TimeEventData.saveAll(server);
                serverEmptySince = 0;
            }
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Returns early when the level's f_46443_ flag is set, so the rest runs only for the other
        // side.
        if (event.getLevel().f_46443_) return;
        if (event.getTarget() instanceof Villager villager) {
            // Any interaction unfreezes the villager at once and starts its 60-second grace window
            // in lastVillagerInteract.
            if (villager.m_21525_()) {
                villager.m_21557_(false);
            }
            lastVillagerInteract.put(villager.m_20148_(), System.currentTimeMillis());
        }
    }

    /**
     * Runs right after each automatic optimization pass. Villagers interacted with less than 60000
     * ms ago are kept unfrozen. Any other villager whose movement value from m_82556_ is below
     * 0.001 gets its AI frozen. A villager never interacted with defaults to 0, so it is always
     * outside the grace window.
     */
    private static void optimizeVillagers(MinecraftServer server) {
        long now = System.currentTimeMillis();
        server.m_129785_().forEach(level -> {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Villager villager && villager.m_6084_()) {
                    UUID uuid = villager.m_20148_();
                    long lastInteract = lastVillagerInteract.getOrDefault(uuid, 0L);
                    if (now - lastInteract < 60000) {
                        if (villager.m_21525_()) villager.m_21557_(false);
                        continue;
                    }
                    double speed = villager.m_20184_().m_82556_();
                    // A frozen villager no longer moves, so it stays frozen until an interaction,
                    // the emergency lift, restoreAll or the AI toggle command unfreezes it.
                    if (speed < 0.001 && !villager.m_21525_()) {
                        villager.m_21557_(true);
                    }
                }
            }
        });
    }

    // --- ระบบวิเคราะห์จุดที่มี Entity หนาแน่นของเซิร์ฟ ---
    public static int findLag(CommandContext<CommandSourceStack> context) {
        // Counts entities per chunk in each level and per entity type across all levels, then
        // reports the 3 fullest chunks and the 5 most common types. Chunks with no entities never
        // appear in the list.
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.m_81377_();

        StringBuilder report = new StringBuilder();
        report.append("\n🔍 §6[LanlaZa Lag Profiler]§r\n");
        report.append("---------------------------------\n");

        // Holds a dimension name with each chunk count, so chunks from every level can be sorted
        // in one list.
        class ChunkData {
            final String dimension;
            final ChunkPos pos;
            final int count;
            ChunkData(String dimension, ChunkPos pos, int count) {
                this.dimension = dimension;
                this.pos = pos;
                this.count = count;
            }
        }

        List<ChunkData> chunkDataList = new ArrayList<>();
        Map<EntityType<?>, Integer> entityTypeCounts = new HashMap<>();

        for (ServerLevel level : server.m_129785_()) {
            String dimName = level.m_46472_().m_135782_().toString();
            Map<ChunkPos, Integer> chunkCounts = new HashMap<>();

            for (Entity entity : level.m_8583_()) {
                // สถิติของเอนทิตีทั้งมิติ
                entityTypeCounts.put(entity.m_6095_(), entityTypeCounts.getOrDefault(entity.m_6095_(), 0) + 1);

                // นับสถิติลง Chunk
                ChunkPos pos = entity.m_146902_();
                // Only chunks that hold at least one entity get a count, so the empty-list message
                // appears only when no level has any entities.
                chunkCounts.put(pos, chunkCounts.getOrDefault(pos, 0) + 1);
            }

            chunkCounts.forEach((chunkPos, count) -> {
                chunkDataList.add(new ChunkData(dimName, chunkPos, count));
            });
        }

        // 1. เรียง Top 3 Chunk ที่มี Entity เยอะที่สุด (จากมากไปน้อย)
        chunkDataList.sort((a, b) -> Integer.compare(b.count, a.count));
        report.append("§e★ Top 3 Laggiest Chunks:§r\n");
        // Shows fewer than 3 lines when fewer chunks have entities. Ties keep their collection
        // order because List.sort is stable.
        int chunkLimit = Math.min(3, chunkDataList.size());
        if (chunkLimit == 0) {
            report.append("  - No loaded chunks found.\n");
        } else {
            for (int i = 0; i < chunkLimit; i++) {
                ChunkData cd = chunkDataList.get(i);
                int blockX = cd.pos.m_45604_();
                int blockZ = cd.pos.m_45605_();
                // The § codes are Minecraft chat formatting codes, and the chunk coordinates are
                // shown together with block coordinates derived from them.
                report.append(String.format("  §c%d.§r Dim: §b%s§r, Chunk: §a[%d, %d]§r (Block: §7~ %d, %d§r) -> §e%d entities§r\n",
                        i + 1, cd.dimension, cd.pos.f_45578_, cd.pos.f_45579_, blockX, blockZ, cd.count));
            }
        }
        
        report.append("---------------------------------\n");

        // 2. เรียง Top 5 Entity Type ทั้งเซิร์ฟ
        report.append("§e★ Top 5 Entity Types on Server:§r\n");
        List<Map.Entry<EntityType<?>, Integer>> sortedTypes = new ArrayList<>(entityTypeCounts.entrySet());
        sortedTypes.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        // Same limiting as for chunks: at most 5 types, fewer if the server has fewer.
        int typeLimit = Math.min(5, sortedTypes.size());
        if (typeLimit == 0) {
            report.append("  - No entities found.\n");
        } else {
            for (int i = 0; i < typeLimit; i++) {
                Map.Entry<EntityType<?>, Integer> entry = sortedTypes.get(i);
                // Each type is named by its key in the entity type registry.
                String typeName = BuiltInRegistries.f_256780_.m_7981_(entry.getKey()).toString();
                report.append(String.format("  §d%d.§r %s -> §e%d§r\n", i + 1, typeName, entry.getValue()));
            }
        }

        report.append("---------------------------------");

        source.m_288197_(() -> Component.m_237113_(report.toString()), true);
        return 1;
    }

    // 👇 คำสั่งจำกัดจำนวน Mob ต่อ Chunk
    public static int setMobLimit(CommandContext<CommandSourceStack> context) {
        int limit = IntegerArgumentType.getInteger(context, "limit");
        // Sets the shared per-chunk limit field on AutoCleanupManager; this method does not check
        // the value.
        AutoCleanupManager.mobLimitPerChunk = limit;
        context.getSource().m_288197_(() -> Component.m_237113_("§a[LanlaZa] Chunk mob limit has been set to §e" + limit + "§a entities.§r"), true);
        return 1;
    }

    public static int setEntityLimit(CommandContext<CommandSourceStack> context) {
        int limit = IntegerArgumentType.getInteger(context, "limit");
        // Sets the shared base limit on ProjectileLimitManager. The chat message calls it a
        // per-owner projectile limit.
        ProjectileLimitManager.baseEntityLimit = limit;
        context.getSource().m_288197_(() -> Component.m_237113_("§a[LanlaZa] Projectile limit per owner has been set to §e" + limit + "§a entities.§r"), true);
        return 1;
    }
}
