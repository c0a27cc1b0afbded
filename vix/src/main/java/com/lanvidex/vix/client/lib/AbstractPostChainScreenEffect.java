/*
 * Drives one full-screen post-processing chain through its lifecycle for a subclass that supplies
 * the chain location, the enabled flag and the per-frame uniforms. enable, disable, toggle and
 * enableFor change the flag, and tick counts down timed runs, disabling at zero. render is called
 * once per frame: it lazily builds the chain, keeps its size matched to the main render target,
 * reads its pass list reflectively, lets the subclass set uniforms, then processes the chain and
 * rebinds the main target. postChain, chainReady and the cached size are shared state that
 * closeChain resets together, so a closed chain is rebuilt on the next enabled render.
 */
package com.lanvidex.vix.client.lib;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * 后处理 Shader 全屏特效基类。
 *
 * <p>封装了 PostChain 的加载/渲染/销毁生命周期，子类只需覆写
 * {@link #getPostChainLocation()}、{@link #applyUniforms} 和启用状态方法。
 *
 * <p>基类自动处理的内容：
 * <ul>
 *   <li>PostChain 的创建（在有 level 和 player 时）</li>
 *   <li>{@code postChain.process()} 调用和帧缓冲恢复</li>
 *   <li>屏幕尺寸变化检测和 resize</li>
 *   <li>PostChain 关闭和清理</li>
 *   <li>{@code remainingTicks} 的 tick-based 生命周期管理</li>
 *   <li>per-frame 状态（{@link #startTimeNanos}、{@link #getModelViewMat}）的维护</li>
 * </ul>
 *
 * <p>部分字段设为 {@code protected}，子类可直接操作，
 * 而不强制使用 {@link #applyUniforms} 回调。
 *
 * @see com.lanvidex.vix.client.event.ScreenEffectEngine
 */
public abstract class AbstractPostChainScreenEffect {

    // ==================== Protected 状态（子类可直接操作） ====================

    /** PostChain 实例，由基类管理创建和销毁。子类可在 {@link #applyUniforms} 中访问 */
    protected PostChain postChain;

    /** PostChain 是否就绪（已加载并可安全渲染） */
    protected boolean chainReady;

    /** 上次 resize 时的屏幕宽度（仅基类使用） */
    private int chainW;

    /** 上次 resize 时的屏幕高度（仅基类使用） */
    private int chainH;

    /**
     * 效果启动时间戳（纳秒精度），用于计算已运行时间。
     * 仅在值为 0 时由 {@link #enable()} 或 PostChain 创建时初始化。
     */
    protected long startTimeNanos;

    // ==================== Private 状态 ====================

    /** 当前帧的 modelViewMat，在 {@link #applyUniforms} 调用期间可用 */
    private Matrix4f currentModelViewMat;

    /** tick-based 生命周期剩余 tick 数 */
    private int remainingTicks;

    /** 通过反射缓存的 {@code PostChain.passes} 字段 */
    private static Field passesField;

    static {
        // The pass list field is looked up once, when the class initializes. The first name is
        // tried, then the fallback name. If neither exists, passesField stays null, getPasses
        // returns null, and render returns before drawing anything.
        try {
            passesField = PostChain.class.getDeclaredField("passes");
            passesField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            try {
                // SRG 名回退
                passesField = PostChain.class.getDeclaredField("f_110009_");
                passesField.setAccessible(true);
            } catch (NoSuchFieldException e2) {
                // passesField 为 null，渲染时静默跳过
            }
        }
    }

    // ==================== 抽象方法（子类必须实现） ====================

    /**
     * 返回 PostChain JSON 定义文件的资源路径。
     *
     * @return PostChain JSON 的资源路径
     */
    protected abstract ResourceLocation getPostChainLocation();

    /**
     * 返回当前效果是否启用。
     *
     * <p>由子类维护启用状态（通常是 {@code boolean} 字段）。
     *
     * @return 效果是否启用
     */
    protected abstract boolean isEnabled();

    /**
     * 设置效果的启用状态。
     *
     * @param enabled true 启用，false 禁用
     */
    protected abstract void setEnabled(boolean enabled);

    /**
     * 帧渲染时应用 uniform 值到 PostChain pass。
     *
     * <p>基类在每帧 PostChain.process() 之前调用此方法。
     * 在此方法内可使用：
     * <ul>
     *   <li>{@link #postChain} — PostChain 实例</li>
     *   <li>{@link #startTimeNanos} — 效果启动时间戳</li>
     *   <li>{@link #getModelViewMat()} — 当前渲染管线的 modelViewMat</li>
     *   <li>传入的 {@code passes} — 已验证非空的 pass 列表</li>
     *   <li>传入的 {@code projMat} — 投影矩阵</li>
     * </ul>
     *
     * <p>典型实现示例：
     * <pre>{@code
     * @Override
     * protected void applyUniforms(Minecraft mc, float pt,
     *         Matrix4f projMat, PoseStack poseStack, List<PostPass> passes) {
     *     for (PostPass pass : passes) {
     *         EffectInstance eff = pass.getEffect();
     *         eff.safeGetUniform("U_Time").set((float) getElapsedSeconds());
     *     }
     * }
     * }</pre>
     *
     * @param mc         Minecraft 实例
     * @param partialTick 当前帧的插值进度（0.0~1.0）
     * @param projMat    当前渲染管线的投影矩阵
     * @param poseStack  当前帧的 PoseStack
     * @param passes     PostChain 的 pass 列表
     */
    protected abstract void applyUniforms(Minecraft mc, float partialTick,
                                           Matrix4f projMat, PoseStack poseStack,
                                           List<PostPass> passes);

    // ==================== 受保护的可访问工具方法 ====================

    /**
     * 获取当前帧的 modelViewMat。
     *
     * <p>仅在 {@link #applyUniforms} 回调期间返回有效值，
     * 在回调外调用返回 null。
     *
     * @return 当前帧的 modelViewMat，或 null（不在 applyUniforms 期间时）
     */
    protected Matrix4f getModelViewMat() {
        return currentModelViewMat;
    }

    // ==================== 生命周期钩子（子类可覆写） ====================

    /**
     * 渲染注入阶段，默认 {@code AFTER_LEVEL}，子类可覆写。
     *
     * @return 渲染注入阶段
     */
    public RenderLevelStageEvent.Stage getRenderStage() {
        return RenderLevelStageEvent.Stage.AFTER_LEVEL;
    }

    /**
     * 启用时的扩展钩子。
     *
     * <p>在基类完成启用状态设置和 startTimeNanos 初始化后调用。
     */
    protected void onEnable() {}

    /**
     * 禁用时的扩展钩子。
     *
     * <p>在基类完成禁用状态设置和 PostChain 关闭后调用。
     */
    protected void onDisable() {}

    /**
     * 客户端 Tick 回调。
     *
     * <p>在基类完成 remainingTicks 处理后调用。
     * 子类可在此添加自定义的 tick 逻辑。
     */
    protected void onClientTick(Minecraft mc) {}

    // ==================== 启用/禁用控制（基类自动实现） ====================

    /**
     * 启用后处理效果。
     *
     * <p>基类自动处理：
     * <ul>
     *   <li>设置启用状态</li>
     *   <li>初始化 startTimeNanos（如果为 0）</li>
     *   <li>调用 {@link #onEnable()} 钩子</li>
     * </ul>
     */
    public void enable() {
        // The flag is set before the hook, so onEnable sees the effect enabled. startTimeNanos is
        // only set while still 0, so re-enabling keeps the first start time and getElapsedSeconds
        // keeps counting across disable and enable.
        setEnabled(true);
        if (startTimeNanos == 0L) {
            startTimeNanos = System.nanoTime();
        }
        onEnable();
    }

    /**
     * 禁用后处理效果。
     *
     * <p>基类自动处理：
     * <ul>
     *   <li>设置禁用状态</li>
     *   <li>关闭 PostChain</li>
     *   <li>调用 {@link #onDisable()} 钩子</li>
     * </ul>
     */
    public void disable() {
        setEnabled(false);
        // Closing here releases the chain immediately instead of waiting for the next render, and
        // onDisable runs after postChain is already null.
        closeChain();
        onDisable();
    }

    /** 切换启用状态 */
    public void toggle() {
        if (isEnabled()) disable();
        else enable();
    }

    /**
     * tick-based 限时模式：启动后在 ticks 个 tick 后自动关闭。
     *
     * <p>与 {@link #enable()} 的持续生命周期互为补充：
     * <ul>
     *   <li>{@link #enable()} — 持续效果，手动控制</li>
     *   <li>{@code enableFor(ticks)} — 限时效果，自动结束</li>
     * </ul>
     *
     * <p>基类在每个 {@link #tick(Minecraft)} 中自动递减 remainingTicks，
     * 到零时自动 {@link #disable()}。
     *
     * @param ticks 持续 tick 数（至少为 1）
     */
    public void enableFor(int ticks) {
        // enable runs first, so its hook still sees remainingTicks from any earlier timed run. The
        // clamp then makes 0 or negative values act as 1, which disables on the next tick.
        enable();
        remainingTicks = Math.max(ticks, 1);
    }

    // ==================== 状态查询 ====================

    /** 后处理链是否处于活跃状态（已启用且 ready） */
    public boolean isActive() {
        return isEnabled() && chainReady;
    }

    /** PostChain 是否处于就绪状态 */
    public boolean isChainReady() {
        return chainReady;
    }

    /**
     * 返回效果已运行的秒数。
     *
     * @return 从 startTimeNanos 开始经过的秒数
     */
    public float getElapsedSeconds() {
        // Nanoseconds are divided by 1e9: a gap of 1,500,000,000 ns gives 1.5 seconds.
        return (System.nanoTime() - startTimeNanos) / 1_000_000_000.0F;
    }

    // ==================== 核心渲染管线 ====================

    /**
     * 渲染后处理效果。
     *
     * <p>在 {@link #getRenderStage()} 阶段调用。
     * 基类在此方法内完成：
     * <ol>
     *   <li>检查启用状态，未启用时关闭 PostChain 并返回</li>
     *   <li>world 和 player 存在性检查</li>
     *   <li>PostChain 按需创建和屏幕 resize</li>
     *   <li>通过反射获取 passes 列表</li>
     *   <li>设置 currentModelViewMat 后调用 {@link #applyUniforms}</li>
     *   <li>清除 currentModelViewMat，调用 {@code postChain.process()}</li>
     *   <li>恢复主 RenderTarget</li>
     * </ol>
     *
     * <p>子类应在 {@link #applyUniforms} 中读取 {@link #getModelViewMat()}
     * 和其他需要的渲染上下文信息。
     *
     * @param mc         Minecraft 实例
     * @param partialTick 当前帧的插值进度（0.0~1.0）
     * @param projMat    当前渲染管线的投影矩阵
     * @param modelViewMat 当前渲染管线的 modelViewMat
     * @param poseStack  当前帧的 PoseStack（传递给 {@link #applyUniforms}）
     */
    public final void render(Minecraft mc, float partialTick,
                              Matrix4f projMat, Matrix4f modelViewMat,
                              PoseStack poseStack) {
        // Closing on every disabled frame costs little after the first, because closeChain only
        // touches a non-null chain.
        if (!isEnabled()) {
            closeChain();
            return;
        }
        // Without a world the chain is left as it is here; tick is what closes it once the level
        // disappears.
        if (mc.level == null || mc.player == null) return;

        // 延迟创建 / 验证 PostChain
        ensureChain(mc);
        // A failed load leaves chainReady false, so each later frame retries ensureChain and draws
        // nothing in the meantime.
        if (!chainReady) return;

        // resize 检测：屏幕尺寸变化时同步更新 PostChain
        resizeChain(mc);

        // pass 列表有效性检查
        List<PostPass> passes = getPasses();
        if (passes == null) return;

        // 在回调中暴露 modelViewMat 给子类
        currentModelViewMat = modelViewMat;
        applyUniforms(mc, partialTick, projMat, poseStack, passes);
        // The matrix is cleared straight after the callback, so getModelViewMat returns null
        // outside applyUniforms and the frame's matrix is not kept.
        currentModelViewMat = null;

        // 绘制 PostChain 并恢复主 framebuffer
        postChain.process(partialTick);
        // Processing can leave one of the chain's targets bound for writing. Rebinding the main
        // target makes later drawing in the frame land in the main framebuffer.
        mc.getMainRenderTarget().bindWrite(false);
    }

    /**
     * 每客户端 tick 时调用。
     *
     * <p>基类自动处理：
     * <ul>
     *   <li>world 存在性检查——world 消失时关闭 PostChain</li>
     *   <li>{@code remainingTicks} 递减——归零时自动 disable()</li>
     * </ul>
     * 然后调用 {@link #onClientTick(Minecraft)} 钩子。
     *
     * @param mc Minecraft 实例
     */
    public final void tick(Minecraft mc) {
        // When the world is gone, the chain is closed and any countdown is dropped, but the
        // enabled flag stays set. An enabled effect therefore rebuilds its chain on its first
        // render in the next world.
        if (mc.level == null) {
            closeChain();
            remainingTicks = 0;
        }
        // The count is decremented, then tested. enableFor(3) disables on the third tick
        // (3→2→1→0), while an effect started with enable alone has 0 here and is not counted down.
        if (remainingTicks > 0) {
            remainingTicks--;
            if (remainingTicks == 0) disable();
        }
        onClientTick(mc);
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 通过反射获取 PostChain 的 passes 列表。
     *
     * <p>非 public API，通过反射缓存的 Field 访问。
     * 字段未找到时返回 null。
     *
     * @return passes 列表，或 null（字段未初始化或访问失败）
     */
    private List<PostPass> getPasses() {
        // Returns null both when the field lookup failed at class initialization and when no chain
        // exists. The unchecked cast assumes the field holds a List of PostPass.
        if (passesField == null || postChain == null) return null;
        try {
            @SuppressWarnings("unchecked")
            List<PostPass> passes = (List<PostPass>) passesField.get(postChain);
            return passes;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * 按需创建 PostChain 实例。
     *
     * <p>首次渲染帧或 PostChain 被关闭后调用。
     * 创建成功后按主 RenderTarget 尺寸调用 {@code resize()}。
     *
     * @param mc Minecraft 实例
     */
    private void ensureChain(Minecraft mc) {
        // A live, ready chain is reused. Otherwise any leftover instance is closed first, so a
        // rebuild does not leave the previous one open.
        if (postChain != null && chainReady) return;

        // 确保之前的链已关闭
        closeChain();

        try {
            postChain = new PostChain(
                    mc.getTextureManager(),
                    mc.getResourceManager(),
                    mc.getMainRenderTarget(),
                    getPostChainLocation()
            );
            // chainW and chainH are still 0 from closeChain, so the first resizeChain after
            // creation resizes once more to the same size and caches it.
            postChain.resize(mc.getMainRenderTarget().width, mc.getMainRenderTarget().height);
            chainReady = true;

            // 首次创建时初始化 startTimeNanos
            if (startTimeNanos == 0L) {
                startTimeNanos = System.nanoTime();
            }
        } catch (IOException e) {
            // Only IOException is caught. In that case the effect stays enabled with no chain, and
            // render retries on the next frame.
            chainReady = false;
            postChain = null;
        }
    }

    /**
     * 检测并处理屏幕尺寸变化。
     *
     * <p>通过 {@code chainW/chainH} 缓存与当前屏幕尺寸对比。
     *
     * @param mc Minecraft 实例
     */
    private void resizeChain(Minecraft mc) {
        if (postChain == null) return;
        RenderTarget mainTarget = mc.getMainRenderTarget();
        // Comparing against the cached size keeps resize off the per-frame path: it runs only when
        // the main target's width or height differs from the last size applied.
        if (chainW != mainTarget.width || chainH != mainTarget.height) {
            postChain.resize(mainTarget.width, mainTarget.height);
            chainW = mainTarget.width;
            chainH = mainTarget.height;
        }
    }

    /**
     * 关闭 PostChain 并重置所有相关状态。
     */
    public void closeChain() {
        // Repeated calls are harmless. With no chain, only the flags and cached size are reset,
        // which also forces the next resizeChain to resize.
        if (postChain != null) {
            postChain.close();
            postChain = null;
        }
        chainReady = false;
        chainW = 0;
        chainH = 0;
    }
}
