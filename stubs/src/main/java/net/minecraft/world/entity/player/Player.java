// Stand-in for Minecraft 1.20.1's Player (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** A player: moved only from outside (console, tests, its connection); hits mark it hurt but never kill it. */
public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private boolean spectator;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile != null ? profile : new GameProfile(UUID.randomUUID(), "Player");
        setUUID(this.profile.getId());
    }

    @Override protected void die() { health = 20; }
    public void setSpectator(boolean b) { spectator = b; }
    public String getName() { return profile.getName(); }
    /** Right-clicks an entity; false when a handler canceled the interaction. */
    public boolean interactOn(Entity target) { return !MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, target)); }

    public Abilities m_150110_() { return abilities; } // getAbilities()
    public GameProfile m_36316_() { return profile; } // getGameProfile()
    public boolean m_5833_() { return spectator; } // isSpectator()
}
