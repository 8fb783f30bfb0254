/*
 * Filters mob path requests in two stages. First, FlockAi.tryPath is asked for a path unless
 * f_26496_ is non-null, not m_77392_, and ends at one of the targets; a path it returns is
 * installed in place of a vanilla search. Otherwise, while AiThrottle.shouldThrottle holds, a
 * navigation may search at most once per Config.AI_INTERVAL ticks of m_46467_. Requests in between
 * get back the current path if it still leads to a target, and null if not.
 */
package com.lanlaza.mixin;

import com.lanlaza.AiThrottle;
import com.lanlaza.Config;
import com.lanlaza.FlockAi;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PathNavigation.class)
public abstract class PathNavigationMixin {
    @Shadow
    @Final
    protected Mob f_26494_;

    @Shadow
    protected Path f_26496_;

    @Shadow
    private BlockPos f_26509_;

    @Shadow
    private int f_26510_;

    /**
     * Tick before which throttled requests skip the search; zero lets the next throttled request
     * search at once.
     */
    @Unique
    private long lanlaza$nextPathTick;

    @Shadow
    private void m_26565_() {
        // The body never runs, because mixin binds this shadow to the target method.
        throw new AssertionError();
    }

    @Inject(method = "createPath(Ljava/util/Set;IZIF)Lnet/minecraft/world/level/pathfinder/Path;", at = @At("HEAD"), cancellable = true)
    private void lanlaza$limitIdlePathRequests(final Set<BlockPos> targets, final int range, final boolean offset, final int accuracy,
                                                 final float distance, final CallbackInfoReturnable<Path> cir) {
        // Try a flock path unless the current path still leads to one of the targets.
        final Path flock = this.f_26496_ == null || this.f_26496_.m_77392_() || !targets.contains(this.f_26496_.m_77406_()) ? FlockAi.tryPath(this.f_26494_, targets) : null;
        // The flock path's m_77406_ and the requested accuracy are stored before m_26565_ runs and
        // the flock path is returned.
        if (flock != null) {
            this.f_26509_ = flock.m_77406_();
            this.f_26510_ = accuracy;
            this.m_26565_();
            cir.setReturnValue(flock);
            return;
        }

        if (!AiThrottle.shouldThrottle(this.f_26494_)) {
            // Resetting lets a mob that later becomes throttled search immediately.
            this.lanlaza$nextPathTick = 0L;
            return; // Not throttled: leave path creation to vanilla.
        }
        final long now = this.f_26494_.f_19853_.m_46467_();
        // With AI_INTERVAL at 20, a search at tick 100 sets the next tick to 120. A request at 110
        // gets the current path or null, and one at 120 searches again and moves the next tick to
        // 140.
        if (now < this.lanlaza$nextPathTick) {
            cir.setReturnValue(this.f_26496_ != null && !this.f_26496_.m_77392_() && targets.contains(this.f_26496_.m_77406_()) ? this.f_26496_ : null);
            return;
        }
        // Returning without a value lets vanilla run this search.
        this.lanlaza$nextPathTick = now + Config.AI_INTERVAL.get();
    }
}
