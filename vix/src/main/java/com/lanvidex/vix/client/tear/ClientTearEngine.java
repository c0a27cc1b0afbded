/*
 * Keeps client-side tear decal effects alive from spawn through expiry and draws them each frame.
 * A request is turned into decals by a registered projector and stored under its id. Every client
 * tick ages each scratch and drops the ones that have expired or whose block no longer passes the
 * request's filter. The AFTER_PARTICLES render stage draws the visible effects into a private
 * immediate buffer. All changes to the effect map go through runOnClient, and a change of level
 * clears every effect and frees the buffer.
 */
package com.lanvidex.vix.client.tear;

import com.lanvidex.vix.VIX;
import com.lanvidex.vix.api.tear.TearCullingMode;
import com.lanvidex.vix.api.tear.TearStyle;
import com.lanvidex.vix.client.compat.oculus.OculusShaderCompat;
import com.lanvidex.vix.client.lib.tear.TearDecal;
import com.lanvidex.vix.client.lib.tear.TearEffectHandle;
import com.lanvidex.vix.client.lib.tear.TearEffectRequest;
import com.lanvidex.vix.client.lib.tear.TearProjectorRegistry;
import com.lanvidex.vix.client.lib.tear.TearSurfaceProjector;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
@OnlyIn(Dist.CLIENT)
public final class ClientTearEngine {

    /**
     * This single instance is the object registered on the event bus, so every tick and render
     * callback reaches the same map.
     */
    private static final ClientTearEngine INSTANCE = new ClientTearEngine();
    /**
     * Ensures that projector registration and event-bus subscription happen only once, even when
     * several threads call initialize at the same time.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Blocks are checked again only on every 10th tick of an effect, which limits block-state
     * lookups.
     */
    private static final int BLOCK_VALIDATION_INTERVAL = 10;
    /**
     * The initial buffer capacity in bytes, 256 * 1024 = 262144.
     */
    private static final int TEAR_BUFFER_INITIAL_SIZE = 256 * 1024;

    /**
     * Insertion order sets the order of ticking and drawing. Putting an existing id replaces the
     * value but keeps the original position.
     */
    private final Map<ResourceLocation, ActiveTearEffect> activeEffects = new LinkedHashMap<>();
    private ByteBufferBuilder tearBufferBuilder;
    private MultiBufferSource.BufferSource tearBufferSource;
    private ClientLevel trackedLevel;

    private ClientTearEngine() {
    }

    public static ClientTearEngine getInstance() {
        return INSTANCE;
    }

    public static void initialize() {
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }
        // The fallback projector is registered only when the default id is free, so a projector
        // already registered under that id is kept.
        if (TearProjectorRegistry.find(TearProjectorRegistry.DEFAULT_PROJECTOR_ID).isEmpty()) {
            TearProjectorRegistry.register(TearProjectorRegistry.DEFAULT_PROJECTOR_ID, new VoxelShapeTearProjector());
        }
        NeoForge.EVENT_BUS.register(INSTANCE);
    }

    /**
     * The handle is returned at once, even when the spawn is only queued. Because spawnImmediate
     * checks isRemoved first, a handle removed before the queued task runs never spawns anything.
     */
    public TearEffectHandle spawn(TearEffectRequest request) {
        initialize();
        ClientTearHandle handle = new ClientTearHandle(this, request.id());
        runOnClient(() -> spawnImmediate(request, handle));
        return handle;
    }

    public void remove(ResourceLocation id) {
        runOnClient(() -> removeImmediate(id));
    }

    public void clear() {
        runOnClient(this::clearImmediate);
    }

    private void spawnImmediate(TearEffectRequest request, ClientTearHandle handle) {
        if (handle.isRemoved()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            handle.markRemoved();
            return;
        }

        // Effects from the previous level must not carry into the new one, so they are cleared
        // before this one is stored.
        if (trackedLevel != level) {
            clearImmediate();
            releaseTearBuffer();
            trackedLevel = level;
        }

        TearSurfaceProjector projector = TearProjectorRegistry.find(request.projectorId()).orElse(null);
        if (projector == null) {
            VIX.LOGGER.warn("No tear projector is registered for {}", request.projectorId());
            handle.markRemoved();
            return;
        }

        List<TearDecal> projectedDecals;
        try {
            // A null result becomes a NullPointerException, which the catch below handles like any
            // other projector failure.
            projectedDecals = Objects.requireNonNull(projector.project(level, request), "Tear projectors cannot return null");
        } catch (RuntimeException exception) {
            VIX.LOGGER.error("Failed to project tear effect {}", request.id(), exception);
            handle.markRemoved();
            return;
        }

        // Keeps at most maxDecals entries from the front of the list; for example, 12 projected
        // decals with maxDecals 8 keep the first 8.
        int decalCount = Math.min(projectedDecals.size(), request.maxDecals());
        if (decalCount == 0) {
            handle.markRemoved();
            return;
        }

        // The copy keeps the stored effect separate from the projector's list.
        List<TearDecal> decals = List.copyOf(projectedDecals.subList(0, decalCount));
        // A second spawn under the same id replaces the first and marks the old handle removed.
        // Because removeHandle checks identity, a later remove() on the old handle does not touch
        // the new effect.
        ActiveTearEffect previous = activeEffects.put(request.id(), new ActiveTearEffect(request, decals, handle));
        if (previous != null) {
            previous.handle.markRemoved();
        }
    }

    private void removeImmediate(ResourceLocation id) {
        ActiveTearEffect removed = activeEffects.remove(id);
        if (removed != null) {
            removed.handle.markRemoved();
        }
    }

    /**
     * The entry is removed only if it still belongs to this handle, since the id may already have
     * been reused by a newer spawn.
     */
    private void removeHandle(ClientTearHandle handle) {
        runOnClient(() -> {
            ActiveTearEffect activeEffect = activeEffects.get(handle.id());
            if (activeEffect != null && activeEffect.handle == handle) {
                activeEffects.remove(handle.id());
                activeEffect.handle.markRemoved();
            }
        });
    }

    private void clearImmediate() {
        for (ActiveTearEffect activeEffect : activeEffects.values()) {
            activeEffect.handle.markRemoved();
        }
        activeEffects.clear();
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel currentLevel = minecraft.level;
        // The level check runs before the pause check, so leaving a world clears its effects even
        // while the game is paused.
        if (currentLevel != trackedLevel) {
            clearImmediate();
            releaseTearBuffer();
            trackedLevel = currentLevel;
        }
        if (currentLevel == null || minecraft.isPaused()) {
            return;
        }

        Iterator<ActiveTearEffect> iterator = activeEffects.values().iterator();
        while (iterator.hasNext()) {
            ActiveTearEffect activeEffect = iterator.next();
            // tick returns true once an effect has no scratches left; it is then removed through
            // the iterator to avoid a ConcurrentModificationException.
            if (activeEffect.tick(currentLevel)) {
                activeEffect.handle.markRemoved();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || activeEffects.isEmpty()) {
            return;
        }
        // Skip rendering during Oculus shadow passes.
        if (OculusShaderCompat.isShadowPass()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || level != trackedLevel) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.getPosition();
        Frustum frustum = event.getFrustum();
        // Visible effects are gathered first, so no buffer is created or flushed when nothing is
        // on screen.
        List<ActiveTearEffect> visibleEffects = new ArrayList<>();
        for (ActiveTearEffect activeEffect : activeEffects.values()) {
            if (activeEffect.isVisible(cameraPosition, frustum)) {
                visibleEffects.add(activeEffect);
            }
        }
        if (visibleEffects.isEmpty()) {
            return;
        }

        MultiBufferSource.BufferSource bufferSource = getTearBufferSource();
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        try {
            // Shifts the pose by the negative camera position, which makes world coordinates
            // relative to the camera.
            poseStack.translate(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z);
            PoseStack.Pose pose = poseStack.last();

            for (ActiveTearEffect activeEffect : visibleEffects) {
                TearStyle style = activeEffect.request.style();
                for (ActiveScratch activeScratch : activeEffect.scratches) {
                    TearDecal decal = activeScratch.decal;
                    RenderType renderType = TearRenderTypes.resolve(style.renderMode(), decal.appearance().textureRegion().texture());
                    VertexConsumer vertexConsumer = bufferSource.getBuffer(renderType);
                    // Light is sampled from the block the decal's face points toward. It falls
                    // back to the decal's own block when that neighbour's chunk is not loaded.
                    BlockPos adjacentPosition = decal.blockPos().relative(decal.face());
                    BlockPos lightPosition = level.hasChunkAt(adjacentPosition) ? adjacentPosition : decal.blockPos();
                    int packedLight = LevelRenderer.getLightColor(level, lightPosition);
                    TearDecalRenderer.renderScratch(
                        vertexConsumer,
                        pose,
                        decal,
                        cameraPosition,
                        style.depthMode(),
                        packedLight,
                        activeScratch.ageTicks + event.getPartialTick().getGameTimeDeltaPartialTick(false)
                    );
                }
            }
        } finally {
            // Running this in finally keeps the pose stack balanced and flushes queued vertices
            // even if a scratch throws while rendering.
            poseStack.popPose();
            bufferSource.endBatch();
        }
    }

    private MultiBufferSource.BufferSource getTearBufferSource() {
        // The buffer is created lazily on the first frame that draws something, and again after
        // each release.
        if (tearBufferSource == null) {
            tearBufferBuilder = new ByteBufferBuilder(TEAR_BUFFER_INITIAL_SIZE);
            tearBufferSource = MultiBufferSource.immediate(tearBufferBuilder);
        }
        return tearBufferSource;
    }

    private void releaseTearBuffer() {
        MultiBufferSource.BufferSource bufferSource = tearBufferSource;
        ByteBufferBuilder bufferBuilder = tearBufferBuilder;
        // The fields are cleared before flushing, so a failure below still leaves the engine to
        // build a fresh buffer next time.
        tearBufferSource = null;
        tearBufferBuilder = null;
        try {
            if (bufferSource != null) {
                bufferSource.endBatch();
            }
        } finally {
            // The builder is closed even if endBatch throws, so its memory is always freed.
            if (bufferBuilder != null) {
                bufferBuilder.close();
            }
        }
    }

    private static void runOnClient(Runnable action) {
        Minecraft minecraft = Minecraft.getInstance();
        // On the client thread the action runs at once; from any other thread it is queued, so its
        // effect appears on a later run of the client loop.
        if (minecraft.isSameThread()) {
            action.run();
        } else {
            minecraft.execute(action);
        }
    }

    private static final class ActiveTearEffect {

        private final TearEffectRequest request;
        private final List<ActiveScratch> scratches;
        private final ClientTearHandle handle;
        private final AABB bounds;
        private int validationTicks;

        private ActiveTearEffect(TearEffectRequest request, List<TearDecal> decals, ClientTearHandle handle) {
            this.request = request;
            this.scratches = new ArrayList<>(decals.size());
            for (TearDecal decal : decals) {
                this.scratches.add(new ActiveScratch(decal));
            }
            this.handle = handle;
            // The bounds are widened so culling does not clip the scratch edges. For example,
            // edgeWidth 0.2, variation 0.5 and jaggedness 0.1 pass 1 + 0.2 * 1.5 + 0.1 = 1.4.
            this.bounds = request.plane().bounds(
                1.0D
                    + request.style().edgeWidth() * (1.0D + request.style().scratchWidthVariation())
                    + request.style().jaggedness()
            );
        }

        private boolean tick(ClientLevel level) {
            // The counter is per effect, so an effect's first block check comes on its own 10th
            // tick, not on a shared global tick.
            validationTicks++;
            boolean validateBlocks = validationTicks % BLOCK_VALIDATION_INTERVAL == 0;
            Iterator<ActiveScratch> iterator = scratches.iterator();
            while (iterator.hasNext()) {
                ActiveScratch scratch = iterator.next();
                // The expiry check comes first, so a scratch that has just expired is dropped
                // without a block lookup.
                if (scratch.tick() || validateBlocks && !isSourceBlockValid(level, scratch.decal)) {
                    iterator.remove();
                }
            }
            return scratches.isEmpty();
        }

        private boolean isSourceBlockValid(ClientLevel level, TearDecal decal) {
            // Scratches over unloaded chunks count as valid, so they are not dropped just because
            // their chunk is unloaded.
            if (!level.hasChunkAt(decal.blockPos())) {
                return true;
            }
            BlockState blockState = level.getBlockState(decal.blockPos());
            return request.blockFilter().test(level, decal.blockPos(), blockState);
        }

        private boolean isVisible(Vec3 cameraPosition, Frustum frustum) {
            double maxRenderDistance = request.style().maxRenderDistance();
            // Compares squared distances to avoid a square root; for example, maxRenderDistance 64
            // is compared with 4096.
            if (cameraPosition.distanceToSqr(request.plane().center()) > maxRenderDistance * maxRenderDistance) {
                return false;
            }
            // DISTANCE_ONLY skips the frustum test, so the effect is drawn whenever it is within
            // range.
            return request.style().cullingMode() == TearCullingMode.DISTANCE_ONLY || frustum.isVisible(bounds);
        }
    }

    private static final class ActiveScratch {

        private final TearDecal decal;
        private int ageTicks;

        private ActiveScratch(TearDecal decal) {
            this.decal = decal;
        }

        private boolean tick() {
            // The age stops at Integer.MAX_VALUE instead of wrapping to a negative number.
            if (ageTicks < Integer.MAX_VALUE) {
                ageTicks++;
            }
            // A scratch with totalTicks 40 expires on its 40th tick. A value of zero or less
            // expires on the first tick.
            return ageTicks >= decal.timing().totalTicks();
        }
    }

    private static final class ClientTearHandle implements TearEffectHandle {

        private final ClientTearEngine engine;
        private final ResourceLocation id;
        /**
         * The flag is atomic because remove() may be called from any thread while the engine sets
         * it on the client thread.
         */
        private final AtomicBoolean removed = new AtomicBoolean();

        private ClientTearHandle(ClientTearEngine engine, ResourceLocation id) {
            this.engine = engine;
            this.id = id;
        }

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public void remove() {
            // Only the first call queues removal, so repeated remove() calls post at most one
            // task.
            if (removed.compareAndSet(false, true)) {
                engine.removeHandle(this);
            }
        }

        @Override
        public boolean isRemoved() {
            return removed.get();
        }

        /**
         * Used by the engine after it has already dropped or replaced the entry, so it sets the
         * flag without queuing another removal.
         */
        private void markRemoved() {
            removed.set(true);
        }
    }
}
