/* Stand-in for Minecraft's Entity (host not available here): id, level, position, rotation and box.
 * Ids come from a shared counter; setId lets a client copy share its server entity's id. */
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    public int tickCount;
    protected float width = 0.6F;
    protected float height = 1.8F;

    public Entity(Level level) {
        this.level = level;
    }

    private boolean removed;

    public boolean isRemoved() { return removed; }
    // Marks the entity as gone from its level.
    public void discard() { removed = true; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public Level level() { return level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }

    // Position between the last tick's and the current one.
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y), Mth.lerp(partialTick, zo, z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // Places the entity without interpolation from its old spot.
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Mth.clamp(xRot, -90.0F, 90.0F); }

    public float getEyeHeight() { return height * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0.0D, getEyeHeight(), 0.0D); }

    // Unit look vector from pitch (xRot) and yaw (yRot) in degrees; yaw 0 looks along +Z, pitch 90 straight down.
    public Vec3 getViewVector(float partialTick) {
        float pitch = (float) Math.toRadians(Mth.lerp(partialTick, xRotO, xRot));
        float yaw = (float) Math.toRadians(-Mth.lerp(partialTick, yRotO, yRot));
        float horizontal = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * horizontal, -Mth.sin(pitch), Mth.cos(yaw) * horizontal);
    }

    public AABB getBoundingBox() {
        double half = width / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    // One game tick: remembers the previous position and rotation.
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
    }
}
