/* Stand-in for Minecraft's MultiBufferSource (host not available here): hands out a recording builder per render type; endBatch logs what each type received. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    class BufferSource implements MultiBufferSource {
        /** Shared by every buffer source, so the game and tests see all drawn batches in order. */
        private static final List<Batch> DRAWN = new ArrayList<>();

        protected final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        public BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        /** One batch: the vertices a render type received between getBuffer and endBatch. */
        public record Batch(RenderType type, List<BufferBuilder.Vertex> vertices) {
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return building.computeIfAbsent(renderType, type -> new BufferBuilder(type.mode(), type.format()));
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(building.keySet())) {
                endBatch(type);
            }
        }

        /** Sets up the type's state (real GL), logs its vertices, clears the state. */
        public void endBatch(RenderType renderType) {
            BufferBuilder builder = building.remove(renderType);
            if (builder == null || builder.vertices().isEmpty()) {
                return;
            }
            renderType.setupRenderState();
            synchronized (DRAWN) {
                DRAWN.add(new Batch(renderType, List.copyOf(builder.vertices())));
            }
            renderType.clearRenderState();
        }

        public static List<Batch> drawnBatches() {
            synchronized (DRAWN) {
                return List.copyOf(DRAWN);
            }
        }

        public static void clearDrawn() {
            synchronized (DRAWN) {
                DRAWN.clear();
            }
        }
    }
}
