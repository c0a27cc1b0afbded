/*
 * The client config's rejecting branch: an out-of-range camera.maxFov (10) falls back to 150 rather than
 * capping every FOV at 10, while the in-range AAA values of the same file are used.
 */
package com.lanvidex.vix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvidex.vix.camera.VIXCameraFOV;

import java.io.IOException;

import net.minecraft.client.main.StandInGame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigFallbackTest {
    private static StandInGame game;

    @BeforeAll
    static void start() throws IOException {
        game = ConfigTest.start("[camera]\nmaxFov = 10.0\n[aaaparticles]\noptimizeSamplerState = true\n");
    }

    @AfterAll
    static void deleteFile() throws IOException {
        ConfigTest.deleteFile();
    }

    @Test
    void outOfRangeMaxFovFallsBackTo150() {
        VIXCameraFOV.startAnimation(100.0, 2, VIXCameraFOV.Easing.LINEAR);
        game.run("frame");
        game.run("frame 2");
        assertEquals(100.0, game.lastFrame().fov(), 1e-4, "not capped at 10");
        VIXCameraFOV.startAnimation(200.0, 2, VIXCameraFOV.Easing.LINEAR);
        game.run("frame 2");
        assertEquals(150.0, game.lastFrame().fov(), 1e-4);
        // Default off, turned on by the file, with the master switch at its default (on).
        assertTrue(VIXClientConfig.isAAAPOptimizationEnabled(VIXClientConfig.AAA_OPTIMIZE_SAMPLER_STATE));
    }
}
