/*
 * Drives a scripted third-person camera for the local player from keyframed poses, then blends
 * back to the normal camera. SetAnim records the player, a locked yaw and position and resets the
 * counters. The client tick then advances a tick counter, and once the animation's totalTime has
 * passed it switches to a linking phase that lasts maxLinkTick ticks before stop. The angle and
 * FOV handlers share this static state: while playing they sample a pose at the current animation
 * time and keep it in lastPose, and while linking they interpolate from that pose toward the
 * vanilla camera.
 */
package com.lanvidex.vix.camera;

import com.lanvidex.vix.mixin.accessor.CameraAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(
	modid = "vix",
	value = Dist.CLIENT
)
public class CameraEventsFix {
	/**
	 * Stays set after stop; the handlers only act on it while playing (isEnd false) or linking.
	 */
	public static CameraAnimationFix currentAnim;
	/**
	 * Yaw in degrees captured at start. The camera yaw is this minus the pose's rotY and pose
	 * offsets are rotated by it, so turning the player mid-animation does not turn the shot.
	 */
	private static float yawLock = 0;
	/**
	 * Anchor used in place of the live entity position when lockPosition is set; UpdateCoord
	 * refreshes it.
	 */
	private static Vec3 posLock = Vec3.ZERO;
	/**
	 * Client ticks since start while playing; reset to 0 on entering linking and on stop.
	 */
	private static int tick = 0;
	private static int linkTick = 0;
	/**
	 * Blend-back length in ticks; every SetAnim overwrites it with 8.
	 */
	private static int maxLinkTick = 3;
	/**
	 * Together with linking this encodes three phases: playing is isEnd false, linking is isEnd
	 * and linking both true, idle is isEnd true with linking false.
	 */
	private static boolean isEnd = true;
	private static boolean linking = false;
	private static LivingEntity original;
	/**
	 * Only the patch overload of SetAnim sets this; when non-null, animation time comes from its
	 * base-layer animation player instead of tick.
	 */
	private static LivingEntityPatch<?> patched;
	private static LivingEntityPatch<?> trackedAnimationPatch;
	private static AnimationManager.AnimationAccessor<?> trackedAnimationAccessor;
	/**
	 * Becomes true once the tracked animation has been seen playing, so an animation that has not
	 * started yet is not taken as interrupted.
	 */
	private static boolean trackedAnimationObserved;
	/**
	 * FOV option value read at start; the FOV blend-back ends at it rather than at the event's own
	 * FOV.
	 */
	private static float fovOriginal = 0;
    private static boolean lockPosition = false;
    private static CameraAnimationFix.Pose lastPose;
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void transformCam(ViewportEvent.ComputeCameraAngles event){
		CameraType cameraType = Minecraft.getInstance().options.getCameraType();
		// Only the normal rear third-person view is driven; first person and the front view are
		// left alone.
		if (cameraType.isFirstPerson() || cameraType.isMirrored()) return;
        if ((isEnd&&!linking) || currentAnim == null) return;
		// An entity that is gone ends the animation at once, without a blend-back.
		if (original == null || original.isRemoved()){
			stop();
			return;
		}
        Camera camera = event.getCamera();
        double partialTicks = event.getPartialTick();

        CameraAnimationFix.Pose pose;

        if (linking) {
          	// 检查 lastPose 是否已初始化
			   if (lastPose == null){
				stop();
				return;
			}
            // Example: linkTick 2, partial tick 0.5, maxLinkTick 8 gives 0.3125; alpha is 0 when
            // linking begins and reaches 1 as the tick handler stops it.
            float alpha = (linkTick + (float)partialTicks) / maxLinkTick;

            Vec3 origin = original.getPosition((float)partialTicks);
            // Both positions are taken relative to the interpolated entity position, so the blend
            // follows a moving player instead of a fixed world point.
            Vec3 currentRelative = camera.getPosition().subtract(origin);

            Vec3 animatedRelative = calculateFinalCameraPosition(lastPose, origin).subtract(origin);

            // Alpha 0 gives the last animated shot and 1 the camera's own position, so neither end
            // of the blend jumps.
            Vec3 cameraPosition = lerp(animatedRelative, currentRelative, alpha).add(origin);

            setCameraPosition(camera, cameraPosition);
            event.setYaw(lerpAngle(yawLock - lastPose.rotY, event.getYaw(), alpha));
            event.setPitch(lerp(lastPose.rotX, event.getPitch(), alpha));
            event.setRoll(lerp(lastPose.rotZ, event.getRoll(), alpha));
        } else {
            // Time in seconds, from the Epic Fight animator when a patch is known, otherwise from
            // the tick counter.
            float animTime = getAnimationTime(partialTicks);

            pose = currentAnim.getPose(animTime);
            // Kept so linking can start from the last pose actually shown.
            lastPose = pose;

            Vec3 cameraPosition = calculateFinalCameraPosition(pose, original.getPosition((float)partialTicks));

            setCameraPosition(camera, cameraPosition);
            event.setYaw(yawLock - pose.rotY);
            event.setPitch(pose.rotX);
            event.setRoll(pose.rotZ);
        }
    }

    /**
     * LOWEST priority makes this run after listeners of higher priority, so during an animation
     * its FOV replaces theirs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void animateCamFov(ViewportEvent.ComputeFov event) {
		CameraType cameraType = Minecraft.getInstance().options.getCameraType();
		if (cameraType.isFirstPerson() || cameraType.isMirrored()) return;
    	if ((isEnd && !linking) || currentAnim == null) return;
		if (original == null || original.isRemoved()){
			stop();
			return;
		}
        if (linking) {
            // 检查 lastPose 是否已初始化
            if (lastPose == null) return;
            // Same alpha as the angle handler, blending from the last pose's FOV toward
            // fovOriginal.
            float alpha = (linkTick + (float)event.getPartialTick()) / maxLinkTick;
            event.setFOV(lerp(lastPose.fov, fovOriginal, alpha));
        } else {
            float animTime = getAnimationTime(event.getPartialTick());
            CameraAnimationFix.Pose pose = currentAnim.getPose(animTime);
            lastPose = pose;
            event.setFOV(pose.fov);
        }
    }

	/**
	 * Without a patch, seconds are ticks over 20: tick 10 with partial tick 0.5 gives 0.525.
	 */
	private static float getAnimationTime(double partialTicks) {
		if (patched == null) return (tick + (float)partialTicks) / 20.0F;
		AnimationPlayer animationPlayer = patched.getClientAnimator().baseLayer.animationPlayer;
		// Interpolates between the player's previous and current elapsed time by the partial tick,
		// so the shot follows the body animation frame by frame.
		return (float)(animationPlayer.getPrevElapsedTime() + (animationPlayer.getElapsedTime() - animationPlayer.getPrevElapsedTime()) * partialTicks);
	}
    
    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event){
		// While paused no counter moves, so the shot holds still.
		if (Minecraft.getInstance().isPaused()) return;
    	if (!isEnd) tick++;
    	if (linking) linkTick++;
    	// Example: totalTime 1.5 ends playing on the tick where tick reaches 30.
    	if (!isEnd && currentAnim != null && (tick / 20.0f) >= currentAnim.totalTime) {
    		isEnd = true;
    		linking = true;
    		tick = 0;
    		linkTick = 0;
			clearTrackedAnimation();
    	}
		// An interrupted tracked animation ends the camera immediately, with no blend-back.
		if (!isEnd && hasTrackedAnimationStopped()) {
			stop();
			return;
		}
    	// With maxLinkTick 8 this stops on the eighth tick after linking began.
    	if (linking && linkTick >= maxLinkTick) {
    		stop();
    	}
    }

	/**
	 * True only when an animation is tracked, was seen playing and is no longer present; untracked
	 * animations never trigger it.
	 */
	private static boolean hasTrackedAnimationStopped() {
		if (trackedAnimationAccessor == null || trackedAnimationPatch == null) return false;
		boolean isPlaying = trackedAnimationPatch.getClientAnimator().getPlayer(trackedAnimationAccessor).isPresent();
		if (isPlaying) {
			trackedAnimationObserved = true;
			return false;
		}
		return trackedAnimationObserved;
	}

	/**
	 * A null accessor leaves the patch null, which turns tracking off; observed starts as whether
	 * the animation is already playing.
	 */
	private static void trackAnimation(LivingEntity entity, AnimationManager.AnimationAccessor<?> animationAccessor) {
		trackedAnimationAccessor = animationAccessor;
		trackedAnimationPatch = animationAccessor == null ? null : EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
		trackedAnimationObserved = trackedAnimationAccessor != null
				&& trackedAnimationPatch != null
				&& trackedAnimationPatch.getClientAnimator().getPlayer(trackedAnimationAccessor).isPresent();
	}

	private static void clearTrackedAnimation() {
		trackedAnimationAccessor = null;
		trackedAnimationPatch = null;
		trackedAnimationObserved = false;
	}
    
    /**
     * Ignores every entity but the local player. Body, head and yaw are first snapped to the
     * camera yaw so yawLock matches the view; patched is cleared first so getFixedCameraYaw reads
     * the body yaw.
     */
    public static void SetAnim(CameraAnimationFix anim, LivingEntity entity, boolean lockOrgPos){
		if (entity instanceof Player player && player.isLocalPlayer()){
			patched = null;
			original = entity;
			float cameraYaw = Minecraft.getInstance().gameRenderer.getMainCamera().getYRot();
			entity.setYRot(cameraYaw);
			entity.setYHeadRot(cameraYaw);
			entity.yBodyRot = cameraYaw;
			entity.yBodyRotO = cameraYaw;
			yawLock = getFixedCameraYaw(entity);
			posLock = entity.position();
			linking = false;
			isEnd = false;
			tick = 0;
			linkTick = 0;
			maxLinkTick = 8;
			currentAnim = anim;
            lockPosition = lockOrgPos;
			fovOriginal = Minecraft.getInstance().options.fov().get();
			// Clears any earlier tracking so an old animation cannot end this one.
			clearTrackedAnimation();
		}
    }

	public static void SetAnimUntilAnimationInterrupted(CameraAnimationFix anim, LivingEntity entity, boolean lockOrgPos, AnimationManager.AnimationAccessor<?> animationAccessor){
		if (entity instanceof Player player && player.isLocalPlayer()){
			// Must come before trackAnimation, because SetAnim clears tracking.
			SetAnim(anim, entity, lockOrgPos);
			trackAnimation(entity, animationAccessor);
		}
	}

	public static void UpdateCoord(LivingEntity entity){
		if (entity instanceof Player player && player.isLocalPlayer()){
			posLock = entity.position();
		}
	}


    /**
     * Same as the entity overload, but also turns the patch to the camera yaw, which
     * getFixedCameraYaw then returns.
     */
    public static void SetAnim(CameraAnimationFix anim, LivingEntityPatch<?> patch, boolean lockOrgPos){
		LivingEntity entity = patch.getOriginal();
		if (entity instanceof Player player && player.isLocalPlayer()){
			patched = patch;
			original = entity;
			float cameraYaw = Minecraft.getInstance().gameRenderer.getMainCamera().getYRot();
			entity.setYRot(cameraYaw);
			entity.setYHeadRot(cameraYaw);
			entity.yBodyRot = cameraYaw;
			entity.yBodyRotO = cameraYaw;
			patch.setYRot(cameraYaw);
			yawLock = getFixedCameraYaw(entity);
			posLock = entity.position();
			linking = false;
			isEnd = false;
			tick = 0;
			linkTick = 0;
			maxLinkTick = 8;
			currentAnim = anim;
            lockPosition = lockOrgPos;
			fovOriginal = Minecraft.getInstance().options.fov().get();
			clearTrackedAnimation();
		}
    }

    private static Vec3 calculateFinalCameraPosition(CameraAnimationFix.Pose pose, Vec3 entityPosition) {
        // Rotates the pose offset about the vertical axis by minus (yawLock + 90) degrees: yawLock
        // 0 gives -90, yawLock 90 gives -180, which reverses the offset.
        Vec3 basePosition = pose.pos.yRot((float)Math.toRadians(-yawLock - 90.0f));
        return lockPosition ? basePosition.add(posLock) : basePosition.add(entityPosition);
    }

	private static float getFixedCameraYaw(LivingEntity entity) {
		if (patched != null) return patched.getYRot();
		return entity.yBodyRot;
	}

    private static void setCameraPosition(Camera camera, Vec3 position) {
        ((CameraAccessor) camera).invokeSetPosition(position.x, position.y, position.z);
    }

    /**
     * Ends at once with no blend; currentAnim, original and lastPose stay set but are ignored
     * until the next SetAnim.
     */
    private static void stop(){
		isEnd = true;
	 	linking = false;
		linkTick = 0;
		tick = 0;
		clearTrackedAnimation();
    }

	/**
	 * Public way to cut the camera animation without a blend-back.
	 */
	public static void StopAnim(){
		stop();
	}
    
    private static float lerp(float from, float to, float alpha) {
        return from + (to - from) * alpha;
    }
    
    private static Vec3 lerp(Vec3 from, Vec3 to, float alpha) {
        return new Vec3(
            lerp((float)from.x, (float)to.x, alpha),
            lerp((float)from.y, (float)to.y, alpha),
            lerp((float)from.z, (float)to.z, alpha)
        );
    }
    
    private static float lerpAngle(float from, float to, float alpha) {
        // Wraps the difference into [-180, 180] so yaw takes the short way: from 170 to -170 gives
        // -340, wrapped to 20, so the result moves from 170 toward 190.
        float delta = (to - from) % 360.0f;
        if (delta > 180.0f) delta -= 360.0f;
        if (delta < -180.0f) delta += 360.0f;
        return from + delta * alpha;
    }
}
