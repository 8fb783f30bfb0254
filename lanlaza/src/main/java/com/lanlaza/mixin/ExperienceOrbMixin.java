/*
 * Changes experience orb merging so that it defers to XpMergePolicy.canMerge, which is given the
 * f_20770_ and f_147072_ of both orbs. The instance canMerge hook replaces vanilla's answer for
 * plain orbs, and the merge hook cancels any merge the policy refuses. The static canMerge hook
 * turns vanilla's result to false for orbs whose f_147072_ is Integer.MAX_VALUE.
 */
package com.lanlaza.mixin;

import com.lanlaza.XpMergePolicy;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ExperienceOrb.class)
public abstract class ExperienceOrbMixin {
    @Shadow
    private int f_147072_;

    @Shadow
    public int f_20770_;

    @Inject(method = "canMerge(Lnet/minecraft/world/entity/ExperienceOrb;)Z", at = @At("HEAD"), cancellable = true)
    private void lanlaza$mergeLocally(final ExperienceOrb other, final CallbackInfoReturnable<Boolean> cir) {
        final var self = (ExperienceOrb)(Object)this;
        // An exact class check: if either orb is a subclass, vanilla's canMerge runs unchanged.
        if (self.getClass() != ExperienceOrb.class || other.getClass() != ExperienceOrb.class) return;
        // The cast lets this code read the other orb's shadowed f_147072_.
        final var data = (ExperienceOrbMixin)(Object)other;
        // A merge needs a different orb that is not m_213877_, policy approval, m_20280_ at most
        // 1.0 and an m_20186_ gap of at most 0.5.
        cir.setReturnValue(other != self
                && !other.m_213877_()
                && XpMergePolicy.canMerge(this.f_20770_, this.f_147072_, other.f_20770_, data.f_147072_)
                && self.m_20280_(other) <= 1.0d
                && Math.abs(self.m_20186_() - other.m_20186_()) <= 0.5d);
    }

    @Inject(method = "merge", at = @At("HEAD"), cancellable = true)
    private void lanlaza$guardCount(final ExperienceOrb other, final CallbackInfo ci) {
        final var data = (ExperienceOrbMixin)(Object)other;
        // A merge reached without the instance check above still has to obey the policy.
        if (!XpMergePolicy.canMerge(this.f_20770_, this.f_147072_, other.f_20770_, data.f_147072_)) ci.cancel();
    }

    @Inject(method = "canMerge(Lnet/minecraft/world/entity/ExperienceOrb;II)Z", at = @At("RETURN"), cancellable = true)
    private static void lanlaza$guardAward(final ExperienceOrb other, final int group, final int value,
                                             final CallbackInfoReturnable<Boolean> cir) {
        // This runs at RETURN, so it can only turn vanilla's true into false, never the reverse.
        if (((ExperienceOrbMixin)(Object)other).f_147072_ == Integer.MAX_VALUE) cir.setReturnValue(false);
    }
}
