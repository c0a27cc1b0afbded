/* Stand-in for Epic Fight's SkinnedMesh (Epic Fight not available here): triangles written vertex by vertex, optionally posed by joint matrices. */
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import org.joml.Vector3f;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;

/**
 * arrayMap holds "positions" (xyz), "uvs" (uv), "normals" (xyz) and optionally "joints" (one joint
 * index per position). With an empty vertex map the mesh draws the geometry of the given mesh.
 */
public class SkinnedMesh implements Mesh {
    private final float[] positions;
    private final float[] uvs;
    private final float[] normals;
    private final float[] joints;
    private final Map<MeshPartDefinition, List<VertexBuilder>> parts;
    private final Mesh.RenderProperties properties;

    public SkinnedMesh(Map<String, Number[]> arrayMap, Map<MeshPartDefinition, List<VertexBuilder>> vertexMap,
                       SkinnedMesh animation, Mesh.RenderProperties properties) {
        boolean inherit = animation != null && vertexMap.isEmpty();
        this.positions = inherit ? animation.positions : floats(arrayMap.get("positions"));
        this.uvs = inherit ? animation.uvs : floats(arrayMap.get("uvs"));
        this.normals = inherit ? animation.normals : floats(arrayMap.get("normals"));
        this.joints = inherit ? animation.joints : floats(arrayMap.get("joints"));
        this.parts = inherit ? animation.parts : Map.copyOf(vertexMap);
        this.properties = properties;
    }

    private static float[] floats(Number[] values) {
        float[] result = new float[values == null ? 0 : values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[i].floatValue();
        }
        return result;
    }

    @Override
    public Mesh.RenderProperties getRenderProperties() {
        return properties;
    }

    public void draw(PoseStack poseStack, VertexConsumer vertexBuilder, Mesh.DrawingFunction drawingFunction, int packedLight,
                     float red, float green, float blue, float alpha, int overlayCoord) {
        write(poseStack, vertexBuilder, drawingFunction, packedLight, red, green, blue, alpha, overlayCoord, null);
    }

    public void drawPosed(PoseStack poseStack, VertexConsumer vertexBuilder, Mesh.DrawingFunction drawingFunction,
                          int packedLight, float red, float green, float blue, float alpha, int overlayCoord,
                          Armature armature, OpenMatrix4f[] poses) {
        write(poseStack, vertexBuilder, drawingFunction, packedLight, red, green, blue, alpha, overlayCoord, poses);
    }

    public void draw(PoseStack poseStack, MultiBufferSource bufferSource, RenderType renderType, int packedLight,
                     float red, float green, float blue, float alpha, int overlayCoord, Armature armature, OpenMatrix4f[] poses) {
        write(poseStack, bufferSource.getBuffer(EpicFightRenderTypes.getTriangulated(renderType)), Mesh.DrawingFunction.NEW_ENTITY,
                packedLight, red, green, blue, alpha, overlayCoord, poses);
    }

    public void draw(PoseStack poseStack, MultiBufferSource bufferSource, RenderType renderType, Mesh.DrawingFunction drawingFunction,
                     int packedLight, float red, float green, float blue, float alpha, int overlayCoord, Armature armature, OpenMatrix4f[] poses) {
        write(poseStack, bufferSource.getBuffer(EpicFightRenderTypes.getTriangulated(renderType)), drawingFunction,
                packedLight, red, green, blue, alpha, overlayCoord, poses);
    }

    /** Writes every part's vertices; with poses, each position is first moved by its joint's matrix. */
    private void write(PoseStack poseStack, VertexConsumer consumer, Mesh.DrawingFunction function, int light,
                       float r, float g, float b, float a, int overlay, OpenMatrix4f[] poses) {
        PoseStack.Pose pose = poseStack.last();
        Vector3f pos = new Vector3f();
        Vector3f normal = new Vector3f();
        // This stub draws every part, while Epic Fight's mesh skips parts marked hidden.
        for (List<VertexBuilder> vertices : parts.values()) {
            for (VertexBuilder vertex : vertices) {
                int p = vertex.position() * 3;
                int n = vertex.normal() * 3;
                pos.set(positions[p], positions[p + 1], positions[p + 2]);
                normal.set(normals[n], normals[n + 1], normals[n + 2]);
                // This stub moves each vertex by one joint's matrix with no weights and ignores
                // the armature; Epic Fight's SkinnedMesh blends several weighted joint transforms
                // per vertex.
                if (poses != null && poses.length > 0) {
                    int joint = vertex.position() < joints.length ? (int) joints[vertex.position()] : 0;
                    OpenMatrix4f jointPose = poses[Math.min(joint, poses.length - 1)];
                    jointPose.transformPosition(pos);
                    jointPose.transformDirection(normal);
                }
                function.draw(consumer, pose, pos.x, pos.y, pos.z, normal.x, normal.y, normal.z,
                        uvs[vertex.uv() * 2], uvs[vertex.uv() * 2 + 1], light, r, g, b, a, overlay);
            }
        }
    }
}
