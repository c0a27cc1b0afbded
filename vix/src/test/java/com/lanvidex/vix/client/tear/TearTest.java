/*
 * Drives the tear command and the tear API through StandInGame, which is started once for the
 * class and shared by every test. Each test clears the tear effects and puts the player back at
 * the same spot and view, then advances ticks and frames with text commands. drawn() renders one
 * frame and gathers its AFTER_PARTICLES vertices by render type name. face() turns a
 * camera-relative vertex back into a world face, so the tests can check which block faces were
 * torn.
 */
package com.lanvidex.vix.client.tear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvidex.vix.api.tear.TearColor;
import com.lanvidex.vix.api.tear.TearPlane;
import com.lanvidex.vix.api.tear.TearStyle;
import com.lanvidex.vix.api.tear.TearTextureRegion;
import com.lanvidex.vix.client.lib.tear.TearDecal;
import com.lanvidex.vix.client.lib.tear.TearEffectHandle;
import com.lanvidex.vix.client.lib.tear.TearEffectRequest;
import com.lanvidex.vix.client.lib.tear.TearEffects;
import com.lanvidex.vix.client.lib.tear.TearProjectorRegistry;
import com.lanvidex.vix.client.lib.tear.TearScratchAppearance;
import com.lanvidex.vix.client.lib.tear.TearScratchTiming;
import com.lanvidex.vix.client.lib.tear.TearStroke;
import com.lanvidex.vix.client.lib.tear.TearStrokePoint;
import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /vixtesttear and the tear API, driven through the stand-in game. */
class TearTest {
    /**
     * The expected render type names end with this texture text, so it is appended to each
     * expected key.
     */
    private static final String TEXTURE = "(vix:textures/effect/tear/scratch_realistic.png)";
    private static StandInGame game;

    @BeforeAll
    static void startGame() {
        game = StandInGame.start();
    }

    @BeforeEach
    void reset() {
        // Without this, effects from an earlier test would still draw and throw off the counts.
        TearEffects.clear();
        // Eyes at y 65.62 looking 30 degrees down along +Z, at the floor top (y 64) near z 3.3.
        game.run("tp 0.5 64 0.5");
        game.run("look 0 30");
    }

    /** The vertices of each render type drawn at AFTER_PARTICLES by the next frame. */
    private static Map<String, List<Vertex>> drawn() {
        // Each call renders a new frame, so it shows any change made by ticks since the last call.
        // Outputs that share a name are merged into one list, and the names keep the order they
        // were first seen in.
        game.run("frame");
        Map<String, List<Vertex>> drawn = new LinkedHashMap<>();
        for (StandInGame.Output output : game.lastFrame().outputs()) {
            if (output.phase().equals("AFTER_PARTICLES")) {
                drawn.computeIfAbsent(output.name(), name -> new ArrayList<>()).addAll(output.vertices());
            }
        }
        return drawn;
    }

    private static int count() {
        return drawn().values().stream().mapToInt(List::size).sum();
    }

    /** The face a vertex lies on, as its normal and plane ("0,1,0@64"), checking it sits 0.008 (+-0.0042) off that plane. */
    private static String face(Vertex v, Vec3 camera) {
        // Vertices are camera-relative, so adding the camera gives the world point, and its dot
        // product with the normal is its place along that normal. For example, a floor-top vertex
        // at y 64.008 with normal (0,1,0) gives 64.008, which yields plane 64 and the label
        // "0,1,0@64".
        double along = (camera.x + v.x) * v.nx + (camera.y + v.y) * v.ny + (camera.z + v.z) * v.nz;
        long plane = Math.round(along - 0.008);
        assertEquals(plane + 0.008, along, 0.0042, v.toString());
        // A downward or northward normal makes the plane value negative, so its absolute value
        // names the coordinate: "0,-1,0@62" is a face at y 62.
        return Math.round(v.nx) + "," + Math.round(v.ny) + "," + Math.round(v.nz) + "@" + Math.abs(plane);
    }

    @Test
    void vixTestTearIsRevealedFromTheCentreOnCutFacesPerRenderModeAndExpires() {
        // The command seeds its scratches with the game time.
        Minecraft.getInstance().level.setGameTime(1000L);
        assertEquals("[chat] [VIX] Projected a voxel surface tear.\n", game.run("/vixtesttear"));
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The plane is x = 0.5, 6 tall (y 61..67) around the hit point, 10 wide along z (-1.7..8.3),
        // revealed over 12 ticks plus up to 6 random ones: other faces wait at least 2 ticks.
        game.run("tick 2");
        Map<String, List<Vertex>> drawn = drawn();
        assertEquals(Set.of("vix_tear_normal_mapped" + TEXTURE), drawn.keySet());
        Set<String> faces = new HashSet<>();
        for (Vertex v : drawn.values().iterator().next()) {
            faces.add(face(v, camera));
            // Every vertex lies within 0.75 of the plane x = 0.5, so only blocks that the plane
            // passes through are drawn.
            assertTrue(Math.abs(camera.x + v.x - 0.5) < 0.75, v.toString());
        }
        assertEquals(Set.of("0,1,0@64"), faces, "only the floor row through the centre shows first");

        // 2 + 19 = 21 ticks is past the longest reveal of 12 + 6 = 18 ticks, so every cut face now
        // shows.
        game.run("tick 19");
        faces.clear();
        drawn().values().forEach(vertices -> vertices.forEach(v -> faces.add(face(v, camera))));
        // Floor top and bottom, the wall's north face and its top; faces between blocks stay bare.
        assertEquals(Set.of("0,1,0@64", "0,-1,0@62", "0,0,-1@8", "0,1,0@67"), faces);

        assertEquals("[chat] [VIX] Projected a stable emissive voxel surface tear.\n", game.run("/vixtesttear stable"));
        game.run("tick 20");
        // Both tears draw in this frame, one through each render type.
        assertEquals(Set.of("vix_tear_normal_mapped" + TEXTURE, "entity_translucent_emissive" + TEXTURE), drawn().keySet());
        // The last scratch starts by 12 reveal + 6 random ticks and lives at most 100 + 16.
        game.run("tick 115");
        assertEquals(Map.of(), drawn());
    }

    private static TearDecal scratch(BlockPos pos, int lifetimeTicks) {
        TearColor white = new TearColor(1.0F, 1.0F, 1.0F, 1.0F);
        TearScratchAppearance appearance = new TearScratchAppearance(TearTextureRegion.grid(TearStyle.DEFAULT_TEXTURE, 0, 0, 1, 4),
                white, white, 0.03, 0.1, 0.008, 1.0F, false);
        TearStroke stroke = new TearStroke(List.of(new TearStrokePoint(new Vec3(pos.getX() + 0.2, pos.getY() + 1, pos.getZ() + 0.5), 1.0F),
                new TearStrokePoint(new Vec3(pos.getX() + 0.8, pos.getY() + 1, pos.getZ() + 0.5), 1.0F)));
        return new TearDecal(pos, Direction.UP, List.of(stroke), appearance, new TearScratchTiming(0, lifetimeTicks, 0, 0), 1L);
    }

    private static TearEffectRequest request(ResourceLocation id, ResourceLocation projectorId) {
        TearPlane plane = TearPlane.builder(new Vec3(0.5, 64.0, 3.5), new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0)).build();
        // maxDecals 2 caps what the projector's result keeps, and the stable emissive style
        // selects the emissive render type checked below.
        return TearEffectRequest.builder(id, plane).projectorId(projectorId).maxDecals(2)
                .style(TearStyle.builder().stableEmissiveRendering().build()).build();
    }

    @Test
    void tearApiUsesTheRegisteredProjectorAndItsHandlesFollowTheEngine() throws InterruptedException {
        ResourceLocation id = ResourceLocation.parse("vix:test/tear");
        ResourceLocation projectorId = ResourceLocation.parse("vix:test/fixed");
        BlockPos stone = new BlockPos(0, 63, 3);
        List<TearEffectRequest> seen = new ArrayList<>();
        // The projector checks that it gets the client level, records each request and returns
        // three scratches on one stone: one lasting 5 ticks and two lasting 10.
        TearProjectorRegistry.register(projectorId, (level, request) -> {
            assertTrue(level == Minecraft.getInstance().level);
            seen.add(request);
            return List.of(scratch(stone, 5), scratch(stone, 10), scratch(stone, 10));
        });
        TearEffectRequest request = request(id, projectorId);
        TearEffectHandle first = TearEffects.spawn(request);
        // When spawn is called from the test's thread, the request is projected before spawn
        // returns.
        assertEquals(List.of(request), seen);
        // maxDecals 2 keeps the first two scratches, each an edge and a core quad.
        Map<String, List<Vertex>> drawn = drawn();
        assertEquals(Set.of("entity_translucent_emissive" + TEXTURE), drawn.keySet());
        // Two scratches times two quads times 4 vertices gives 16.
        assertEquals(16, drawn.values().iterator().next().size());
        // After 4 ticks both kept scratches still draw. The fifth tick ends the 5-tick scratch,
        // leaving the 10-tick one's 8 vertices.
        game.run("tick 4");
        assertEquals(16, count());
        game.run("tick");
        assertEquals(8, count(), "the 5-tick scratch expired on its own");

        TearEffectHandle second = TearEffects.spawn(request);
        // A second spawn under the same id removes the effect that the first handle refers to.
        assertTrue(first.isRemoved());
        // A spawn queued from another thread and removed before it runs leaves the second alone.
        TearEffectHandle[] queued = new TearEffectHandle[1];
        // Spawned off the test's thread, the request is only queued: seen stays at 2 until a tick
        // runs it, and removing the handle first stops it from ever projecting.
        Thread other = new Thread(() -> queued[0] = TearEffects.spawn(request));
        other.start();
        other.join();
        queued[0].remove();
        assertEquals(2, seen.size());
        game.run("tick");
        assertEquals(2, seen.size(), "the removed spawn never projects");
        assertFalse(second.isRemoved());
        // One tick after the second spawn, both of its scratches, 5 and 10 ticks long, still draw.
        assertEquals(16, count(), "the stale handle left the newer effect");
        TearEffects.remove(id);
        assertTrue(second.isRemoved());
        assertEquals(0, count());

        TearEffectHandle third = TearEffects.spawn(request);
        // The longer of the two kept scratches lasts 10 ticks, so after 10 ticks none is left.
        game.run("tick 10");
        assertTrue(third.isRemoved(), "an effect ends with its last scratch");
    }

    @Test
    void tearEngineRefusesFailedProjectionsAndDropsScratchesOfBrokenBlocks() {
        ResourceLocation id = ResourceLocation.parse("vix:test/failing");
        TearProjectorRegistry.register(ResourceLocation.parse("vix:test/throwing"), (level, request) -> {
            throw new IllegalStateException("projector failure for the test");
        });
        TearProjectorRegistry.register(ResourceLocation.parse("vix:test/null"), (level, request) -> null);
        TearProjectorRegistry.register(ResourceLocation.parse("vix:test/empty"), (level, request) -> List.of());
        // An unknown projector id, a thrown exception, a null result and an empty list each give a
        // handle that is already removed when spawn returns.
        for (String projector : List.of("vix:test/unregistered", "vix:test/throwing", "vix:test/null", "vix:test/empty")) {
            assertTrue(TearEffects.spawn(request(id, ResourceLocation.parse(projector))).isRemoved(), projector);
        }

        // A stone in view that the example tear's plane (x = 0.5) does not cut.
        BlockPos stone = new BlockPos(2, 63, 3);
        ResourceLocation projectorId = ResourceLocation.parse("vix:test/broken");
        // A single 100-tick scratch, which alone draws 8 vertices per frame.
        TearProjectorRegistry.register(projectorId, (level, request) -> List.of(scratch(stone, 100)));
        TearEffectHandle handle = TearEffects.spawn(request(id, projectorId));
        game.run("break 2 63 3");
        // Nine ticks after the break the scratch still draws. On the tenth tick its block is found
        // gone and the scratch is dropped.
        game.run("tick 9");
        assertEquals(8, count(), "blocks are checked on every 10th tick only");
        game.run("tick");
        assertEquals(0, count());
        assertTrue(handle.isRemoved());
    }
}
