/*
 * A single full-screen post-processing effect, loaded from the example_one post chain, that the
 * shared screen-effect registry runs. init registers the one instance. The on/off state lives in a
 * volatile flag behind isEnabled and setEnabled. applyUniforms fills every pass with the inverse
 * projection, the model-view matrix, camera and player positions, elapsed scan time and fixed scan
 * and tint constants.
 */
package com.lanvidex.vix.client.exampleone;

import com.lanvidex.vix.client.lib.AbstractPostChainScreenEffect;
import com.lanvidex.vix.client.lib.PostChainScreenEffectRegistry;
import com.lanvidex.vix.util.OjangUtils;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * 示例后处理渲染器 —— 展示如何使用半径扫描效果。
 * <p>
 * 资源文件需要:
 * <ul>
 *   <li>{@code assets/vix/shaders/post/example_one.json} —— 后处理链清单</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public class ExampleOneRenderer extends AbstractPostChainScreenEffect {

    private static final ResourceLocation POST_CHAIN_LOC =
            OjangUtils.newRL("vix:shaders/post/example_one.json");

    /** 渲染半径，玩家周围此范围内效果生效 */
    private static final float DOMAIN_RADIUS = 16.0f;

    /**
     * These are passed to the shader unchanged, and their meaning is defined there.
     */
    private static final float SCAN_SPEED = 1.0f;
    private static final float SCAN_FREQUENCY = 1.0f;
    private static final float SWEEP_SPEED = 0.5f;

    /** 色调染色强度 0~1 */
    private static final float TINT_ALPHA = 0.4f;

    /**
     * Created eagerly, and the private constructor keeps it the only instance, the one init
     * registers.
     */
    private static final ExampleOneRenderer INSTANCE = new ExampleOneRenderer();

    /**
     * Volatile so that a change made on another thread is seen by the thread reading isEnabled.
     */
    private volatile boolean enabled;

    private ExampleOneRenderer() { }

    public static ExampleOneRenderer getInstance() {
        return INSTANCE;
    }

    public static void init() {
        PostChainScreenEffectRegistry.register(INSTANCE);
    }

    @Override
    protected ResourceLocation getPostChainLocation() {
        return POST_CHAIN_LOC;
    }

    @Override
    protected boolean isEnabled() {
        return enabled;
    }

    @Override
    protected void setEnabled(boolean on) {
        enabled = on;
    }

    @Override
    protected void applyUniforms(Minecraft mc, float partialTick, Matrix4f projMatrix, PoseStack poseStack, List<PostPass> passes) {
        // The projection matrix is copied first because invert works in place and would otherwise
        // change the caller's matrix.
        Matrix4f inverseProjMat = new Matrix4f(projMatrix);
        inverseProjMat.invert();

        Matrix4f modelViewMat = getModelViewMat();

        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();

        // Reads mc.player without a null check, so this needs a player to be present.
        Vec3 playerPos = mc.player.position();

        // The elapsed seconds from the base class keep the scan moving with time.
        float scanTime = getElapsedSeconds();

        for (PostPass pass : passes) {
            EffectInstance effect = pass.getEffect();

            // The same values go into every pass, and safeGetUniform lets passes that don't
            // declare a uniform simply skip it.
            effect.safeGetUniform("InverseTransformMatrix").set(inverseProjMat);

            effect.safeGetUniform("ModelViewMat").set(modelViewMat);

            effect.safeGetUniform("CameraPosition").set(
                    (float) camPos.x, (float) camPos.y, (float) camPos.z);

            effect.safeGetUniform("PlayerPosition").set(
                    (float) playerPos.x, (float) playerPos.y, (float) playerPos.z);

            effect.safeGetUniform("DomainRadius").set(DOMAIN_RADIUS);

            effect.safeGetUniform("ScanTime").set(scanTime);
            effect.safeGetUniform("ScanSpeed").set(SCAN_SPEED);
            effect.safeGetUniform("ScanFrequency").set(SCAN_FREQUENCY);
            effect.safeGetUniform("SweepSpeed").set(SWEEP_SPEED);

            effect.safeGetUniform("TintAlpha").set(TINT_ALPHA);
            // The same light blue that spawnHorizontalRing gives its particles.
            effect.safeGetUniform("TintColor").set(0.53f, 0.81f, 0.92f);
        }
    }
}
