// Stand-in for Minecraft 1.20.1's PrimaryLevelData (host API): the world's own data, holding its times.
package net.minecraft.world.level.storage;

public class PrimaryLevelData implements WorldData, ServerLevelData {
    private volatile long gameTime, dayTime;

    @Override public ServerLevelData m_5996_() { return this; }
    @Override public void m_6253_(long time) { gameTime = time; }
    @Override public void m_6247_(long time) { dayTime = time; }
    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dayTime; }
}
