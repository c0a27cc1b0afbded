/* Stand-in for NeoForge's PayloadRegistrar (host not available here): keeps each payload type's codec and client handler. */
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, ClientPayload<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private final String version;

    /**
     * The version is only stored in this stub; NeoForge compares it with the other side's to
     * accept or refuse the connection.
     */
    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (TO_CLIENT.putIfAbsent(type, new ClientPayload<>(version, codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is registered twice");
        }
        return this;
    }

    /** The registration of a client-bound payload type, or null when none was registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> ClientPayload<T> toClient(CustomPacketPayload.Type<T> type) {
        return (ClientPayload<T>) TO_CLIENT.get(type);
    }

    public record ClientPayload<T extends CustomPacketPayload>(String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
