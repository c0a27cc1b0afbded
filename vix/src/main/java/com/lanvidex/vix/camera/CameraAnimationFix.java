/*
 * A scripted camera shot for CameraEventsFix: poses keyed by time in seconds, sampled with linear
 * interpolation between the two keyframes around the asked time. Before the first keyframe the
 * first pose holds, after the last the last one; totalTime is the last keyframe's time. Angles are
 * interpolated as plain numbers, so a keyframe pair 0 and 360 turns a full circle.
 */
package com.lanvidex.vix.camera;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.world.phys.Vec3;

public class CameraAnimationFix {
    public final float totalTime;
    private final NavigableMap<Float, Pose> keyframes;

    /**
     * Copies the keyframes (time in seconds to pose), in any map order.
     */
    public CameraAnimationFix(Map<Float, Pose> keyframes) {
        if (keyframes.isEmpty()) {
            throw new IllegalArgumentException("A camera animation needs at least one keyframe");
        }
        this.keyframes = new TreeMap<>(keyframes);
        this.totalTime = this.keyframes.lastKey();
    }

    /**
     * Example: keyframes at 0 and 1 second, sampled at 0.25, give a pose a quarter of the way.
     */
    public Pose getPose(float time) {
        Map.Entry<Float, Pose> before = this.keyframes.floorEntry(time);
        Map.Entry<Float, Pose> after = this.keyframes.ceilingEntry(time);
        if (before == null) return after.getValue();
        if (after == null || after.getKey().equals(before.getKey())) return before.getValue();
        float alpha = (time - before.getKey()) / (after.getKey() - before.getKey());
        return before.getValue().lerp(after.getValue(), alpha);
    }

    /**
     * pos is the camera offset from the entity before CameraEventsFix turns it by the locked yaw;
     * rotX is pitch, rotY is subtracted from the locked yaw, rotZ is roll, all in degrees.
     */
    public static class Pose {
        public final Vec3 pos;
        public final float rotX;
        public final float rotY;
        public final float rotZ;
        public final float fov;

        public Pose(Vec3 pos, float rotX, float rotY, float rotZ, float fov) {
            this.pos = pos;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.fov = fov;
        }

        private Pose lerp(Pose to, float alpha) {
            return new Pose(new Vec3(lerp(this.pos.x, to.pos.x, alpha), lerp(this.pos.y, to.pos.y, alpha),
                    lerp(this.pos.z, to.pos.z, alpha)), lerp(this.rotX, to.rotX, alpha),
                    lerp(this.rotY, to.rotY, alpha), lerp(this.rotZ, to.rotZ, alpha), lerp(this.fov, to.fov, alpha));
        }

        private static float lerp(float from, float to, float alpha) {
            return from + (to - from) * alpha;
        }

        private static double lerp(double from, double to, float alpha) {
            return from + (to - from) * alpha;
        }
    }
}
