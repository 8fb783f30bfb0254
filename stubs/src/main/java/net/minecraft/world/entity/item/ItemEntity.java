// Stand-in for Minecraft 1.20.1's ItemEntity (host API): a plain stand-in that lets the mod run.
package net.minecraft.world.entity.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack: ages one per server tick and is discarded when its age reaches lifespan. */
public class ItemEntity extends Entity {
    /** Forge: ticks the item lives. */
    public int lifespan = 6000;
    private int age;
    private ItemStack item;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        item = new ItemStack(BuiltInRegistries.f_257033_.get(new ResourceLocation("minecraft", "stone")));
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    @Override public void tick() {
        super.tick();
        if (f_19853_.f_46443_ || m_213877_()) return;
        fall();
        if (++age >= lifespan) m_146870_();
    }

    public ItemStack m_32055_() { return item; } // getItem()
    public void setItem(ItemStack stack) { item = stack; }
    public int getAge() { return age; }
}
