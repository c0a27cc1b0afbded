/*
 * Drives server-side hit stop for Epic Fight attacks. When a living entity takes positive damage
 * from an Epic Fight source whose animation is an attack, the handler works out the current attack
 * phase and looks up a HitStopProfile for that animation and phase. It applies the profile on the
 * server to the target, and to the attacker once per tick per phase. Each application is also sent
 * to players tracking the entity and to the entity itself. Server ticks advance
 * HitStopStateManager, and leaving a level drops an entity's state and its last-impact record.
 */
package com.lanvidex.vix.hitstop;

import com.lanvidex.vix.api.hitstop.HitStopProfile;
import com.lanvidex.vix.api.hitstop.HitStopRegistry;
import com.lanvidex.vix.hitstop.network.ClientboundHitStopPacket;
import com.lanvidex.vix.hitstop.network.HitStopNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;

@EventBusSubscriber(modid = "vix")
public final class HitStopEvents {
    /**
     * Keyed by attacker entity id. Holds the last impact each attacker dealt, so a swing that hits
     * several targets freezes the attacker only once.
     */
    private static final Map<Integer, LastImpact> LAST_IMPACTS = new ConcurrentHashMap<>();

    private HitStopEvents() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Client-side events, zero or negative damage, non-Epic Fight sources and non-living
        // attackers all exit before any lookup.
        if (target.level().isClientSide || event.getNewDamage() <= 0.0F
                || !(event.getSource() instanceof EpicFightDamageSource damageSource)
                || !(damageSource.getEntity() instanceof LivingEntity attacker)) {
            return;
        }

        AnimationManager.AnimationAccessor<? extends StaticAnimation> accessor = damageSource.getAnimation();
        if (accessor == null || !(accessor.get() instanceof AttackAnimation attackAnimation)
                || attackAnimation.phases.length == 0) {
            return;
        }

        LivingEntityPatch<?> attackerPatch = EpicFightCapabilities.getEntityPatch(attacker, LivingEntityPatch.class);
        if (attackerPatch == null) {
            return;
        }

        AnimationPlayer animationPlayer = attackerPatch.getAnimator().getPlayerFor(accessor);
        // With no animation player for this accessor, the phase lookup runs with an elapsed time
        // of 0.
        float elapsedTime = animationPlayer == null ? 0.0F : animationPlayer.getElapsedTime();
        // Clamps the phase order into the valid index range: with 3 phases, a result of -1 becomes
        // 0 and a result of 5 becomes 2.
        int phaseIndex = Math.max(0, Math.min(attackAnimation.phases.length - 1,
                attackAnimation.getPhaseOrderByTime(elapsedTime)));
        ResourceLocation animationId = accessor.registryName();
        HitStopProfile profile = HitStopRegistry.find(animationId, phaseIndex).orElse(null);
        if (profile == null) {
            return;
        }

        // The attacker is frozen only on the first hit of this animation phase within a game tick,
        // while the target below is frozen on every hit.
        if (!isDuplicate(attacker, animationId, phaseIndex)) {
            HitStopStateManager.applyServer(attacker.getId(), profile);
            HitStopNetwork.sendTrackingAndSelf(attacker, new ClientboundHitStopPacket(attacker.getId(), profile));
        }

        HitStopStateManager.applyServer(target.getId(), profile);
        HitStopNetwork.sendTrackingAndSelf(target, new ClientboundHitStopPacket(target.getId(), profile));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        HitStopStateManager.tickServer();
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) {
            HitStopStateManager.removeServer(event.getEntity().getId());
            LAST_IMPACTS.remove(event.getEntity().getId());
        }
    }

    /**
     * Records the impact every time and reports whether the previous record is equal. Record
     * equality compares game time, animation id and phase index. A hit at tick 100 followed by
     * another at tick 100 with the same animation and phase is a duplicate; one at tick 101 is
     * not.
     */
    private static boolean isDuplicate(Entity attacker, ResourceLocation animationId, int phaseIndex) {
        long gameTime = attacker.level().getGameTime();
        LastImpact current = new LastImpact(gameTime, animationId, phaseIndex);
        LastImpact previous = LAST_IMPACTS.put(attacker.getId(), current);
        return current.equals(previous);
    }

    private record LastImpact(long gameTime, ResourceLocation animationId, int phaseIndex) {
    }
}
