// Stand-in for Minecraft's ResourceLocationArgument ("ns:path" or "path", namespace minecraft): only the members the code calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    /** id() */
    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }

    /** getId(context, name) */
    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(String word) throws CommandSyntaxException {
        int colon = word.indexOf(':');
        ResourceLocation id = colon < 0 ? ResourceLocation.m_135820_("minecraft:" + word) : ResourceLocation.m_135820_(word);
        if (id == null) throw new CommandSyntaxException("Invalid ID '" + word + "'");
        return id;
    }
}
