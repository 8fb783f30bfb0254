/*
 * Registers one Brigadier command tree rooted at "opt" whose branches each end in a static
 * CommandsHandler method, so the tree holds no logic of its own. On/off branches use lambdas that
 * pass a fixed boolean, letting one handler such as setAutoMode or toggleMobAi serve both words.
 * Integer arguments carry bounds that Brigadier checks while parsing, before any handler runs:
 * "moblim" accepts 0 and up, "entitylim" 1 and up, "dis" and "sim" only 2 to 32, and "randomtick"
 * speed and "setage" ticks 0 and up. The last branch starts with a resource-location argument
 * named "type" rather than a keyword, then expects "setage" and a tick count.
 */
package com.lanlaza;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraftforge.fml.common.Mod;

/**
 * The class keeps no fields, and nothing in it calls register, so the dispatcher has to be
 * supplied by whichever code invokes that static method.
 */
@Mod.EventBusSubscriber
public class OptimizerCommands {
    /**
     * Each call builds a fresh tree and hands it to the dispatcher. As a worked case, "/opt dis
     * 40" fails to parse because 40 is above the maximum of 32, so setViewDistance is never
     * reached. "/opt moblim 0" passes the lower bound of 0 and reaches setMobLimit, while "/opt
     * entitylim 0" is refused because that branch starts at 1.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // Builds one command tree; the requires check gates the whole tree, so a source that fails
        // it gets none of the subcommands.
        dispatcher.register(Commands.m_82127_("opt")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("auto")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> CommandsHandler.setAutoMode(ctx, true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> CommandsHandler.setAutoMode(ctx, false)))
                        .then(Commands.m_82127_("run").executes(CommandsHandler::runManualAuto)))
                .then(Commands.m_82127_("restore").executes(CommandsHandler::restoreAll))
                .then(Commands.m_82127_("clear").executes(CommandsHandler::clearHostiles))
                .then(Commands.m_82127_("find").executes(CommandsHandler::findLag))
                .then(Commands.m_82127_("moblim")
                        .then(Commands.m_82129_("limit", IntegerArgumentType.integer(0))
                                .executes(CommandsHandler::setMobLimit)))
                .then(Commands.m_82127_("entitylim")
                        .then(Commands.m_82129_("limit", IntegerArgumentType.integer(1))
                                .executes(CommandsHandler::setEntityLimit)))
                .then(Commands.m_82127_("xp")
                        .then(Commands.m_82127_("on").executes(ctx -> CommandsHandler.setXpMerge(ctx, true)))
                        .then(Commands.m_82127_("off").executes(ctx -> CommandsHandler.setXpMerge(ctx, false))))
                .then(Commands.m_82127_("dis")
                        .then(Commands.m_82129_("distance", IntegerArgumentType.integer(2, 32))
                                .executes(CommandsHandler::setViewDistance)))
                .then(Commands.m_82127_("sim")
                        .then(Commands.m_82129_("distance", IntegerArgumentType.integer(2, 32))
                                .executes(CommandsHandler::setSimulationDistance)))
                .then(Commands.m_82127_("randomtick")
                        .then(Commands.m_82129_("speed", IntegerArgumentType.integer(0))
                                .executes(CommandsHandler::setRandomTick)))
                .then(Commands.m_82127_("mobai")
                        .then(Commands.m_82127_("on").executes(ctx -> CommandsHandler.toggleMobAi(ctx, true)))
                        .then(Commands.m_82127_("off").executes(ctx -> CommandsHandler.toggleMobAi(ctx, false))))
                .then(Commands.m_82127_("daylight")
                        .then(Commands.m_82127_("on").executes(ctx -> CommandsHandler.toggleDaylightCycle(ctx, true)))
                        .then(Commands.m_82127_("off").executes(ctx -> CommandsHandler.toggleDaylightCycle(ctx, false))))
                .then(Commands.m_82127_("weather")
                        .then(Commands.m_82127_("on").executes(ctx -> CommandsHandler.toggleWeatherCycle(ctx, true)))
                        .then(Commands.m_82127_("off").executes(ctx -> CommandsHandler.toggleWeatherCycle(ctx, false))))
                .then(Commands.m_82129_("type", ResourceLocationArgument.m_106984_())
                        .then(Commands.m_82127_("setage")
                                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0))
                                        .executes(CommandsHandler::setAgeTargeted))))
        );
    }
}
