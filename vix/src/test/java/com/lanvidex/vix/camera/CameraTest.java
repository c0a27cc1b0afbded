/*
 * The camera through the stand-in game's frames: the shake API moves the camera angles until it ends,
 * the FOV API eases the frame FOV under the config cap, and a scripted two-keyframe shot moves the
 * camera, sets angles and FOV from its poses, blends back over 8 ticks and stops (also when its
 * tracked Epic Fight animation is interrupted).
 */
package com.lanvidex.vix.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

class CameraTest {
    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = StandInGame.start();
    }

    @AfterEach
    void firstPerson() {
        Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
    }

    /** Runs `frame` and returns yaw, pitch, roll and FOV. */
    private static float[] frame(String partialTick) {
        game.run("frame " + partialTick);
        StandInGame.Frame frame = game.lastFrame();
        return new float[] {frame.yaw(), frame.pitch(), frame.roll(), (float) frame.fov()};
    }

    private static void assertView(float yaw, float pitch, float roll, float fov, float[] view) {
        assertEquals(yaw, view[0], 1e-4F, "yaw");
        assertEquals(pitch, view[1], 1e-4F, "pitch");
        assertEquals(roll, view[2], 1e-4F, "roll");
        assertEquals(fov, view[3], 1e-4F, "fov");
    }

    private static void assertCamera(double x, double y, double z) {
        Vec3 position = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        assertEquals(x, position.x, 1e-5);
        assertEquals(y, position.y, 1e-5);
        assertEquals(z, position.z, 1e-5);
    }

    private static CameraAnimationFix twoKeyframes() {
        return new CameraAnimationFix(Map.of(
                0.0F, new CameraAnimationFix.Pose(new Vec3(1, 2, 3), -10, 20, 5, 60),
                1.0F, new CameraAnimationFix.Pose(new Vec3(3, 2, 1), 10, 40, 15, 90)));
    }

    @Test
    void shakeMovesTheAnglesUntilItsDurationInTicksEnds() {
        game.run("look 0 30");
        VIXCameraShake.shake(40, 1.0F, Minecraft.getInstance().player.position(), 10.0F);
        for (int i = 1; i <= 40; i++) {
            // Three frames a tick, as at 60 frames a second.
            for (int f = 0; f < 3; f++) {
                float[] view = frame("0");
                assertNotEquals(0.0F, Math.abs(view[0]) + Math.abs(view[1] - 30.0F) + Math.abs(view[2]), "tick " + i);
            }
            game.run("tick");
        }
        assertView(0, 30, 0, 70, frame("0"));
    }

    @Test
    void fovAnimationEasesFromTheCurrentFovUnderTheCap() {
        VIXCameraFOV.startAnimation(90.0, 10, VIXCameraFOV.Easing.LINEAR);
        assertEquals(70.0F, frame("0")[3], 1e-4F, "starts from the FOV the first frame carries");
        game.run("tick 5");
        assertEquals(80.0F, frame("0")[3], 1e-4F);
        assertEquals(81.0F, frame("0.5")[3], 1e-4F);
        game.run("tick 5");
        assertEquals(70.0F, frame("0")[3], 1e-4F, "ended: the FOV passes through");

        // 2.5 x the 70 just passed through is 175, past the default maxFov of 150.
        VIXCameraFOV.zoomByFactor(2.5F, 2, VIXCameraFOV.Easing.LINEAR);
        frame("0");
        game.run("tick");
        assertEquals(122.5F, frame("0")[3], 1e-4F);
        assertEquals(150.0F, frame("1")[3], 1e-4F);
        game.run("tick");
    }

    @Test
    void scriptedCameraFollowsPosesBlendsBackOverEightTicksAndStops() {
        game.run("look 0 30");
        Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
        frame("0");
        CameraEventsFix.SetAnim(twoKeyframes(), Minecraft.getInstance().player, false);

        // Offsets turn by -(yawLock + 90) = -90 degrees: (x, y, z) -> (-z, y, x), from the player at (0.5, 64, 0.5).
        assertView(-20, -10, 5, 60, frame("0"));
        assertCamera(-2.5, 66, 1.5);
        game.run("tick 10");
        assertView(-30, 0, 10, 75, frame("0"));
        assertCamera(-1.5, 66, 2.5);
        game.run("tick 9");
        assertView(-40, 10, 15, 90, frame("1"));

        game.run("tick");
        assertView(-40, 10, 15, 90, frame("0"));
        assertCamera(-0.5, 66, 3.5);
        game.run("tick 4");
        assertView(-20, 20, 7.5F, 80, frame("0"));
        game.run("tick 4");
        assertView(0, 30, 0, 70, frame("0"));
    }

    @Test
    void scriptedCameraStopsWithoutBlendWhenTheTrackedAnimationIsInterrupted() {
        game.run("look 0 30");
        Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
        frame("0");
        game.run("play othermod:cast");
        var cast = EpicFightCapabilities.getEntityPatch(Minecraft.getInstance().player, LivingEntityPatch.class)
                .getAnimator().baseLayer.animationPlayer.getAnimation();
        CameraEventsFix.SetAnimUntilAnimationInterrupted(twoKeyframes(), Minecraft.getInstance().player, false, cast);
        game.run("tick 2");
        assertView(-22, -8, 6, 63, frame("0"));

        game.run("play othermod:dodge");
        game.run("tick");
        assertView(0, 30, 0, 70, frame("0"));
    }
}
