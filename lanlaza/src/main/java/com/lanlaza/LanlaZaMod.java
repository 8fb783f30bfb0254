/*
 * Sets up the mod with Forge. The constructor runs when the mod loads: it registers a server
 * config file and then the capability and codec-negotiation registrations. A static subscriber on
 * the Forge event bus adds commands from four helper classes each time the server fires its
 * command registration event.
 */
package com.lanlaza;

import com.lanlaza.bench.BenchmarkManager;
import com.lanlaza.flight.FlightChunks;
import com.lanlaza.network.ClientCapabilities;
import com.lanlaza.network.CodecNegotiation;
import com.lanlaza.network.NetworkTuning;
import com.mojang.logging.LogUtils;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

/** Entry point for the LanlaZa mod (mod id "lanlaza"). */
@Mod("lanlaza")
@Mod.EventBusSubscriber(modid = LanlaZaMod.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LanlaZaMod {
    public static final String MOD_ID = "lanlaza";
    public static final Logger LOGGER = LogUtils.getLogger();

    public LanlaZaMod() {
        // Register server config
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Config.SPEC, "lanlaza-server.toml");
        ClientCapabilities.register();
        CodecNegotiation.register();

        LOGGER.info("[LanlaZa] Mod initialized.");
    }

    // Register manual-only commands when the server registers commands
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // All four calls get the same Brigadier dispatcher, so their commands end up in one shared
        // command tree.
        OptimizerCommands.register(event.getDispatcher());
        FlightChunks.registerCommands(event.getDispatcher());
        NetworkTuning.registerStatus(event.getDispatcher());
        BenchmarkManager.register(event.getDispatcher());
        LOGGER.info("[LanlaZa] Manual commands registered.");
    }
}
