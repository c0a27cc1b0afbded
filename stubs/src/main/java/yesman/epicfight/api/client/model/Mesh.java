/* Stand-in for Epic Fight's Mesh (Epic Fight not available here): render properties and the per-vertex drawing function. */
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface Mesh {
    RenderProperties getRenderProperties();

    class RenderProperties {
        public static final RenderProperties DEFAULT = new RenderProperties();
    }

    /** Writes one vertex; position is already posed, the normal is transformed by the pose. */
    @FunctionalInterface
    interface DrawingFunction {
        DrawingFunction NEW_ENTITY = (builder, pose, x, y, z, nx, ny, nz, u, v, light, r, g, b, a, overlay) ->
                builder.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(overlay)
                        .setLight(light).setNormal(pose, nx, ny, nz);

        void draw(VertexConsumer builder, PoseStack.Pose pose, float x, float y, float z, float nx, float ny, float nz,
                  float u, float v, int packedLight, float r, float g, float b, float a, int overlay);
    }
}
