// Stand-in for Minecraft 1.20.1's Abilities (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.player;

public class Abilities {
    /** flying, mayfly */
    public boolean f_35935_, f_35936_;
    public boolean invulnerable, instabuild;
}
