/*
 * Gives RandomStrollGoal.canUse the same head-injected throttle, with its own nextCheck for each
 * goal instance.
 */
package com.lanlaza.mixin;

import com.lanlaza.AiThrottle;
import com.lanlaza.Config;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RandomStrollGoal.class)
public abstract class RandomStrollGoalMixin {
    @Shadow @Final protected PathfinderMob f_25725_; @Shadow protected boolean f_25731_;
    @Unique private long lanlaza$nextCheck;
    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
    private void lanlaza$limitIdleStroll(CallbackInfoReturnable<Boolean> cir) {
        // While the shadowed flag f_25731_ is set, throttling is skipped and nextCheck is cleared,
        // so the goal's own check runs on every call and the next throttled call is not delayed.
        if (f_25731_ || !AiThrottle.shouldThrottle(f_25725_)) { lanlaza$nextCheck = 0; return; }
        long now = f_25725_.f_19853_.m_46467_();
        // setReturnValue cancels canUse with false. Otherwise the original check runs, and the
        // next one is allowed AI_INTERVAL later.
        if (now < lanlaza$nextCheck) cir.setReturnValue(false); else lanlaza$nextCheck = now + Config.AI_INTERVAL.get();
    }
}
