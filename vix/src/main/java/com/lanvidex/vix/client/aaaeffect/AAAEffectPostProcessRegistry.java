/*
 * Routes AAA emitters to post processors, either one emitter at a time (compared by identity) or
 * every emitter of an effect id. An emitter route wins over an effect route. Routes may be added
 * and removed from any thread (effects load asynchronously); the dispatcher reads them on the
 * render thread. A processor is closed once its last route is removed. reloadAll, run by the
 * client reload listener, drops routes of emitters that no longer exist, reloads every routed
 * processor and resets the shared compositor, scene-difference and capture resources.
 */
package com.lanvidex.vix.client.aaaeffect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class AAAEffectPostProcessRegistry {
    private static final Map<ParticleEmitter, AAAEffectPostProcessor> EMITTER_ROUTES = new IdentityHashMap<>();
    private static final Map<ResourceLocation, AAAEffectPostProcessor> EFFECT_ROUTES = new HashMap<>();
    private static final Object LOCK = new Object();

    private AAAEffectPostProcessRegistry() {
    }

    public static void register(ParticleEmitter emitter, AAAEffectPostProcessor processor) {
        AAAEffectPostProcessor previous;
        synchronized (LOCK) {
            previous = EMITTER_ROUTES.put(Objects.requireNonNull(emitter),
                    Objects.requireNonNull(processor));
        }
        release(previous, processor);
    }

    public static void unregister(ParticleEmitter emitter) {
        AAAEffectPostProcessor previous;
        synchronized (LOCK) {
            previous = EMITTER_ROUTES.remove(emitter);
        }
        release(previous, null);
    }

    public static void register(ResourceLocation effectId, AAAEffectPostProcessor processor) {
        AAAEffectPostProcessor previous;
        synchronized (LOCK) {
            previous = EFFECT_ROUTES.put(Objects.requireNonNull(effectId),
                    Objects.requireNonNull(processor));
        }
        release(previous, processor);
    }

    public static void unregister(ResourceLocation effectId) {
        AAAEffectPostProcessor previous;
        synchronized (LOCK) {
            previous = EFFECT_ROUTES.remove(effectId);
        }
        release(previous, null);
    }

    /** The emitter's own route first, then the route of its effect id; null when unrouted. */
    public static AAAEffectPostProcessor find(ResourceLocation effectId, ParticleEmitter emitter) {
        synchronized (LOCK) {
            AAAEffectPostProcessor processor = EMITTER_ROUTES.get(emitter);
            return processor != null || effectId == null ? processor : EFFECT_ROUTES.get(effectId);
        }
    }

    public static boolean hasRoutes() {
        synchronized (LOCK) {
            return !EMITTER_ROUTES.isEmpty() || !EFFECT_ROUTES.isEmpty();
        }
    }

    public static boolean hasEmitterRoutes() {
        synchronized (LOCK) {
            return !EMITTER_ROUTES.isEmpty();
        }
    }

    public static boolean hasEffectRoute(ResourceLocation effectId) {
        synchronized (LOCK) {
            return EFFECT_ROUTES.containsKey(effectId);
        }
    }

    public static void reloadAll(ResourceManager resourceManager) {
        List<AAAEffectPostProcessor> processors;
        List<AAAEffectPostProcessor> dropped = new ArrayList<>();
        synchronized (LOCK) {
            EMITTER_ROUTES.entrySet().removeIf(route -> {
                boolean gone = !route.getKey().exists();
                if (gone) {
                    dropped.add(route.getValue());
                }
                return gone;
            });
            processors = distinctProcessors();
        }
        for (AAAEffectPostProcessor processor : dropped) {
            release(processor, null);
        }
        for (AAAEffectPostProcessor processor : processors) {
            processor.onResourceReload(resourceManager);
        }
        AAAEffectCompositor.invalidate();
        AAAEffectPostProcessDispatcher.invalidateCaptureTarget();
    }

    private static List<AAAEffectPostProcessor> distinctProcessors() {
        Set<AAAEffectPostProcessor> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<AAAEffectPostProcessor> result = new ArrayList<>();
        for (AAAEffectPostProcessor processor : EMITTER_ROUTES.values()) {
            if (seen.add(processor)) {
                result.add(processor);
            }
        }
        for (AAAEffectPostProcessor processor : EFFECT_ROUTES.values()) {
            if (seen.add(processor)) {
                result.add(processor);
            }
        }
        return result;
    }

    /** Closes a replaced or removed processor unless it is the replacement or still routed. */
    private static void release(AAAEffectPostProcessor previous, AAAEffectPostProcessor replacement) {
        if (previous == null || previous == replacement) {
            return;
        }
        synchronized (LOCK) {
            if (EMITTER_ROUTES.containsValue(previous) || EFFECT_ROUTES.containsValue(previous)) {
                return;
            }
        }
        previous.close();
    }
}
