// Stand-in for Minecraft 1.20.1's WorldData (host API).
package net.minecraft.world.level.storage;

public interface WorldData {
    ServerLevelData m_5996_(); // overworldData
}
