/*
 * Registers the single clientbound hit stop payload on the mod event bus. Sends it to every player
 * tracking an entity, plus the entity itself if it is a player.
 */
package com.lanvidex.vix.hitstop.network;

import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class HitStopNetwork {
    /**
     * Version string passed to the registrar for this payload channel.
     */
    private static final String PROTOCOL_VERSION = "2";

    private HitStopNetwork() {
    }

    /**
     * Must run during mod loading while a container is active, because the listener is added to
     * that container's event bus.
     */
    public static void register() {
        ModLoadingContext.get().getActiveContainer().getEventBus().addListener(HitStopNetwork::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar(PROTOCOL_VERSION).playToClient(
                ClientboundHitStopPacket.TYPE,
                ClientboundHitStopPacket.STREAM_CODEC,
                (packet, context) -> ClientboundHitStopPacket.handle(packet, context));
    }

    public static void sendTrackingAndSelf(Entity entity, ClientboundHitStopPacket packet) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, packet);
    }
}
