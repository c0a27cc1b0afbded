/*
 * A static pass-through that adds, removes and lists post-chain effects in ScreenEffectEngine and
 * holds no state of its own, so registration rules and list behavior are the engine's.
 */
package com.lanvidex.vix.client.lib;

import com.lanvidex.vix.client.event.ScreenEffectEngine;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * 后处理 Shader 效果注册表。
 *
 * <p>负责将 {@link AbstractPostChainScreenEffect} 注册到 ScreenEffectEngine
 * 的效果列表中。
 *
 * <p>该类不应被实例化。
 *
 * @see ScreenEffectEngine#registerPostChainEffect
 * @see AbstractPostChainScreenEffect
 */
@OnlyIn(Dist.CLIENT)
public final class PostChainScreenEffectRegistry {

    private PostChainScreenEffectRegistry() {
        // 工具类，不允许实例化
    }

    /**
     * 注册一个后处理 Shader 效果到引擎。
     *
     * @param effect 要注册的后处理效果实例
     */
    public static void register(AbstractPostChainScreenEffect effect) {
        ScreenEffectEngine.registerPostChainEffect(effect);
    }

    /**
     * 从引擎中注销一个后处理 Shader 效果。
     *
     * @param effect 要注销的后处理效果实例
     */
    public static void unregister(AbstractPostChainScreenEffect effect) {
        ScreenEffectEngine.unregisterPostChainEffect(effect);
    }

    /**
     * 返回当前所有已注册的后处理 Shader 效果。
     *
     * @return 已注册的效果列表
     */
    public static List<AbstractPostChainScreenEffect> getEffects() {
        // Returns the engine's list as given; nothing here copies or wraps it.
        return ScreenEffectEngine.getPostChainEffects();
    }
}
