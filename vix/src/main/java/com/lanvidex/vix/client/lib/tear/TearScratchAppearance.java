/*
 * The look chosen for one scratch: its texture cell, the colours and widths of the core pass and
 * the wider edge pass beneath it, its lift off the face, its opacity and whether U is mirrored.
 */
package com.lanvidex.vix.client.lib.tear;

import com.lanvidex.vix.api.tear.TearColor;
import com.lanvidex.vix.api.tear.TearTextureRegion;

import java.util.Objects;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public record TearScratchAppearance(
        TearTextureRegion textureRegion,
        TearColor coreColor,
        TearColor edgeColor,
        double coreWidth,
        double edgeWidth,
        double surfaceOffset,
        float opacity,
        boolean mirrorU
) {
    public TearScratchAppearance {
        Objects.requireNonNull(textureRegion, "textureRegion");
        Objects.requireNonNull(coreColor, "coreColor");
        Objects.requireNonNull(edgeColor, "edgeColor");
    }
}
