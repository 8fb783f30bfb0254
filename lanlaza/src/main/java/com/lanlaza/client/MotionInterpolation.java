/*
 * Applies one motion snapshot to a mob in the client's loaded level. It looks the entity up by the
 * snapshot id and returns early when there is no level, no such entity, the entity is not a Mob,
 * or m_6109_ reports true.
 */
package com.lanlaza.client;

import com.lanlaza.network.ClientCapabilities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Applies motion snapshots to mobs that the local client does not control. */
public final class MotionInterpolation {
	public static void apply(ClientCapabilities.Motion m) {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) return; Entity entity = level.m_6815_(m.id());
		if (entity == null || entity.m_6109_() || !(entity instanceof Mob)) return;
		// The same x, y, z go to m_217006_ and m_6453_; steps sets the length of both the body and
		// head movement, and velocity and the ground flag are set last.
		entity.m_217006_(m.x(), m.y(), m.z());
		entity.m_6453_(m.x(), m.y(), m.z(), m.yaw(), m.pitch(), m.steps(), false);
		entity.m_6541_(m.head(), m.steps());
		entity.m_20334_(m.vx(), m.vy(), m.vz());
		entity.m_6853_(m.ground());
	}
}
