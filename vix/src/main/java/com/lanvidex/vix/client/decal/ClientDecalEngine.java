/*
 * Keeps the client-side decals keyed by id, ages and revalidates them each client tick, and draws
 * the visible ones after particles. spawn, remove and clear can be called from any thread, because
 * runOnClient moves each change onto the client thread, where the tick and render handlers also
 * run. Each decal is paired with a handle whose removed flag is set whenever the engine drops it:
 * on expiry, on replacement under the same id, when its anchor fails the block filter, or on a
 * level change. A handle's remove() drops the decal only if that handle still owns the id.
 * Switching or leaving the level clears every decal.
 */
package com.lanvidex.vix.client.decal;

import com.lanvidex.vix.client.compat.oculus.OculusShaderCompat;
import com.lanvidex.vix.client.lib.decal.DecalHandle;
import com.lanvidex.vix.client.lib.decal.DecalRequest;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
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

@OnlyIn(Dist.CLIENT)
@ApiStatus.Internal
public final class ClientDecalEngine {
    private static final ClientDecalEngine INSTANCE = new ClientDecalEngine();
    /**
     * compareAndSet ensures the instance is registered on the event bus only once, even when
     * several threads call initialize at the same time.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Each decal rechecks its anchor block on every 10th tick of its own counter, not on every
     * tick.
     */
    private static final int BLOCK_VALIDATION_INTERVAL = 10;

    /**
     * Insertion order sets tick and draw order; putting an existing id replaces the value but
     * keeps its original position.
     */
    private final Map<ResourceLocation, ActiveDecal> activeDecals = new LinkedHashMap<>();

    /**
     * The level the stored decals belong to, compared by identity; null means no level.
     */
    private ClientLevel trackedLevel;

    private ClientDecalEngine() {
    }

    public static ClientDecalEngine getInstance() {
        return INSTANCE;
    }

    public static void initialize() {
        if (INITIALIZED.compareAndSet(false, true)) {
            NeoForge.EVENT_BUS.register(INSTANCE);
        }
    }

    /**
     * The handle is returned at once, possibly before spawnImmediate has run, so its isRemoved may
     * only later turn true if the spawn is rejected.
     */
    public DecalHandle spawn(DecalRequest request) {
        initialize();
        ClientDecalHandle handle = new ClientDecalHandle(this, request.id());
        runOnClient(() -> spawnImmediate(request, handle));
        return handle;
    }

    public void remove(ResourceLocation id) {
        runOnClient(() -> removeImmediate(id));
    }

    public void clear() {
        runOnClient(this::clearImmediate);
    }

    private void spawnImmediate(DecalRequest request, ClientDecalHandle handle) {
        // remove() was already called on this handle before the queued spawn ran, so the decal is
        // never added.
        if (handle.isRemoved()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            handle.markRemoved();
            return;
        }
        // Clearing first ensures decals from a previous level are dropped before any new one is
        // stored.
        if (trackedLevel != level) {
            clearImmediate();
            trackedLevel = level;
        }
        if (!isAnchorValid(level, request)) {
            handle.markRemoved();
            return;
        }
        // A spawn with an existing id replaces that decal and flags the old handle; a later
        // remove() on the old handle cannot touch the new decal because of the identity check in
        // removeHandle.
        ActiveDecal previous = activeDecals.put(request.id(), new ActiveDecal(request, handle));
        if (previous != null) {
            previous.handle.markRemoved();
        }
    }

    private void removeImmediate(ResourceLocation id) {
        ActiveDecal removed = activeDecals.remove(id);
        if (removed != null) {
            removed.handle.markRemoved();
        }
    }

    private void removeHandle(ClientDecalHandle handle) {
        runOnClient(() -> {
            ActiveDecal activeDecal = activeDecals.get(handle.id());
            // The identity check stops a stale handle from removing a newer decal registered under
            // the same id.
            if (activeDecal != null && activeDecal.handle == handle) {
                activeDecals.remove(handle.id());
                activeDecal.handle.markRemoved();
            }
        });
    }

    private void clearImmediate() {
        for (ActiveDecal activeDecal : activeDecals.values()) {
            activeDecal.handle.markRemoved();
        }
        activeDecals.clear();
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel currentLevel = minecraft.level;
        // This check also covers leaving the world (level becomes null) and runs even while
        // paused, so stale decals are dropped without delay.
        if (currentLevel != trackedLevel) {
            clearImmediate();
            trackedLevel = currentLevel;
        }
        // While paused nothing ages, so fades and lifetimes freeze.
        if (currentLevel == null || minecraft.isPaused()) {
            return;
        }

        Iterator<ActiveDecal> iterator = activeDecals.values().iterator();
        while (iterator.hasNext()) {
            ActiveDecal activeDecal = iterator.next();
            // tick returns true once the decal has expired or its anchor failed the periodic
            // check.
            if (activeDecal.tick(currentLevel)) {
                activeDecal.handle.markRemoved();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        // Shadow passes are skipped so decals are not drawn into the shadow map.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || activeDecals.isEmpty() || OculusShaderCompat.isShadowPass()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // A mismatch means the tick handler has not yet reconciled a level change, so decals
        // belonging to the old level are not drawn.
        if (level == null || level != trackedLevel) {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 cameraPosition = camera.getPosition();
        Frustum frustum = event.getFrustum();
        // Culling first means no buffer is requested when nothing is on screen.
        List<ActiveDecal> visibleDecals = new ArrayList<>();
        for (ActiveDecal activeDecal : activeDecals.values()) {
            if (activeDecal.isVisible(cameraPosition, frustum)) {
                visibleDecals.add(activeDecal);
            }
        }
        if (visibleDecals.isEmpty()) {
            return;
        }

        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        Set<RenderType> usedRenderTypes = new LinkedHashSet<>();

        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        try {
            // Decal corners are in world space, so the pose is shifted by the negated camera
            // position to make vertices camera-relative.
            poseStack.translate(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z);
            PoseStack.Pose pose = poseStack.last();
            for (ActiveDecal activeDecal : visibleDecals) {
                DecalRequest request = activeDecal.request;
                // Decals always use the translucent type, so alpha fades blend.
                RenderType renderType = OculusShaderCompat.entityRenderType(
                        request.style().textureRegion().texture(),
                        true
                );
                VertexConsumer vertexConsumer = bufferSource.getBuffer(renderType);
                int packedLight = resolveLight(level, request);
                // The partial tick gives a fractional age for smooth fades, e.g. ageTicks 5 at
                // half a tick gives 5.5; render returns false when nothing was emitted.
                if (DecalRenderer.render(vertexConsumer, pose, request, cameraPosition, packedLight,
                        activeDecal.ageTicks + event.getPartialTick().getGameTimeDeltaPartialTick(false))) {
                    usedRenderTypes.add(renderType);
                }
            }
        } finally {
            poseStack.popPose();
            // Running in finally ensures every type that received vertices is flushed and the pose
            // is popped even if a decal throws.
            for (RenderType renderType : usedRenderTypes) {
                bufferSource.endBatch(renderType);
            }
        }
    }

    private static int resolveLight(ClientLevel level, DecalRequest request) {
        if (request.style().fullBright()) {
            return LightTexture.FULL_BRIGHT;
        }
        // Light is sampled just off the surface: with a normal pointing up, a center y of 64.0 and
        // an offset of 0.01, the sample y is 64.06, which falls in block y 64 above the surface.
        Vec3 samplePosition = request.quad().center()
                .add(request.quad().normal().scale(request.style().surfaceOffset() + 0.05));
        BlockPos lightPosition = BlockPos.containing(samplePosition.x, samplePosition.y, samplePosition.z);
        // The anchor block is used only when the sample's chunk is not loaded; without an anchor
        // the unloaded sample position is still used.
        if (!level.hasChunkAt(lightPosition) && request.anchorBlock() != null) {
            lightPosition = request.anchorBlock();
        }
        return LevelRenderer.getLightColor(level, lightPosition);
    }

    private static boolean isAnchorValid(ClientLevel level, DecalRequest request) {
        BlockPos anchorBlock = request.anchorBlock();
        // A missing anchor or an unloaded chunk counts as valid, so decals are not dropped just
        // because their chunk has not loaded.
        if (anchorBlock == null || !level.hasChunkAt(anchorBlock)) {
            return true;
        }
        BlockState blockState = level.getBlockState(anchorBlock);
        return request.blockFilter().test(level, anchorBlock, blockState);
    }

    private static void runOnClient(Runnable action) {
        Minecraft minecraft = Minecraft.getInstance();
        // On the client thread the action runs immediately; from any other thread it is queued for
        // the client thread.
        if (minecraft.isSameThread()) {
            action.run();
            return;
        }
        minecraft.execute(action);
    }

    private static final class ActiveDecal {
        private final DecalRequest request;
        private final ClientDecalHandle handle;
        private final AABB bounds;

        private int ageTicks;
        private int validationTicks;

        private ActiveDecal(DecalRequest request, ClientDecalHandle handle) {
            this.request = request;
            this.handle = handle;
            // The culling box is padded by the surface offset plus 0.1 so the offset quad stays
            // inside it.
            this.bounds = request.quad().bounds(request.style().surfaceOffset() + 0.1D);
        }

        private boolean tick(ClientLevel level) {
            // Saturating increment so a very long-lived decal cannot overflow.
            if (ageTicks < Integer.MAX_VALUE) {
                ageTicks++;
            }
            if (ageTicks >= request.timing().totalTicks()) {
                return true;
            }
            validationTicks++;
            // With an interval of 10, the anchor is checked on the 10th, 20th, 30th tick and so
            // on.
            return validationTicks % BLOCK_VALIDATION_INTERVAL == 0 && !isAnchorValid(level, request);
        }

        private boolean isVisible(Vec3 cameraPosition, Frustum frustum) {
            double maxRenderDistance = request.style().maxRenderDistance();
            // Squared distances avoid a square root; a max distance of 64 compares against 4096.
            return cameraPosition.distanceToSqr(request.quad().center()) <= maxRenderDistance * maxRenderDistance
                    && frustum.isVisible(bounds);
        }
    }

    private static final class ClientDecalHandle implements DecalHandle {
        private final ClientDecalEngine engine;
        private final ResourceLocation id;
        private final AtomicBoolean removed = new AtomicBoolean();

        private ClientDecalHandle(ClientDecalEngine engine, ResourceLocation id) {
            this.engine = engine;
            this.id = id;
        }

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public void remove() {
            // Only the first call forwards to the engine; if the engine already flagged the
            // handle, this does nothing.
            if (removed.compareAndSet(false, true)) {
                engine.removeHandle(this);
            }
        }

        @Override
        public boolean isRemoved() {
            return removed.get();
        }

        private void markRemoved() {
            removed.set(true);
        }
    }
}
