/*
 * Hit-stop rules that need no running game: the freeze-then-recovery speed curve with server
 * and client states apart, the packet's field order, and the registry's phase check.
 */
package com.lanvidex.vix.hitstop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvidex.vix.api.hitstop.HitStopProfile;
import com.lanvidex.vix.api.hitstop.HitStopRegistry;
import com.lanvidex.vix.hitstop.network.ClientboundHitStopPacket;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/**
 * None of these tests start a game; they call HitStopStateManager, the packet and HitStopRegistry
 * directly, so entity ids 7 and 8 stand for entities that do not exist.
 */
class HitStopRulesTest {
    @Test
    void speedFreezesThenRecoversLinearlyWithSidesApart() {
        // The profile freezes for 2 ticks at speed 0, then recovers over 4 ticks, so each recovery
        // tick adds a quarter: 0.25, 0.5, 0.75, 1.0.
        HitStopProfile profile = HitStopProfile.builder(2).animationSpeed(0.0F).recoveryTicks(4).build();
        HitStopStateManager.applyServer(7, profile);
        HitStopStateManager.applyClient(7, HitStopProfile.builder(1).animationSpeed(0.5F).build());
        // Each value is read before the server tick that follows it, so the sixth reading comes
        // after five server ticks.
        float[] expected = {0.0F, 0.0F, 0.25F, 0.5F, 0.75F, 1.0F};
        for (float speed : expected) {
            assertEquals(speed, HitStopStateManager.getAnimationSpeed(7, false), 1e-6F);
            assertEquals(0.5F, HitStopStateManager.getAnimationSpeed(7, true), "server ticks leave the client state");
            HitStopStateManager.tickServer();
        }
        assertEquals(1.0F, HitStopStateManager.getAnimationSpeed(7, false), "ended after freeze + recovery");
        // The client profile's single freeze tick is used up by one client tick, while the server
        // ticks above never touched it.
        HitStopStateManager.tickClient();
        assertEquals(1.0F, HitStopStateManager.getAnimationSpeed(7, true), "client state ended on its own tick");

        // A new hit stop restarts from its first tick; removing the server state keeps the client's.
        HitStopStateManager.applyServer(8, profile);
        HitStopStateManager.applyClient(8, profile);
        HitStopStateManager.tickServer();
        HitStopStateManager.tickServer();
        HitStopStateManager.tickServer();
        // Three server ticks into the second hit stop give the same value as the fourth entry of
        // the table above.
        assertEquals(0.5F, HitStopStateManager.getAnimationSpeed(8, false));
        // Applying again while a state is running resets it to its first freeze tick, not to where
        // it was.
        HitStopStateManager.applyServer(8, profile);
        assertEquals(0.0F, HitStopStateManager.getAnimationSpeed(8, false));
        HitStopStateManager.removeServer(8);
        assertEquals(1.0F, HitStopStateManager.getAnimationSpeed(8, false));
        // The client state for id 8 was applied but never ticked, so it is still in its speed-0
        // freeze.
        assertEquals(0.0F, HitStopStateManager.getAnimationSpeed(8, true));
    }

    @Test
    void packetFieldsTravelInOrderIdFreezeSpeedRecovery() {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        new ClientboundHitStopPacket(300, HitStopProfile.builder(5).animationSpeed(0.25F).recoveryTicks(130).build())
                .encode(buffer);
        // Reading the fields back one by one pins the wire order: entity id, freeze ticks, speed,
        // recovery ticks.
        assertEquals(300, buffer.readVarInt());
        assertEquals(5, buffer.readVarInt());
        assertEquals(0.25F, buffer.readFloat());
        assertEquals(130, buffer.readVarInt());
        assertEquals(0, buffer.readableBytes());

        // The same four fields, written by hand in that order, must decode into an equal packet
        // and use up the buffer.
        buffer.writeVarInt(7).writeVarInt(2).writeFloat(0.5F).writeVarInt(9);
        ClientboundHitStopPacket decoded = new ClientboundHitStopPacket(buffer);
        assertEquals(7, decoded.entityId());
        // The constructor takes freeze ticks, speed and recovery ticks in the same order as the
        // wire.
        assertEquals(new HitStopProfile(2, 0.5F, 9), decoded.profile());
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void registryRejectsNegativePhaseAndFindsNothingForNoId() {
        HitStopProfile profile = HitStopProfile.builder(1).build();
        assertThrows(IllegalArgumentException.class,
                () -> HitStopRegistry.register(ResourceLocation.parse("othermod:a"), -1, profile));
        // A null animation id gives an empty result rather than an exception.
        assertEquals(false, HitStopRegistry.find(null, 0).isPresent());
    }
}
