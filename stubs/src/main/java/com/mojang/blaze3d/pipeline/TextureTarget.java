/* Stand-in for Blaze3D's TextureTarget (Minecraft host not available here): an off-screen render target of the given size. */
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        resize(width, height, onOsx);
    }
}
