/*
 * One scratch projected onto one face of one block: the strokes (the main stroke first), the
 * appearance, the timing and the seed it was generated from. The engine drops it when its block
 * no longer passes the request's filter.
 */
package com.lanvidex.vix.client.lib.tear;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public record TearDecal(
        BlockPos blockPos,
        Direction face,
        List<TearStroke> strokes,
        TearScratchAppearance appearance,
        TearScratchTiming timing,
        long seed
) {
    public TearDecal {
        blockPos = Objects.requireNonNull(blockPos, "blockPos").immutable();
        Objects.requireNonNull(face, "face");
        strokes = List.copyOf(strokes);
        if (strokes.isEmpty()) {
            throw new IllegalArgumentException("a tear decal needs a main stroke");
        }
        Objects.requireNonNull(appearance, "appearance");
        Objects.requireNonNull(timing, "timing");
    }

    public TearStroke mainStroke() {
        return strokes.get(0);
    }

    /** The unit normal of the face, pointing out of the block. */
    public Vec3 surfaceNormal() {
        return new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
    }
}
