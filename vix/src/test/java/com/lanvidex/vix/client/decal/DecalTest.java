/*
 * Exercises decals and mod loading by sending text commands to one shared StandInGame and reading
 * back the vertices its frames emit. The game starts once for the class, and reset restores
 * cleared decals and a fixed player pose before every test, so tests depend on that setup but not
 * on each other. drawn and alpha each run a frame command first, so every check reflects the state
 * left by the commands before it. The API test also calls Decals directly, including from a second
 * thread, to check replacement by id, stale handles, anchor filters and a level switch.
 */
package com.lanvidex.vix.client.decal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvidex.vix.api.decal.DecalColor;
import com.lanvidex.vix.api.decal.DecalQuad;
import com.lanvidex.vix.api.decal.DecalStyle;
import com.lanvidex.vix.api.decal.DecalTextureRegion;
import com.lanvidex.vix.api.decal.DecalTiming;
import com.lanvidex.vix.client.event.ScreenEffectEngine;
import com.lanvidex.vix.client.exampleone.ExampleOneRenderer;
import com.lanvidex.vix.client.lib.decal.DecalBlockFilter;
import com.lanvidex.vix.client.lib.decal.DecalHandle;
import com.lanvidex.vix.client.lib.decal.DecalRequest;
import com.lanvidex.vix.client.lib.decal.Decals;
import com.lanvidex.vix.config.VIXClientConfig;
import com.lanvidex.vix.hitstop.network.ClientboundHitStopPacket;
import com.lanvidex.vix.mixin.accessor.CameraAccessor;
import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Loading, /vixtestdecal and the decal API, driven through the stand-in game. */
class DecalTest {
    /**
     * Started once in BeforeAll and shared by every test, so each test must leave nothing behind
     * that reset cannot clear.
     */
    private static StandInGame game;

    @BeforeAll
    static void startGame() {
        game = StandInGame.start();
    }

    @BeforeEach
    void reset() {
        // Clearing before the teleport means no decal from an earlier test can reach the next
        // frame; the pose that follows puts the crosshair on the stone face the tests rely on.
        Decals.clear();
        // Eyes at y 65.62 looking 30 degrees down along +Z: the top face of stone (0, 63, 3).
        game.run("tp 0.5 64 0.5");
        game.run("look 0 30");
    }

    /** The vertices drawn at AFTER_PARTICLES by the next frame, in one decal batch or none. */
    private static List<Vertex> drawn() {
        // Renders one frame and keeps only AFTER_PARTICLES outputs; more than one would mean
        // decals were split over several batches, which the assertion rejects, and none gives an
        // empty list for a transparent or removed decal.
        game.run("frame");
        List<StandInGame.Output> outputs = game.lastFrame().outputs().stream()
                .filter(output -> output.phase().equals("AFTER_PARTICLES")).toList();
        assertTrue(outputs.size() <= 1, outputs.toString());
        return outputs.isEmpty() ? List.of() : outputs.get(0).vertices();
    }

    /**
     * Runs the given frame command, for example "frame 0.5" for a half-tick partial, and returns
     * the first vertex's alpha; unlike drawn, it fails through orElseThrow when nothing is drawn
     * at AFTER_PARTICLES and requires exactly one quad.
     */
    private static float alpha(String frameLine) {
        game.run(frameLine);
        List<Vertex> vertices = game.lastFrame().outputs().stream()
                .filter(output -> output.phase().equals("AFTER_PARTICLES")).findFirst().orElseThrow().vertices();
        assertEquals(4, vertices.size());
        return vertices.get(0).a;
    }

    @Test
    void loadingRegistersPayloadConfigClientAndMixins() {
        // orElseThrow fails the test if no mod with id "vix" was loaded.
        ModContainer vix = StandInLoader.mods().stream().filter(mod -> mod.getModId().equals("vix")).findFirst().orElseThrow();
        assertSame(VIXClientConfig.SPEC, vix.getConfigs().get(ModConfig.Type.CLIENT));
        assertEquals("2", PayloadRegistrar.toClient(ClientboundHitStopPacket.TYPE).version());
        assertTrue(ScreenEffectEngine.getPostChainEffects().contains(ExampleOneRenderer.getInstance()));
        // The main camera being a CameraAccessor shows the accessor mixin was applied to Camera.
        assertTrue(CameraAccessor.class.isInstance(Minecraft.getInstance().gameRenderer.getMainCamera()));
    }

    @Test
    void vixTestDecalLiesOnTheLookedAtFaceAndFadesOverItsLifetime() {
        // Read before the command so the decal's placement can be compared with the exact
        // looked-at point.
        Vec3 hit = Minecraft.getInstance().hitResult.getLocation();
        // A regex is used because the decal number in the reply varies.
        assertTrue(game.run("/vixtestdecal").matches("\\[chat] \\[VIX] Spawned independent decal #\\d+\\.\\n"));
        assertEquals(List.of(), drawn(), "age 0 of a 3-tick fade-in is transparent");
        game.run("tick");
        List<Vertex> vertices = drawn();
        assertEquals(4, vertices.size());
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 centre = Vec3.ZERO;
        for (Vertex v : vertices) {
            // At age 1 of the 3-tick fade-in the alpha is 0.92 × 1/3 ≈ 0.3067, and ny = 1 shows
            // the quad faces up off the top face.
            assertEquals(0.92F / 3.0F, v.a, 1.0E-6F);
            assertEquals(1.0F, v.ny, 1.0E-6F);
            // Lifted 0.008 off the face plus at most 0.004 toward the camera.
            assertEquals(hit.y + 0.008, camera.y + v.y, 0.0041);
            // Vertices are camera-relative, so adding the camera position gives world coordinates,
            // and summing each with weight 0.25 gives the centre of the four corners.
            centre = centre.add(camera.add(v.x, v.y, v.z).scale(0.25));
        }
        // The centre must sit on the hit point in x and z, within the same 0.0041 allowed for the
        // lift.
        assertEquals(hit.x, centre.x, 0.0041);
        assertEquals(hit.z, centre.z, 0.0041);
        // "frame 0.5" interpolates to age 1.5, so alpha is 0.92 × 1.5/3 = 0.46.
        assertEquals(0.92F * 1.5F / 3.0F, alpha("frame 0.5"), 1.0E-6F);
        game.run("tick 2");
        // Two more ticks bring age to 3, the end of the fade-in, so alpha is the full 0.92.
        assertEquals(0.92F, alpha("frame"), 1.0E-6F);
        game.run("tick 167");
        // Age 170 leaves 30 of the last 40 ticks before 200, so alpha is 0.92 × 30/40 = 0.69.
        assertEquals(0.92F * 30.0F / 40.0F, alpha("frame"), 1.0E-6F);
        game.run("tick 29");
        // Age 199 leaves 1 tick, so alpha is 0.92 × 1/40.
        assertEquals(0.92F / 40.0F, alpha("frame"), 1.0E-6F);
        game.run("tick");
        assertEquals(List.of(), drawn(), "dropped at age 200");
    }

    @Test
    void vixTestDecalFailsOnTheSkyAndIsDroppedWithItsBrokenBlock() {
        // A negative pitch looks up into the sky, so there is no block face, the command replies
        // with an error, and five ticks later nothing is drawn.
        game.run("look 0 -60");
        assertEquals("[chat:error] [VIX] Look at a block face before using /vixtestdecal.\n", game.run("/vixtestdecal"));
        game.run("tick 5");
        assertEquals(List.of(), drawn());

        // The same pose shifted 10 blocks on x aims at stone (10, 63, 3), the block broken next.
        game.run("tp 10.5 64 0.5");
        game.run("look 0 30");
        game.run("/vixtestdecal");
        game.run("break 10 63 3");
        // The anchor block is gone from the break onward, yet the decal survives nine ticks and
        // goes only on the tenth.
        game.run("tick 9");
        assertEquals(4, drawn().size(), "the anchor is checked on every 10th tick only");
        game.run("tick");
        assertEquals(List.of(), drawn());
    }

    /**
     * Every request uses the given id, colour, anchor and filter around the same quad, centred at
     * (0.5, 64, 3.5) on top of stone (0, 63, 3), with a one-cell texture region and fadeOutTicks
     * set to 0, so only those four inputs differ between spawns.
     */
    private static DecalRequest request(ResourceLocation id, DecalColor color, BlockPos anchor, DecalBlockFilter filter) {
        DecalQuad quad = DecalQuad.builder(new Vec3(0.5, 64.0, 3.5), new Vec3(0.0, 1.0, 0.0), new Vec3(0.0, 0.0, 1.0)).build();
        DecalStyle style = DecalStyle.builder(DecalTextureRegion.grid(ResourceLocation.parse("vix:textures/test.png"), 0, 0, 1, 1))
                .color(color).build();
        return DecalRequest.builder(id, quad, style).timing(DecalTiming.builder().fadeOutTicks(0).build())
                .anchor(anchor, filter).build();
    }

    @Test
    void decalApiReplacesByIdAndKeepsStaleHandlesAwayFromNewerDecals() throws InterruptedException {
        ResourceLocation id = ResourceLocation.parse("vix:test/api");
        BlockPos stone = new BlockPos(0, 63, 3);
        DecalColor red = new DecalColor(1.0F, 0.0F, 0.0F, 1.0F);
        DecalColor blue = new DecalColor(0.0F, 0.0F, 1.0F, 1.0F);
        DecalHandle first = Decals.spawn(request(id, red, stone, DecalBlockFilter.nonAir()));
        assertFalse(first.isRemoved());
        // Red has r = 1, so the first frame shows the first decal.
        assertEquals(1.0F, drawn().get(0).r);

        // Spawning under an id already in use replaces the old decal, which is why the first
        // handle now reports removed.
        DecalHandle second = Decals.spawn(request(id, blue, stone, DecalBlockFilter.nonAir()));
        assertTrue(first.isRemoved());
        assertFalse(second.isRemoved());
        // Spawned off the client thread, a third is queued; removing its handle first leaves the
        // second decal in place, and the queued spawn then does nothing.
        DecalHandle[] queued = new DecalHandle[1];
        // The one-element array carries the handle out of the lambda, and join makes sure it is
        // assigned before remove is called on it.
        Thread other = new Thread(() -> queued[0] = Decals.spawn(request(id, red, stone, DecalBlockFilter.nonAir())));
        other.start();
        other.join();
        queued[0].remove();
        // The tick runs the queued spawn, which finds its handle already removed.
        game.run("tick");
        assertFalse(second.isRemoved());
        List<Vertex> vertices = drawn();
        assertEquals(4, vertices.size(), "one decal per id");
        // Blue has b = 1, so the drawn quad is still the second decal, not the queued red one.
        assertEquals(1.0F, vertices.get(0).b, "the stale handle left the newer decal");
        second.remove();
        assertTrue(second.isRemoved());
        assertEquals(List.of(), drawn());

        DecalHandle third = Decals.spawn(request(id, red, stone, DecalBlockFilter.nonAir()));
        // Removal by id also marks the handle removed.
        Decals.remove(id);
        assertTrue(third.isRemoved());
        assertEquals(List.of(), drawn());

        // Anchors failing their filter are refused at spawn.
        BlockPos air = new BlockPos(0, 64, 3);
        assertTrue(Decals.spawn(request(id, red, air, DecalBlockFilter.nonAir())).isRemoved());
        assertTrue(Decals.spawn(request(id, red, stone, DecalBlockFilter.nonAir().negate())).isRemoved());
        // A filter and-ed with its own negation never passes, so the spawn is refused even on
        // stone.
        assertTrue(Decals.spawn(request(id, red, stone, DecalBlockFilter.nonAir().and(DecalBlockFilter.nonAir().negate()))).isRemoved());
        // A filter or-ed with its negation always passes, so even an air anchor is accepted.
        DecalHandle onAir = Decals.spawn(request(id, red, air, DecalBlockFilter.nonAir().or(DecalBlockFilter.nonAir().negate())));
        assertFalse(onAir.isRemoved());

        // Switching the level drops every decal on the next tick.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // finally puts the real level back even if the tick throws, so the check below and later
        // tests see the original world.
        try {
            minecraft.level = new ClientLevel();
            game.run("tick");
        } finally {
            minecraft.level = level;
        }
        assertTrue(onAir.isRemoved());
    }
}
