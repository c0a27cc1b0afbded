/* Stand-in for Blaze3D's ByteBufferBuilder (Minecraft host not available here): the backing memory of a buffer source; only its size and closed state are kept. */
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public final int capacity;
    public boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public void close() {
        closed = true;
    }
}
