/* Stand-in for Minecraft's DamageSource (host not available here): who caused the damage. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity entity;

    public DamageSource(Entity entity) {
        this.entity = entity;
    }

    // The entity responsible for the damage, or null.
    public Entity getEntity() {
        return entity;
    }
}
