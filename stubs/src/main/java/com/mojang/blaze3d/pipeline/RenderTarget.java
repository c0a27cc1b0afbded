/* Stand-in for Blaze3D's RenderTarget (Minecraft host not available here): a real GL framebuffer (colour texture, optional depth texture) that keeps its size, clear colour and filter mode. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * This target still gets ids and a size when no GL context is current, but it then creates, clears
 * and blits nothing, where Minecraft's RenderTarget makes GL calls for all of these and needs a
 * context.
 */
public abstract class RenderTarget {
    /** Ids handed out when no GL context is current (tests of plain logic). */
    private static int nextFakeId = 1_000_000;

    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    /** Clear colour r, g, b, a. */
    public final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    public int filterMode;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean onOsx) {
        destroyBuffers();
        createBuffers(width, height, onOsx);
    }

    public void createBuffers(int width, int height, boolean onOsx) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        // These ids come from a counter that starts at one million and name no GL object, so
        // destroyBuffers skips deleting them.
        if (!RenderSystem.hasGl()) {
            frameBufferId = nextFakeId++;
            colorTextureId = nextFakeId++;
            depthBufferId = useDepth ? nextFakeId++ : -1;
            filterMode = GL11.GL_NEAREST;
            return;
        }
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        setFilterMode(GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (useDepth) {
            depthBufferId = texture(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthBufferId, 0);
        }
        // The framebuffer's completeness is not checked before this clear, unlike Minecraft, which
        // checks it in createBuffers and throws on an incomplete framebuffer.
        clear(onOsx);
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return id;
    }

    public void destroyBuffers() {
        if (RenderSystem.hasGl() && frameBufferId > 0) {
            GL30.glDeleteFramebuffers(frameBufferId);
            GL11.glDeleteTextures(colorTextureId);
            if (depthBufferId > 0) {
                GL11.glDeleteTextures(depthBufferId);
            }
        }
        frameBufferId = colorTextureId = depthBufferId = -1;
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void setFilterMode(int mode) {
        filterMode = mode;
        if (RenderSystem.hasGl() && colorTextureId > 0) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTextureId);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, mode);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, mode);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        }
    }

    /** Clears colour (and depth when present) through the current colour and depth masks. */
    public void clear(boolean onOsx) {
        if (!RenderSystem.hasGl()) {
            return;
        }
        bindWrite(true);
        GL11.glClearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (useDepth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        unbindWrite();
    }

    public void bindWrite(boolean setViewport) {
        if (RenderSystem.hasGl()) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        }
        if (setViewport) {
            RenderSystem.viewport(0, 0, viewWidth, viewHeight);
        }
    }

    public void unbindWrite() {
        if (RenderSystem.hasGl()) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        }
    }

    /** Blits the other target's depth into this one. */
    public void copyDepthFrom(RenderTarget other) {
        if (!RenderSystem.hasGl()) {
            return;
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, other.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, frameBufferId);
        GL30.glBlitFramebuffer(0, 0, other.width, other.height, 0, 0, width, height, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
