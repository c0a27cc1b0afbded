/*
 * A short-lived, motionless, full-bright particle whose transparency pulses and fades over its
 * life, drawn as a small quad that faces the camera. The constructor stores the peak alpha and a
 * random pulse phase. tick recomputes alpha from age, and render skips nearly invisible particles.
 * The static helpers add many of these at once, scattered around a sphere or along a horizontal
 * circle, through the particle engine.
 */
package com.lanvidex.vix.client.exampleone;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 一种简洁的粒子球形分布方式。
 *
 * <p>参数 alpha 直接控制每颗粒子此次生成时的目标透明度。
 */
public class ExampleOneParticle extends Particle {

    /**
     * Peak alpha that the pulse and fade scale down. pulseOffset is a random phase in [0, 2π) so
     * neighbouring particles don't pulse in step.
     */
    private final float baseAlpha;
    private final float pulseOffset;

    public ExampleOneParticle(ClientLevel level, double x, double y, double z,
                              float r, float g, float b,
                              float alpha) {
        super(level, x, y, z);
        this.baseAlpha = alpha;
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
        // Lifetime is 10 to 19 ticks, and age starts at a random point within it, so particles
        // spawned together disappear at different times.
        this.lifetime = 10 + random.nextInt(10);
        this.age = random.nextInt(this.lifetime);
        this.gravity = 0.0F;
        // The chained assignment zeroes all three velocities, and with no gravity the particle
        // stays where it spawned.
        this.zd = yd = xd = 0;

        this.pulseOffset = random.nextFloat() * (float) Math.PI * 2.0F;

        // Alpha starts at 0, so render draws nothing until the first tick sets it.
        this.alpha = 0.0F;
    }

    @Override
    public void tick() {
        super.tick();
        
        // Alpha is baseAlpha times a sine pulse of 1.5 cycles over the life, mapped into [0, 1],
        // times a linear fade. Example with baseAlpha 0.4, offset 0 and progress 0.25: sin(0.75π)
        // ≈ 0.707 gives pulse ≈ 0.854, so alpha ≈ 0.4 × 0.854 × 0.75 ≈ 0.256.
        float lifeProgress = (float) age / lifetime;
        float pulse = (float) Math.sin(lifeProgress * (float) Math.PI * 3.0F + pulseOffset) * 0.5F + 0.5F;
        this.alpha = baseAlpha * pulse * (1.0F - lifeProgress);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        if (alpha <= 0.01F) return;

        var camPos = camera.getPosition();
        // The position is interpolated between ticks and made relative to the camera, because
        // vertices are emitted in camera-relative space.
        float px = (float) (Mth.lerp(partialTicks, xo, x) - camPos.x());
        float py = (float) (Mth.lerp(partialTicks, yo, y) - camPos.y());
        float pz = (float) (Mth.lerp(partialTicks, zo, z) - camPos.z());

        float size = 0.15F;
        float hw = size * 0.5F;
        float hh = size * 0.5F;

        float u0 = 0.0F, v0 = 0.0F;
        float u1 = 1.0F, v1 = 1.0F;

        // Packed light with maximum block and sky values, so the particle ignores world lighting.
        int light = LightTexture.FULL_BRIGHT;

        Quaternionf camRot = camera.rotation();

        // The corners are rebuilt every frame because rotate and add change the vectors in place.
        Vector3f[] corners = {
                new Vector3f(-hw, -hh, 0),
                new Vector3f( hw, -hh, 0),
                new Vector3f( hw,  hh, 0),
                new Vector3f(-hw,  hh, 0)
        };

        float[] uvs = {u0, v1, u1, v1, u1, v0, u0, v0};

        for (int i = 0; i < 4; i++) {
            Vector3f corner = corners[i];
            // Rotating by the camera's orientation keeps the quad facing the viewer.
            corner.rotate(camRot);
            corner.add(px, py, pz);

            int uvIndex = i * 2;
            buffer.addVertex(corner.x(), corner.y(), corner.z())
                    .setUv(uvs[uvIndex], uvs[uvIndex + 1])
                    .setColor(rCol, gCol, bCol, this.alpha)
                    .setLight(light);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        // The translucent sheet render type makes the per-vertex alpha blend.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * Despite the name, this scatters particles over a sphere. Theta is spaced evenly by index
     * with ±0.25 rad noise, and phi = acos of a uniform [-1, 1] value spreads points evenly by
     * height along the z axis. The radius is jittered by ±10%. Colour runs from (0.5, 0.7, 0.8) to
     * white, and alpha runs from 0.15 to 0.5. A count of 0 spawns nothing.
     */
    public static void spawnRing(ClientLevel level, Vec3 center, float radius, int count) {
        for (int i = 0; i < count; i++) {
            float theta = (float) (2.0 * Math.PI * i / count + (Math.random() - 0.5) * 0.5);
            float phi = (float) Math.acos(2.0 * Math.random() - 1.0);

            double dx = radius * Math.sin(phi) * Math.cos(theta);
            double dy = radius * Math.sin(phi) * Math.sin(theta);
            double dz = radius * Math.cos(phi);

            double jitter = 1.0 + (Math.random() - 0.5) * 0.2;

            float whiteness = (float) Math.random();
            float r = 0.5F + whiteness * 0.5F;
            float g = 0.7F + whiteness * 0.3F;
            float b = 0.8F + whiteness * 0.2F;

            float alpha = 0.15F + (float) Math.random() * 0.35F;

            Minecraft.getInstance().particleEngine.add(new ExampleOneParticle(
                    level,
                    center.x + dx * jitter,
                    center.y + dy * jitter,
                    center.z + dz * jitter,
                    r, g, b,
                    alpha
            ));
        }
    }

    /**
     * Places count particles at equal angles on a circle in the XZ plane, raised by yOffset with
     * ±0.15 vertical noise. All are light blue, with alpha between 0.2 and 0.5.
     */
    public static void spawnHorizontalRing(ClientLevel level, Vec3 center, float radius, int count, float yOffset) {
        for (int i = 0; i < count; i++) {
            float angle = (float) (2.0 * Math.PI * i / count);

            double px = center.x + Math.cos(angle) * radius;
            double py = center.y + yOffset + (Math.random() - 0.5) * 0.3;
            double pz = center.z + Math.sin(angle) * radius;

            float alpha = 0.2F + (float) Math.random() * 0.3F;

            Minecraft.getInstance().particleEngine.add(new ExampleOneParticle(
                    level, px, py, pz, 0.53F, 0.81F, 0.92F, alpha
            ));
        }
    }
}
