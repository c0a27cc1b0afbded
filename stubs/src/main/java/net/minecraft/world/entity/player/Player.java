/* Stand-in for Minecraft's Player (host not available here); the client's LocalPlayer overrides isLocalPlayer. */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public Player(Level level) {
        super(level);
    }

    public boolean isLocalPlayer() {
        return false;
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }
}
