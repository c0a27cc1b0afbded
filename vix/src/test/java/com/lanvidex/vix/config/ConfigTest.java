/*
 * The client config: config/vix-client.toml, written before the game starts, is read by the loader: an in-range
 * camera.maxFov caps the FOV animation, and aaaparticles.enabled = false turns every AAA option off
 * even where the option itself is on.
 */
package com.lanvidex.vix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanvidex.vix.camera.VIXCameraFOV;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.StandInGame;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigTest {
    private static final Path FILE = Path.of("config", "vix-client.toml");
    private static boolean createdDirectory;
    private static StandInGame game;

    /** Writes the file in the working directory (vix/) and starts the game, which reads it. */
    static StandInGame start(String toml) throws IOException {
        createdDirectory = Files.notExists(FILE.getParent());
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, toml);
        return StandInGame.start();
    }

    @AfterAll
    static void deleteFile() throws IOException {
        Files.deleteIfExists(FILE);
        if (createdDirectory) {
            Files.deleteIfExists(FILE.getParent());
        }
    }

    @BeforeAll
    static void start() throws IOException {
        game = start("[camera]\nmaxFov = 100.0\n[aaaparticles]\nenabled = false\n"
                + "skipEmptyRenderPasses = true\noptimizeSamplerState = true\n");
    }

    @Test
    void maxFovCapsTheFovAnimation() {
        VIXCameraFOV.startAnimation(140.0, 2, VIXCameraFOV.Easing.LINEAR);
        game.run("frame");
        game.run("frame 2");
        assertEquals(100.0, game.lastFrame().fov(), 1e-4);
        game.run("tick 2");
    }

    @Test
    void masterSwitchOffTurnsEveryAaaOptionOff() {
        for (ModConfigSpec.BooleanValue option : List.of(VIXClientConfig.AAA_SKIP_EMPTY_RENDER_PASSES,
                VIXClientConfig.AAA_SKIP_UNUSED_DEPTH_COPIES, VIXClientConfig.AAA_SKIP_UNUSED_BACKGROUND_COPIES,
                VIXClientConfig.AAA_OPTIMIZE_SAMPLER_STATE, VIXClientConfig.AAA_CACHE_EMITTER_EXISTS,
                VIXClientConfig.AAA_DEDUPLICATE_EMITTER_TRANSFORMS, VIXClientConfig.AAA_CLEANUP_DETACHED_HAND_EMITTERS)) {
            assertFalse(VIXClientConfig.isAAAPOptimizationEnabled(option));
        }
    }
}
