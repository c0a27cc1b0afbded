/*
 * Hit stop: an Epic Fight attack, played and landed through the stand-in game's console, freezes
 * attacker and target on both sides through the registry profile, the packet and the
 * AnimationPlayer mixin; plus the duplicate-impact, phase-clamping and leave-level rules.
 */
package com.lanvidex.vix.hitstop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvidex.vix.api.hitstop.HitStopProfile;
import com.lanvidex.vix.api.hitstop.HitStopRegistry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

class HitStopTest {
    private static StandInGame game;

    @BeforeAll
    static void start() {
        // A single game is shared by every test here, so hit-stop state and impact records carry
        // over from one test to the next.
        game = StandInGame.start();
    }

    @BeforeEach
    void drainRunningStates() {
        // Twenty ticks outlast the freeze and recovery of every profile registered in this class,
        // so each test starts with no hit stop running.
        game.run("tick 20");
    }

    private static LivingEntityPatch<?> patch(LivingEntity entity) {
        return EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
    }

    /** Elapsed seconds of the entity's animation; no AnimationPlayer in a signature, so JUnit loads it only after the mixins. */
    private static float elapsed(LivingEntity entity) {
        return patch(entity).getAnimator().baseLayer.animationPlayer.getElapsedTime();
    }

    private static int sentAfter(String line) {
        // PacketDistributor keeps a running total, so the packets sent by this one console line
        // are the difference between two readings.
        int before = PacketDistributor.sentCount();
        game.run(line);
        return PacketDistributor.sentCount() - before;
    }

    @Test
    void attackFreezesAttackerAndTargetOnBothSidesThenRecovers() {
        // Phase 0 of this animation freezes for 2 ticks at speed 0, then recovers over 4 ticks.
        HitStopRegistry.register(ResourceLocation.parse("othermod:slash"), 0,
                HitStopProfile.builder(2).animationSpeed(0.0F).recoveryTicks(4).build());
        game.run("play othermod:slash");
        List<LivingEntity> entities = List.of(game.serverPlayer(), Minecraft.getInstance().player,
                game.serverTarget(), game.clientTarget());
        // The target plays the same animation, so its playback shows its own freeze.
        var slash = patch(game.serverPlayer()).getAnimator().baseLayer.animationPlayer.getAnimation();
        patch(game.serverTarget()).playAnimation(slash);
        patch(game.clientTarget()).playAnimation(slash);

        assertEquals(2, sentAfter("attack"), "one packet for the attacker, one for the target");
        game.run("tick 6");
        // Speeds 0, 0, 0.25, 0.5, 0.75, 1 for 0.05 s each instead of 6 x 0.05.
        for (LivingEntity entity : entities) {
            // All four entities show the same elapsed time, so the attacker and the target were
            // slowed alike on the server and on the client.
            assertEquals(0.125F, elapsed(entity), 1e-6F, entity.level().isClientSide ? "client" : "server");
        }
        game.run("tick");
        for (LivingEntity entity : entities) {
            // After the recovery, one full-speed tick adds 0.05 s: 0.125 + 0.05 = 0.175.
            assertEquals(0.175F, elapsed(entity), 1e-6F, "the hit stop has ended");
        }

        // Phase 1 (from 0.5 s) has no profile: no packet, no freeze.
        game.run("tick 7");
        // Seven more full-speed ticks take the animation to 0.175 + 0.35 = 0.525 s, which is
        // inside phase 1.
        assertEquals(0, sentAfter("attack"));
        game.run("tick");
        // One unslowed tick gives 0.525 + 0.05 = 0.575 on both sides.
        assertEquals(0.575F, elapsed(game.serverPlayer()), 1e-6F);
        assertEquals(0.575F, elapsed(Minecraft.getInstance().player), 1e-6F);
    }

    @Test
    void attackerFrozenOncePerTickAnimationAndPhaseAndDroppedWhenLeaving() {
        // Only the freeze length is set; the reading below shows that the speed then defaults to
        // 0.
        HitStopRegistry.register(ResourceLocation.parse("othermod:sweep"), 0, HitStopProfile.builder(3).build());
        game.run("play othermod:sweep");
        int attacker = game.serverPlayer().getId();
        int target = game.serverTarget().getId();

        assertEquals(2, sentAfter("attack"));
        // The attacker already has an impact for this tick, animation and phase, so only the
        // target's packet is sent again.
        assertEquals(1, sentAfter("attack"), "same tick, animation and phase: only the target again");
        game.run("tick");
        // A new tick no longer matches the recorded impact, so the attacker gets a packet again.
        assertEquals(2, sentAfter("attack"), "a new tick freezes the attacker again");

        // A client-side leave changes nothing on the server.
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(game.serverPlayer(), Minecraft.getInstance().level));
        assertEquals(0.0F, HitStopStateManager.getAnimationSpeed(attacker, false));
        // The attacker's impact record also survives the client-level leave, so only the target is
        // sent a packet.
        assertEquals(1, sentAfter("attack"));

        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(game.serverPlayer(), game.serverLevel()));
        // Leaving the server level removes the attacker's state, so its speed reads as the default
        // 1.0.
        assertEquals(1.0F, HitStopStateManager.getAnimationSpeed(attacker, false), "state dropped");
        assertEquals(0.0F, HitStopStateManager.getAnimationSpeed(target, false), "the target keeps its own");
        // With the record gone, the attacker counts as unfrozen for this tick, so both packets are
        // sent again.
        assertEquals(2, sentAfter("attack"), "the last impact was dropped with the entity");
    }

    @Test
    void phaseOrderIsClampedIntoThePhases() {
        // Reports -1 before its first phase and past-the-end orders later, as the clamp expects.
        AttackAnimation lunge = new AttackAnimation(1.5F, 2) {
            @Override
            public int getPhaseOrderByTime(float time) {
                // Before 0.25 s this returns -1; after that it returns an order three past the
                // last phase.
                return time < 0.25F ? -1 : this.phases.length + 3;
            }
        };
        ResourceLocation id = ResourceLocation.parse("othermod:lunge");
        HitStopRegistry.register(id, 0, HitStopProfile.builder(1).animationSpeed(0.25F).build());
        HitStopRegistry.register(id, 1, HitStopProfile.builder(1).animationSpeed(0.75F).build());
        // The animation is registered under the same id as the two profiles, so the registry can
        // find them by that id.
        patch(game.serverPlayer()).playAnimation(AnimationManager.register(id, lunge));
        int target = game.serverTarget().getId();

        game.run("attack");
        // At time 0 the order is -1, which is clamped to phase 0 and gives that phase's 0.25
        // speed.
        assertEquals(0.25F, HitStopStateManager.getAnimationSpeed(target, false), "before the first phase: phase 0");
        game.run("tick 10");
        game.run("attack");
        // After ten ticks the animation is past 0.25 s, so the out-of-range order is clamped to
        // phase 1.
        assertEquals(0.75F, HitStopStateManager.getAnimationSpeed(target, false), "past the last phase: the last");
    }
}
