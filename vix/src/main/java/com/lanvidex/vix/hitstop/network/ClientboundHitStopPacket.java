/*
 * Carries a hit stop from server to client as an entity id plus three profile values: freeze
 * ticks, animation speed and recovery ticks. The stream codec delegates to the buffer constructor
 * and to encode. handle applies the decoded profile to the client state manager on the game
 * thread.
 */
package com.lanvidex.vix.hitstop.network;

import com.lanvidex.vix.api.hitstop.HitStopProfile;
import com.lanvidex.vix.hitstop.HitStopStateManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientboundHitStopPacket implements CustomPacketPayload {
    public static final Type<ClientboundHitStopPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("vix", "hit_stop"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundHitStopPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundHitStopPacket decode(RegistryFriendlyByteBuf buffer) {
                    return new ClientboundHitStopPacket(buffer);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ClientboundHitStopPacket packet) {
                    packet.encode(buffer);
                }
            };

    private final int entityId;
    private final HitStopProfile profile;

    public ClientboundHitStopPacket(int entityId, HitStopProfile profile) {
        this.entityId = entityId;
        this.profile = profile;
    }

    /**
     * Reads fields in exactly the order encode writes them, and the client profile is built from
     * these three values alone.
     */
    public ClientboundHitStopPacket(FriendlyByteBuf buffer) {
        this.entityId = buffer.readVarInt();
        this.profile = HitStopProfile.builder(buffer.readVarInt())
                .animationSpeed(buffer.readFloat())
                .recoveryTicks(buffer.readVarInt())
                .build();
    }

    /**
     * The entity id and both tick counts use variable-length ints, so small values take fewer
     * bytes; the speed is written as a four-byte float.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.writeVarInt(this.entityId);
        buffer.writeVarInt(this.profile.freezeTicks());
        buffer.writeFloat(this.profile.animationSpeed());
        buffer.writeVarInt(this.profile.recoveryTicks());
    }

    /**
     * enqueueWork moves the state change from the network thread onto the main client thread.
     */
    public static void handle(ClientboundHitStopPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> HitStopStateManager.applyClient(packet.entityId, packet.profile));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public int entityId() {
        return this.entityId;
    }

    public HitStopProfile profile() {
        return this.profile;
    }
}
