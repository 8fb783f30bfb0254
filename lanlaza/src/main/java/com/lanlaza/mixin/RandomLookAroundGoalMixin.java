/*
 * Throttles RandomLookAroundGoal.canUse for mobs that AiThrottle.shouldThrottle selects: an
 * injection at the head of canUse lets the original check run at most once per Config.AI_INTERVAL,
 * measured on the value read as now, and returns false in between.
 */
package com.lanlaza.mixin;

import com.lanlaza.AiThrottle;
import com.lanlaza.Config;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RandomLookAroundGoal.class)
public abstract class RandomLookAroundGoalMixin {
    @Shadow @Final private Mob f_25715_;
    @Unique private long lanlaza$nextCheck;
    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void lanlaza$limitIdleLook(CallbackInfoReturnable<Boolean> cir) {
        // Resetting nextCheck to 0 means the first call after throttling resumes always runs the
        // original check.
        if (!AiThrottle.shouldThrottle(f_25715_)) { lanlaza$nextCheck = 0; return; }
        long now = f_25715_.f_19853_.m_46467_();
        // With AI_INTERVAL 20, a pass at now 100 sets nextCheck to 120. A call at 110 then returns
        // false without running canUse, and a call at 120 runs it and moves nextCheck to 140.
        if (now < lanlaza$nextCheck) cir.setReturnValue(false); else lanlaza$nextCheck = now + Config.AI_INTERVAL.get();
    }
}
