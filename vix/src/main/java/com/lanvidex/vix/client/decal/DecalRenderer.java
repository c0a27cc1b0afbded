/*
 * Writes one textured quad for a decal into a vertex consumer after deriving its fade alpha from
 * the timing and a fractional age. It returns false without writing anything when the colour alpha
 * times the fade is at or below 0.001, which lets the engine skip flushing that render type. Every
 * corner is shifted by the vector from SurfaceDepthBias, and the UV range is swapped per axis when
 * the style mirrors it.
 */
package com.lanvidex.vix.client.decal;

import com.lanvidex.vix.api.decal.DecalColor;
import com.lanvidex.vix.api.decal.DecalQuad;
import com.lanvidex.vix.api.decal.DecalStyle;
import com.lanvidex.vix.api.decal.DecalTextureRegion;
import com.lanvidex.vix.api.decal.DecalTiming;
import com.lanvidex.vix.client.lib.decal.DecalRequest;
import com.lanvidex.vix.client.renderer.SurfaceDepthBias;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class DecalRenderer {
    private DecalRenderer() {
    }

    static boolean render(
            VertexConsumer vertexConsumer,
            PoseStack.Pose pose,
            DecalRequest request,
            Vec3 cameraPosition,
            int packedLight,
            float elapsedTicks
    ) {
        float lifecycleAlpha = calculateLifecycleAlpha(request.timing(), elapsedTicks);
        DecalStyle style = request.style();
        DecalColor color = style.color();
        float alpha = color.alpha() * lifecycleAlpha;
        // Nearly invisible decals are skipped entirely, with no vertices written.
        if (alpha <= 0.001F) {
            return false;
        }

        DecalQuad quad = request.quad();
        // One offset is computed per quad and added to all four corners, so the quad moves without
        // changing shape.
        Vec3 renderOffset = SurfaceDepthBias.calculate(
                quad.center(),
                quad.normal(),
                style.surfaceOffset(),
                cameraPosition
        );
        List<Vec3> corners = quad.corners();
        DecalTextureRegion texture = style.textureRegion();
        // Mirroring swaps the ends of the UV range, and corners 0 to 3 receive (left, top), (left,
        // bottom), (right, bottom) and (right, top).
        float leftU = style.mirrorU() ? texture.maxU() : texture.minU();
        float rightU = style.mirrorU() ? texture.minU() : texture.maxU();
        float topV = style.mirrorV() ? texture.maxV() : texture.minV();
        float bottomV = style.mirrorV() ? texture.minV() : texture.maxV();

        emitVertex(vertexConsumer, pose, corners.get(0).add(renderOffset), leftU, topV,
                color, alpha, packedLight, quad.normal());
        emitVertex(vertexConsumer, pose, corners.get(1).add(renderOffset), leftU, bottomV,
                color, alpha, packedLight, quad.normal());
        emitVertex(vertexConsumer, pose, corners.get(2).add(renderOffset), rightU, bottomV,
                color, alpha, packedLight, quad.normal());
        emitVertex(vertexConsumer, pose, corners.get(3).add(renderOffset), rightU, topV,
                color, alpha, packedLight, quad.normal());
        return true;
    }

    private static float calculateLifecycleAlpha(DecalTiming timing, float elapsedTicks) {
        // With delay 10, lifetime 40, fadeIn 5 and fadeOut 10: elapsed 12 gives visibleAge 2 and
        // alpha 0.4; elapsed 45 gives visibleAge 35, 5 ticks remaining, and alpha 0.5.
        float visibleAge = elapsedTicks - timing.delayTicks();
        // Before the delay ends, or once the lifetime has passed, the decal is fully transparent.
        if (visibleAge < 0.0F || visibleAge >= timing.lifetimeTicks()) {
            return 0.0F;
        }

        float alpha = 1.0F;
        if (timing.fadeInTicks() > 0) {
            alpha *= Mth.clamp(visibleAge / timing.fadeInTicks(), 0.0F, 1.0F);
        }
        // The fade-in and fade-out factors multiply, so a short lifetime where they overlap never
        // reaches full alpha.
        if (timing.fadeOutTicks() > 0) {
            float remainingTicks = timing.lifetimeTicks() - visibleAge;
            alpha *= Mth.clamp(remainingTicks / timing.fadeOutTicks(), 0.0F, 1.0F);
        }
        return alpha;
    }

    private static void emitVertex(
            VertexConsumer vertexConsumer,
            PoseStack.Pose pose,
            Vec3 position,
            float u,
            float v,
            DecalColor color,
            float alpha,
            int packedLight,
            Vec3 normal
    ) {
        // The colour's own alpha is not used here; the combined alpha is passed instead, and the
        // normal is transformed by the pose.
        vertexConsumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(color.red(), color.green(), color.blue(), alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
    }
}
