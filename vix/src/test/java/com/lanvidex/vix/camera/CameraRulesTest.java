/*
 * Camera rules: shake decay and replacement, FOV pulse phases with the transition clamp and
 * the FOV bounds, factor zooms with their chained returns, and CameraAnimationFix keyframe
 * interpolation.
 */
package com.lanvidex.vix.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tests share one game that is started once, so each test lets its effects run out or resets
 * what it changed before the next test reads the camera.
 */
class CameraRulesTest {
    private static StandInGame game;

    @BeforeAll
    static void start() {
        game = StandInGame.start();
        // Yaw 0 and pitch 30 are the plain view that shakenTicks compares each frame against.
        game.run("look 0 30");
    }

    /**
     * The partial tick is passed into the frame command, so "0" shows the start of the current
     * tick and "1" its end.
     */
    private static double fov(String partialTick) {
        game.run("frame " + partialTick);
        return game.lastFrame().fov();
    }

    /** A frame, then a tick, until a frame shows the plain view (yaw 0, pitch 30, roll 0); returns how many ticks were shaken. */
    private static int shakenTicks() {
        // The cap of 1000 makes a shake that never ends fail the assertion with -1 instead of
        // looping forever.
        for (int ticks = 0; ticks < 1000; ticks++) {
            game.run("frame");
            StandInGame.Frame frame = game.lastFrame();
            // Exact float equality is used, so any shake offset, however small, counts as shaken.
            // A frame checked before the first tick returns 0, which is what a shake that never
            // shows gives.
            if (frame.yaw() == 0.0F && frame.pitch() == 30.0F && frame.roll() == 0.0F) {
                return ticks;
            }
            game.run("tick");
        }
        return -1;
    }

    @Test
    void shakeDecaysUnlessUndampedAndOnlyAStrongerRequestReplacesIt() {
        Vec3 here = Minecraft.getInstance().player.position();
        // 0.97^115 = 0.0301 still shows; 0.97^116 = 0.0292 < 0.03 ends it.
        VIXCameraShake.shake(1000, 1.0F, here, 10.0F);
        assertEquals(116, shakenTicks(), "damped");
        VIXCameraShake.shakeNoDamping(150, 0.5F, here, 10.0F);
        assertEquals(150, shakenTicks(), "undamped lasts its whole duration");

        VIXCameraShake.shakeNoDamping(5, 1.0F, here, 10.0F);
        VIXCameraShake.shake(100, 0.5F, here, 10.0F);
        // The running 1.0 shake keeps its 5 ticks because the 0.5 request is weaker.
        assertEquals(5, shakenTicks(), "a weaker request is ignored");
        VIXCameraShake.shake(1000, 1.0F, here, 10.0F);
        VIXCameraShake.shakeNoDamping(1000, 0.5F, here, 10.0F);
        // The ignored undamped 0.5 request changes nothing, so the 1.0 shake decays out at 116
        // ticks as in the first case.
        assertEquals(116, shakenTicks(), "an ignored undamped request leaves damping on");
        VIXCameraShake.shakeNoDamping(5, 1.0F, here, 10.0F);
        VIXCameraShake.shake(20, 2.0F, here, 10.0F);
        // 2.0 beats the running 1.0, so the new 20-tick shake takes over.
        assertEquals(20, shakenTicks(), "a stronger request replaces it");

        // Beyond the radius nothing shows, but the countdown still runs out, so a weak shake then starts.
        VIXCameraShake.shakeNoDamping(3, 1.0F, here.add(20, 0, 0), 10.0F);
        assertEquals(0, shakenTicks());
        // Without these three ticks the 1.0 shake would still be counting down, and the weaker 0.5
        // request below would be ignored.
        game.run("tick 3");
        VIXCameraShake.shake(2, 0.5F, here, 10.0F);
        assertEquals(2, shakenTicks());
    }

    @Test
    void pulseGoesOutHoldsAndReturnsWithinTheFovBounds() {
        // Factor 2 from 70 peaks at 140; ratio 0.2 of 20 ticks: 4 ticks out, 12 held, 4 back.
        VIXCameraFOV.pulseZoom(2.0F, 20, 0.2F, VIXCameraFOV.Easing.LINEAR, VIXCameraFOV.Easing.LINEAR);
        assertEquals(70.0, fov("0"), 1e-4);
        game.run("tick 2");
        // Two of the 4 outward ticks are halfway from 70 to 140, which gives 105. Ten ticks in
        // lies inside the 12 held ticks, which gives 140. Eighteen ticks in is 2 ticks into the
        // return, which gives 105 again.
        assertEquals(105.0, fov("0"), 1e-4);
        game.run("tick 8");
        assertEquals(140.0, fov("0"), 1e-4);
        game.run("tick 8");
        assertEquals(105.0, fov("0"), 1e-4);
        game.run("tick 2");
        assertEquals(70.0, fov("0"), 1e-4);

        // Ratio 0.8 is clamped to 0.5; the 210 peak is capped at maxFov 150.
        VIXCameraFOV.pulseZoom(3.0F, 4, 0.8F, VIXCameraFOV.Easing.LINEAR, VIXCameraFOV.Easing.LINEAR);
        fov("0");
        game.run("tick");
        // With ratio 0.5 the 4 ticks split into 2 out and 2 back. One tick in is halfway from 70
        // to 210, which gives 140 and stays under the cap. Two ticks in reaches 210, which is cut
        // to 150.
        assertEquals(140.0, fov("0"), 1e-4);
        game.run("tick");
        assertEquals(150.0, fov("0"), 1e-4);
        game.run("tick 2");
        assertEquals(70.0, fov("0"), 1e-4);

        // Never below 5.
        VIXCameraFOV.startAnimation(1.0, 2, VIXCameraFOV.Easing.LINEAR);
        fov("0");
        assertEquals(5.0, fov("2"), 1e-4);
        // These two ticks run the animation to its end so that it does not carry into the later
        // tests.
        game.run("tick 2");
    }

    @Test
    void factorZoomsUseTheConfiguredFovStartFromTheShownOneAndReturnToIt() {
        // The setting is 90; the held item's FOV event carries a fixed 70, which the handler leaves alone.
        Minecraft.getInstance().options.fov().set(90);
        try {
            fov("0");
            VIXCameraFOV.applyHurtPulse(0.5F);
            assertEquals(90.0, fov("0"), 1e-4);
            game.run("tick");
            // 56.25 is three quarters of the way from 90 to 45.
            assertEquals(56.25, fov("0"), 1e-4, "towards 45, half of 90, eased out");
            game.run("tick");
            assertEquals(56.25, fov("0"), 1e-4, "the return starts from the FOV shown");
            game.run("tick 4");
            assertEquals(90.0, fov("1"), 1e-4, "and ends on the configured FOV");
            game.run("tick");

            VIXCameraFOV.applyBreathingCycle(0.2F);
            for (int cycle = 1; cycle <= 2; cycle++) {
                fov("0");
                game.run("tick 19");
                // 108 is 90 times 1.2. Nineteen ticks followed by a frame at partial tick 1 shows
                // the end of the 20th tick, where each inhale and each exhale ends.
                assertEquals(108.0, fov("1"), 1e-4, "inhale " + cycle);
                game.run("tick");
                fov("0");
                game.run("tick 19");
                assertEquals(90.0, fov("1"), 1e-4, "exhale " + cycle);
                game.run("tick");
            }
            fov("0");
            game.run("tick 10");
            // Ten ticks into the 20-tick inhale shows 99, the midpoint of 90 and 108.
            assertEquals(99.0, fov("0"), 1e-4);
            VIXCameraFOV.stopBreathingCycle();
            assertEquals(99.0, fov("0"), 1e-4, "stopping starts from the inhaled FOV");
            game.run("tick 19");
            assertEquals(90.0, fov("1"), 1e-4, "and ends on the configured FOV");
            game.run("tick 21");
            assertEquals(90.0, fov("0"), 1e-4, "the cycle has ended");
        } finally {
            // The FOV is put back to 70 and a frame is drawn with it, so the tests that follow
            // start from the same FOV.
            Minecraft.getInstance().options.fov().set(70);
            fov("0");
        }
    }

    @Test
    void posesInterpolateBetweenTheKeyframesAroundTheTime() {
        CameraAnimationFix.Pose a = new CameraAnimationFix.Pose(new Vec3(0, 0, 0), 0, 0, 0, 70);
        CameraAnimationFix.Pose b = new CameraAnimationFix.Pose(new Vec3(4, 8, -4), 40, 360, -20, 90);
        CameraAnimationFix.Pose c = new CameraAnimationFix.Pose(new Vec3(0, 0, 0), 0, 0, 0, 50);
        // Map.of gives the keyframes in no fixed order, so the assertions also check that the
        // animation orders them by time: a at 0.5, b at 1.5 and c at 2.0. The total time is the
        // last keyframe's time.
        CameraAnimationFix anim = new CameraAnimationFix(Map.of(2.0F, c, 0.5F, a, 1.5F, b));

        assertEquals(2.0F, anim.totalTime);
        assertSame(a, anim.getPose(0.0F), "before the first keyframe");
        assertSame(c, anim.getPose(3.0F), "after the last keyframe");
        assertSame(b, anim.getPose(1.5F), "on a keyframe");
        // Time 0.75 is a quarter of the way from 0.5 to 1.5. Every field therefore moves a quarter
        // of the way from a to b: the position becomes (1, 2, -1) and the FOV goes from 70 to 75.
        CameraAnimationFix.Pose quarter = anim.getPose(0.75F);
        assertEquals(new Vec3(1, 2, -1), quarter.pos);
        assertEquals(10.0F, quarter.rotX, 1e-5F);
        assertEquals(90.0F, quarter.rotY, 1e-5F, "angles are plain numbers: 0 to 360 turns");
        assertEquals(-5.0F, quarter.rotZ, 1e-5F);
        assertEquals(75.0F, quarter.fov, 1e-5F);
        // Time 1.75 is halfway from b's FOV of 90 to c's FOV of 50.
        assertEquals(70.0F, anim.getPose(1.75F).fov, 1e-5F, "between the second and third keyframe");
    }
}
