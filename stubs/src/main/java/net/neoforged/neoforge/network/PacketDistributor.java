/* Stand-in for NeoForge's PacketDistributor (host not available here): client and integrated server share one process, so a payload is encoded, decoded and handled on the client's task queue. */
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PacketDistributor {
    private static final Logger LOGGER = LogManager.getLogger("network");
    private static final AtomicInteger SENT = new AtomicInteger();
    private static final IPayloadContext CLIENT_CONTEXT = work -> Minecraft.getInstance().execute(work);

    private PacketDistributor() {
    }

    /** The one local player tracks every entity of the level, so the payload always reaches the client. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload) {
        sendToClient(payload);
    }

    /** How many payloads were sent to the client so far. */
    public static int sentCount() {
        return SENT.get();
    }

    private static <T extends CustomPacketPayload> void sendToClient(T payload) {
        @SuppressWarnings("unchecked")
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PayloadRegistrar.ClientPayload<T> registration = PayloadRegistrar.toClient(type);
        if (registration == null) {
            throw new IllegalStateException("Payload " + type.id() + " was sent but never registered");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buffer, payload);
        T received = registration.codec().decode(buffer);
        SENT.incrementAndGet();
        LOGGER.debug("Payload {} sent to the client", type.id());
        registration.handler().handle(received, CLIENT_CONTEXT);
    }
}
