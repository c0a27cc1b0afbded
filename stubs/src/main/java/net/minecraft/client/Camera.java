/* Stand-in for Minecraft's client Camera (host not available here): eye position and rotation of a frame. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera at the entity's eyes; detached views sit 4 blocks behind (or in front when mirrored). */
    public void setup(Entity entity, boolean detached, boolean mirrored, float partialTick) {
        Vec3 eye = entity.getEyePosition(partialTick);
        setPosition(eye.x, eye.y, eye.z);
        setRotation(entity.getYRot() + (mirrored ? 180.0F : 0.0F), mirrored ? -entity.getXRot() : entity.getXRot(), 0.0F);
        if (detached) {
            Vector3f look = getLookVector();
            setPosition(eye.x - look.x * 4.0, eye.y - look.y * 4.0, eye.z - look.z * 4.0);
        }
    }

    /** Yaw 0 looks along +Z, yaw 90 along -X, positive pitch looks down. */
    public void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), (float) -Math.toRadians(roll));
    }

    protected void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    /** The unit vector the camera looks along. */
    public Vector3f getLookVector() {
        return rotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
    }
}
