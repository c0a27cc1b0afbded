/*
 * Injects into Epic Fight's AnimationPlayer tick. It multiplies the playback-speed local by a
 * per-entity factor from HitStopStateManager before the rest of the tick uses that speed.
 */
package com.lanvidex.vix.mixin.compat.epicfight;

import com.lanvidex.vix.hitstop.HitStopStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Epic Fight 顿帧兼容：
 * 在 AnimationPlayer.tick() 中，将播放速度局部变量乘以顿帧的动画速度倍率。
 *
 * require = 1：注入失败时启动报错。
 */
@Mixin(AnimationPlayer.class)
public abstract class MixinAnimationPlayer {

    @ModifyVariable(
            method = "tick(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;)V",
            at = @At(value = "LOAD", ordinal = 1),          // 第二条读取该局部变量的 LOAD 指令
            index = 4,                                     // 局部变量槽 4 = 播放速度
            remap = false,
            require = 1
    )
    private float vix$applyHitStopAfterSpeedModifier(
            float rawSpeed,
            LivingEntityPatch<?> entitypatch
    ) {
        // 从 EntityPatch 所属实体的 level 判断逻辑端
        boolean isClient = entitypatch.getOriginal().level().isClientSide;
        // The factor is looked up by entity id and by whether this entity's level is on the client
        // side.
        float scale = HitStopStateManager.getAnimationSpeed(
                entitypatch.getOriginal().getId(),
                isClient
        );
        // This is plain multiplication: a factor of 1 leaves the speed unchanged, 0.5 turns a
        // speed of 1.2 into 0.6, and 0 gives zero speed.
        return rawSpeed * scale;
    }
}
