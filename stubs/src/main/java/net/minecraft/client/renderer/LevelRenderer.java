/* Stand-in for Minecraft's LevelRenderer (host not available here): light lookup for the plain world and the optional particles target. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** Null unless the game sets one (the main target is used then). */
    public RenderTarget particlesTarget;

    public RenderTarget getParticlesTarget() {
        return particlesTarget;
    }

    /** The plain world has no light sources: full sky light in air, none inside stone. */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.pack(0, level.getBlockState(pos).isAir() ? 15 : 0);
    }
}
