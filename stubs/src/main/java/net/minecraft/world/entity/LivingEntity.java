/* Stand-in for Minecraft's LivingEntity (host not available here): adds body/head yaw and health. */
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private float health = 20.0F;

    public LivingEntity(Level level) {
        super(level);
    }

    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    public void setHealth(float health) { this.health = Math.max(0.0F, health); }
    public boolean isAlive() { return health > 0.0F; }

    // Takes the damage off the health; false when already dead or the amount is not positive.
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || amount <= 0.0F) {
            return false;
        }
        setHealth(health - amount);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }
}
