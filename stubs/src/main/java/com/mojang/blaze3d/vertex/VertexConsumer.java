/* Stand-in for Blaze3D's VertexConsumer (Minecraft host not available here): the chained vertex setters; pose overloads transform before storing. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int packedLight);

    VertexConsumer setNormal(float x, float y, float z);

    /**
     * Colours are kept as floats in this stub, so an int channel becomes exactly channel/255.
     * Minecraft stores bytes and truncates float colours to them.
     */
    default VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return setColor(red / 255.0F, green / 255.0F, blue / 255.0F, alpha / 255.0F);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x, position.y, position.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
        if (normal.lengthSquared() > 0.0F) {
            normal.normalize();
        }
        return setNormal(normal.x, normal.y, normal.z);
    }
}
