/* Stand-in for Minecraft's Vec3 (host not available here): an immutable double vector. */
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atLowerCornerOf(Vec3i v) {
        return new Vec3(v.getX(), v.getY(), v.getZ());
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 subtract(Vec3 o) { return add(-o.x, -o.y, -o.z); }
    public Vec3 scale(double f) { return new Vec3(x * f, y * f, z * f); }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }

    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double lengthSqr() { return dot(this); }
    public double length() { return Math.sqrt(lengthSqr()); }

    // Vectors too short to have a direction become ZERO.
    public Vec3 normalize() {
        double length = length();
        return length < 1.0E-5D ? ZERO : scale(1.0D / length);
    }

    public double distanceToSqr(Vec3 o) { return subtract(o).lengthSqr(); }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }

    public Vec3 lerp(Vec3 to, double delta) {
        return new Vec3(x + (to.x - x) * delta, y + (to.y - y) * delta, z + (to.z - z) * delta);
    }

    // Rotation about the X axis by the given radians.
    public Vec3 xRot(float radians) {
        // Uses exact double Math.cos and Math.sin, whereas Minecraft's Vec3 uses Mth's table-based
        // float sine, so results can differ slightly.
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }

    // Rotation about the Y axis by the given radians.
    public Vec3 yRot(float radians) {
        // Exact Math.cos and Math.sin here too, where Minecraft uses Mth's table-based sine.
        double c = Math.cos(radians), s = Math.sin(radians);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
