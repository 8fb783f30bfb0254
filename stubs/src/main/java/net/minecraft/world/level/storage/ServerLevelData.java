// Stand-in for Minecraft 1.20.1's ServerLevelData (host API): the game and day time of the world.
package net.minecraft.world.level.storage;

public interface ServerLevelData {
    void m_6253_(long time); // setGameTime
    void m_6247_(long time); // setDayTime
    long getGameTime();
    long getDayTime();
}
