/* Stand-in for Minecraft's StreamCodec (host not available here): writes and reads a value on a buffer. */
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
