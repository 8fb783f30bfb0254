/*
 * Sets NetworkTuning.SERVER_CONNECTION to true on the channel of each connection whose m_178313_()
 * is SERVERBOUND once it becomes active. CompressionEncoderMixin reads this flag to allow the
 * native deflater.
 */
package com.lanlaza.mixin;

import com.lanlaza.network.NetworkTuning;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class ConnectionMixin {
    // Mark connections that receive serverbound packets, i.e. the server side.
    @Inject(method = "channelActive", at = @At("RETURN"))
    private void lanlaza$markServerConnection(final ChannelHandlerContext ctx, final CallbackInfo ci) {
        // Other connections leave the attribute unset instead of setting it to false.
        if (((Connection)(Object)this).m_178313_() == PacketFlow.SERVERBOUND)
            ctx.channel().attr(NetworkTuning.SERVER_CONNECTION).set(true);
    }
}
