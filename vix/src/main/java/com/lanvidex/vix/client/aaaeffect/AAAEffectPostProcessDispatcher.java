/*
 * Wraps AAA Particles draw calls so that emitters routed to a post processor are drawn in
 * isolation and captured, then handed to that processor, while all other emitters draw normally.
 * begin or beginBatch stores a per-thread draw state, draw reads it, and end clears it, so callers
 * must bracket each draw in that order. For each processor group, the scene is copied before and
 * after drawing just that group's emitters, the difference shader extracts the effect-only layer,
 * and the processor receives these images plus the live scene target. Emitters already drawn this
 * way are hidden for one final ordinary draw of the rest, and the finally block restores original
 * visibility even on failure. The snapshot targets are shared static state, built lazily and
 * discarded through invalidateCaptureTarget.
 */
package com.lanvidex.vix.client.aaaeffect;

import com.lanvidex.vix.VIX;
import com.lanvidex.vix.client.compat.oculus.OculusShaderCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

/**
 * Routes selected AAA emitters through an optional post processor while still drawing them through
 * AAA Particles' own draw operation.
 */
public final class AAAEffectPostProcessDispatcher {
    /**
     * Set by begin or beginBatch and removed by end; when draw finds it empty, it falls back to
     * the plain draw with no routing.
     */
    private static final ThreadLocal<DrawState> ACTIVE_DRAW = new ThreadLocal<>();
    /**
     * Compared by identity. A processor that throws once is skipped on later draws until
     * invalidateCaptureTarget clears this set, and its error is logged only the first time.
     * Synchronized, since invalidateCaptureTarget may run on another thread.
     */
    private static final Set<AAAEffectPostProcessor> FAILED_PROCESSORS =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    /**
     * Created lazily by prepareSnapshotTargets at the scene target's size, and nulled by
     * destroyCaptureTarget so the next capture recreates it.
     */
    private static RenderTarget sceneBeforeTarget;
    private static RenderTarget sceneAfterTarget;
    /**
     * Set by invalidateCaptureTarget; the next prepareSnapshotTargets destroys and rebuilds both
     * targets, which covers the case where the off-thread destroy is still queued.
     */
    private static boolean captureInvalidated;

    private AAAEffectPostProcessDispatcher() {
    }

    /** Marks the begin point of one AAA Particles {@code draw(manager, definition)} operation. */
    public static void begin(EffectDefinition definition, ParticleEmitter.Type emitterType,
                             float partialTick) {
        // Ties the draw to this one definition, so resolveDefinitions looks at it alone.
        ACTIVE_DRAW.set(new DrawState(definition, emitterType, partialTick));
    }

    /** Marks the begin point of one AAA Particles {@code draw(manager)} operation. */
    public static void beginBatch(ParticleEmitter.Type emitterType, float partialTick) {
        // A null definition makes resolveDefinitions scan every registered effect definition
        // instead.
        ACTIVE_DRAW.set(new DrawState(null, emitterType, partialTick));
    }

    /** Wraps the original draw operation with post processor bookkeeping. */
    public static void draw(EffekseerManager manager, DrawOperation original) {
        draw(manager, null, original);
    }

    /** Wraps the original draw using the exact batched emitter list when provided. */
    public static void draw(EffekseerManager manager, List<ParticleEmitter> activeEmitters,
                            DrawOperation original) {
        // Shadow passes draw unchanged, with no capture or post processing.
        if (OculusShaderCompat.isShadowPass()) {
            original.call(manager);
            return;
        }
        DrawState state = ACTIVE_DRAW.get();
        if (state == null || !AAAEffectPostProcessRegistry.hasRoutes()) {
            original.call(manager);
            return;
        }
        List<DefinitionSource> definitions = resolveDefinitions(state);
        List<ParticleEmitter> discoveredEmitters = new ArrayList<>();
        Map<ParticleEmitter, DefinitionSource> sources = new IdentityHashMap<>();
        // discoveredEmitters keeps each emitter once, in the order it is first seen; if a later
        // definition reports the same emitter, put overwrites its source with that later
        // definition.
        for (DefinitionSource source : definitions) {
            source.definition.emitters(state.emitterType).forEach(emitter -> {
                if (sources.put(emitter, source) == null) {
                    discoveredEmitters.add(emitter);
                }
            });
        }
        // A caller-supplied batch list is deduplicated by identity and has nulls removed; emitters
        // in it that no definition reported get no source and are skipped below.
        List<ParticleEmitter> emitters = activeEmitters == null
                ? discoveredEmitters
                : uniqueEmitters(activeEmitters);
        if (emitters.isEmpty()) {
            original.call(manager);
            return;
        }
        // Records the original visibility of every emitter, hidden ones included, so
        // restoreVisibility can put all of them back.
        Map<ParticleEmitter, Boolean> visibility = new IdentityHashMap<>();
        List<ProcessorGroup> groups = new ArrayList<>();
        Map<AAAEffectPostProcessor, Map<Object, ProcessorGroup>> groupLookup = new IdentityHashMap<>();
        for (ParticleEmitter emitter : emitters) {
            boolean visible = emitter.isVisible();
            visibility.put(emitter, visible);
            if (!visible || !emitter.exists()) {
                continue;
            }
            DefinitionSource source = sources.get(emitter);
            if (source == null) {
                continue;
            }
            AAAEffectPostProcessor processor =
                    AAAEffectPostProcessRegistry.find(source.effectId, emitter);
            if (processor == null || !processor.isEnabled() || FAILED_PROCESSORS.contains(processor)) {
                continue;
            }
            Map<Object, ProcessorGroup> processorGroups =
                    groupLookup.computeIfAbsent(processor, ignored -> new IdentityHashMap<>());
            // Chooses the grouping: for example, processor P with emitters from definitions A, A
            // and B gives one group of three when batching across definitions, else two groups (A
            // with two, B with one); keying groupLookup by processor first keeps different
            // processors on the same definition apart.
            Object batchKey = processor.batchAcrossEffectDefinitions()
                    ? processor
                    : source.definition;
            // groups keeps the order in which each group was first created, which is the order the
            // groups are processed.
            ProcessorGroup group = processorGroups.computeIfAbsent(batchKey, ignored -> {
                ProcessorGroup created = new ProcessorGroup(processor, source);
                groups.add(created);
                return created;
            });
            group.emitters.add(emitter);
        }
        if (groups.isEmpty()) {
            original.call(manager);
            return;
        }
        // Uses the level renderer's particles target when it exists, otherwise the main render
        // target.
        RenderTarget sceneTarget = resolveSceneTarget();
        Set<ParticleEmitter> rendered = Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            for (ProcessorGroup group : groups) {
                if (renderAndProcessGroup(
                        state, manager, original, sceneTarget, emitters, visibility, group)) {
                    rendered.addAll(group.emitters);
                }
            }
            // Puts the original visibility back, then hides emitters a group already drew, so the
            // final draw covers only unrouted or failed emitters and nothing is drawn twice.
            restoreVisibility(visibility);
            for (ParticleEmitter emitter : rendered) {
                emitter.setVisibility(false);
            }
            bindSceneTarget(sceneTarget);
            // Skips the final draw when every visible, existing emitter was already drawn by a
            // group.
            if (hasOriginalRender(emitters, visibility, rendered)) {
                drawOriginalWithStateRestore(manager, original);
            }
        } finally {
            // Runs on exceptions as well, so emitters are never left hidden and the scene target
            // is left bound.
            restoreVisibility(visibility);
            bindSceneTarget(sceneTarget);
        }
    }

    public static void end() {
        ACTIVE_DRAW.remove();
    }

    /**
     * May run on any thread: it clears the failure set so processors are retried, then destroys
     * the snapshot targets immediately on the render thread or queues their destruction otherwise.
     */
    public static void invalidateCaptureTarget() {
        captureInvalidated = true;
        FAILED_PROCESSORS.clear();
        AAAEffectSceneDifference.invalidate();
        if (sceneBeforeTarget != null || sceneAfterTarget != null) {
            if (RenderSystem.isOnRenderThread()) {
                destroyCaptureTarget();
            } else {
                RenderSystem.recordRenderCall(AAAEffectPostProcessDispatcher::destroyCaptureTarget);
            }
        }
    }

    /**
     * Returns whether this group's emitters ended up drawn into the scene target, which tells the
     * caller whether to exclude them from the final draw.
     */
    private static boolean renderAndProcessGroup(DrawState state, EffekseerManager manager,
                                                 DrawOperation original, RenderTarget sceneTarget,
                                                 List<ParticleEmitter> emitters,
                                                 Map<ParticleEmitter, Boolean> visibility,
                                                 ProcessorGroup group) {
        Set<ParticleEmitter> selected = Collections.newSetFromMap(new IdentityHashMap<>());
        selected.addAll(group.emitters);
        boolean originalRendered = false;
        try {
            // Hides every emitter except the members of this group that were originally visible.
            for (ParticleEmitter emitter : emitters) {
                boolean shouldRender = Boolean.TRUE.equals(visibility.get(emitter))
                        && selected.contains(emitter);
                emitter.setVisibility(shouldRender);
            }
            // When nothing in the group is visible and existing, no targets are touched and false
            // is returned.
            if (!hasRenderableEmitter(group, visibility)) {
                return false;
            }
            // The order is: snapshot before, draw the group, snapshot after; the difference
            // between the two snapshots is then only this group's contribution.
            prepareSnapshotTargets(sceneTarget);
            copyScene(sceneTarget, sceneBeforeTarget);
            bindSceneTarget(sceneTarget);
            drawOriginalWithStateRestore(manager, original);
            originalRendered = true;
            copyScene(sceneTarget, sceneAfterTarget);
            RenderTarget isolatedTarget =
                    AAAEffectSceneDifference.extract(sceneBeforeTarget, sceneAfterTarget);
            restoreVisibility(visibility);
            bindSceneTarget(sceneTarget);
            AAAEffectPostProcessContext context = new AAAEffectPostProcessContext(
                    group.source.effectId, group.source.definition, state.emitterType,
                    state.partialTick, sceneTarget, List.copyOf(group.emitters));
            // A processor failure still returns true, because the group is already drawn into the
            // scene; the processor is marked failed and logged once.
            try {
                group.processor.processScene(
                        context, sceneBeforeTarget, sceneAfterTarget, isolatedTarget, sceneTarget);
            } catch (RuntimeException exception) {
                if (FAILED_PROCESSORS.add(group.processor)) {
                    VIX.LOGGER.error(
                            "AAA effect post processor failed for {}", group.source.effectId,
                            exception);
                }
            }
            bindSceneTarget(sceneTarget);
            return true;
        } catch (RuntimeException exception) {
            if (FAILED_PROCESSORS.add(group.processor)) {
                VIX.LOGGER.error("AAA effect post processor failed for {}", group.source.effectId,
                        exception);
            }
            restoreVisibility(visibility);
            bindSceneTarget(sceneTarget);
            return originalRendered;
        }
    }

    /**
     * Only the before target is checked, because both targets are always created, resized and
     * destroyed together.
     */
    private static void prepareSnapshotTargets(RenderTarget sceneTarget) {
        if (captureInvalidated) {
            destroyCaptureTarget();
        }
        captureInvalidated = false;
        if (sceneBeforeTarget == null) {
            sceneBeforeTarget = createSnapshotTarget(sceneTarget);
            sceneAfterTarget = createSnapshotTarget(sceneTarget);
        } else if (sceneBeforeTarget.width != sceneTarget.width
                || sceneBeforeTarget.height != sceneTarget.height) {
            sceneBeforeTarget.resize(sceneTarget.width, sceneTarget.height, Minecraft.ON_OSX);
            sceneAfterTarget.resize(sceneTarget.width, sceneTarget.height, Minecraft.ON_OSX);
            sceneBeforeTarget.setFilterMode(GL11.GL_LINEAR);
            sceneAfterTarget.setFilterMode(GL11.GL_LINEAR);
        }
    }

    private static RenderTarget createSnapshotTarget(RenderTarget sceneTarget) {
        // Creates the target with a depth buffer, which copyDepthFrom writes into; it is cleared
        // to transparent black.
        TextureTarget target = new TextureTarget(
                sceneTarget.width, sceneTarget.height, true, Minecraft.ON_OSX);
        target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        target.setFilterMode(GL11.GL_LINEAR);
        return target;
    }

    /**
     * Copies depth first, then replaces the destination's color with the source's color.
     */
    private static void copyScene(RenderTarget source, RenderTarget destination) {
        destination.copyDepthFrom(source);
        AAAEffectCompositor.composite(source, destination, AAAEffectCompositor.Mode.REPLACE);
    }

    private static RenderTarget resolveSceneTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget particlesTarget = minecraft.levelRenderer.getParticlesTarget();
        return particlesTarget == null ? minecraft.getMainRenderTarget() : particlesTarget;
    }

    /**
     * Rebinds the scene target without changing its viewport, then sets the viewport to the
     * target's full size and re-enables depth testing with writes and LEQUAL.
     */
    private static void bindSceneTarget(RenderTarget sceneTarget) {
        sceneTarget.bindWrite(false);
        RenderSystem.viewport(0, 0, sceneTarget.width, sceneTarget.height);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
    }

    private static void drawOriginalWithStateRestore(EffekseerManager manager,
                                                     DrawOperation original) {
        // Captures the render state before the draw and restores it afterwards, even if the AAA
        // draw throws, so several draws per frame do not leak state into each other.
        AAAEffectFullscreenPass.RenderState previousState =
                AAAEffectFullscreenPass.RenderState.capture(8);
        try {
            original.call(manager);
        } finally {
            previousState.restore();
        }
    }

    private static boolean hasRenderableEmitter(ProcessorGroup group,
                                                Map<ParticleEmitter, Boolean> visibility) {
        for (ParticleEmitter emitter : group.emitters) {
            if (Boolean.TRUE.equals(visibility.get(emitter)) && emitter.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some originally visible, existing emitter was not drawn by any group.
     */
    private static boolean hasOriginalRender(List<ParticleEmitter> emitters,
                                             Map<ParticleEmitter, Boolean> visibility,
                                             Set<ParticleEmitter> rendered) {
        for (ParticleEmitter emitter : emitters) {
            if (Boolean.TRUE.equals(visibility.get(emitter))
                    && emitter.exists()
                    && !rendered.contains(emitter)) {
                return true;
            }
        }
        return false;
    }

    private static void restoreVisibility(Map<ParticleEmitter, Boolean> visibility) {
        visibility.forEach(ParticleEmitter::setVisibility);
    }

    /**
     * Keeps the first occurrence of each emitter by identity, preserving order and dropping nulls.
     */
    private static List<ParticleEmitter> uniqueEmitters(List<ParticleEmitter> emitters) {
        Set<ParticleEmitter> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ParticleEmitter> result = new ArrayList<>(emitters.size());
        for (ParticleEmitter emitter : emitters) {
            if (emitter != null && unique.add(emitter)) {
                result.add(emitter);
            }
        }
        return result;
    }

    /**
     * For a single definition, returns an empty list unless emitter routes exist or this effect
     * has a route; in batch mode, it returns every registry entry whose lazily loaded definition
     * is present.
     */
    private static List<DefinitionSource> resolveDefinitions(DrawState state) {
        if (state.definition != null) {
            ResourceLocation effectId = state.definition.getId();
            if (!AAAEffectPostProcessRegistry.hasEmitterRoutes()
                    && !AAAEffectPostProcessRegistry.hasEffectRoute(effectId)) {
                return List.of();
            }
            return List.of(new DefinitionSource(effectId, state.definition));
        }
        return EffectRegistry.entries().stream()
                .map(entry -> entry.getValue().lazyGet()
                        .map(definition -> new DefinitionSource(entry.getKey(), definition)))
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Nulls each field after destroying it, so prepareSnapshotTargets rebuilds the target on the
     * next use.
     */
    private static void destroyCaptureTarget() {
        if (sceneBeforeTarget != null) {
            sceneBeforeTarget.destroyBuffers();
            sceneBeforeTarget = null;
        }
        if (sceneAfterTarget != null) {
            sceneAfterTarget.destroyBuffers();
            sceneAfterTarget = null;
        }
    }

    /**
     * The wrapped AAA draw; one draw can call it once for each group plus once more for the
     * remaining emitters.
     */
    @FunctionalInterface
    public interface DrawOperation {
        void call(EffekseerManager manager);
    }

    /**
     * Emitters that share a processor and a batch key; source comes from the emitter that created
     * the group, so a cross-definition batch reports that first definition's id and definition.
     */
    private static final class ProcessorGroup {
        private final AAAEffectPostProcessor processor;
        private final DefinitionSource source;
        private final List<ParticleEmitter> emitters = new ArrayList<>();

        private ProcessorGroup(AAAEffectPostProcessor processor, DefinitionSource source) {
            this.processor = processor;
            this.source = source;
        }
    }

    private record DefinitionSource(ResourceLocation effectId, EffectDefinition definition) {
    }

    private record DrawState(EffectDefinition definition, ParticleEmitter.Type emitterType,
                             float partialTick) {
    }
}
