/*
 * Registers the client-side /vixtestdecal command, which sticks a scratch decal on the block face
 * the player is looking at. Each run checks that a player, a level and a block hit exist. It then
 * builds the decal's quad, style and timing, wraps them in a request anchored to the hit block,
 * and hands that to Decals.spawn. A shared serial counter gives every decal its own id, rotation
 * and texture cell.
 */
package com.lanvidex.vix.client.exampledecal;

import com.lanvidex.vix.api.decal.DecalColor;
import com.lanvidex.vix.api.decal.DecalQuad;
import com.lanvidex.vix.api.decal.DecalStyle;
import com.lanvidex.vix.api.decal.DecalTextureRegion;
import com.lanvidex.vix.api.decal.DecalTiming;
import com.lanvidex.vix.client.lib.decal.DecalRequest;
import com.lanvidex.vix.client.lib.decal.Decals;
import com.lanvidex.vix.util.OjangUtils;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@EventBusSubscriber(modid = "vix", value = Dist.CLIENT)
public final class DecalExampleCommands {
    private static final ResourceLocation SCRATCH_TEXTURE = OjangUtils.newRL("vix", "textures/effect/tear/scratch_realistic.png");
    /**
     * Starts at zero and is only ever increased with incrementAndGet, so the first decal gets
     * serial 1 and later ones never repeat within a run.
     */
    private static final AtomicLong NEXT_DECAL_ID = new AtomicLong();

    private DecalExampleCommands() {}

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("vixtestdecal")
                .executes(context -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    // Returning 0 reports the command as failed without a message, since there is
                    // nothing to place a decal in.
                    if (minecraft.player == null || minecraft.level == null) {
                        return 0;
                    }
                    // A null hitResult fails the instanceof test, and the type check rejects block
                    // results of type MISS, so both cases get the failure message.
                    if (!(minecraft.hitResult instanceof BlockHitResult blockHitResult)
                            || blockHitResult.getType() != HitResult.Type.BLOCK) {
                        context.getSource().sendFailure(Component.literal("[VIX] Look at a block face before using /vixtestdecal."));
                        return 0;
                    }

                    long serial = NEXT_DECAL_ID.incrementAndGet();
                    // The face direction's integer normal becomes a unit Vec3, e.g. the top face
                    // gives (0, 1, 0).
                    Vec3 surfaceNormal = Vec3.atLowerCornerOf(blockHitResult.getDirection().getNormal());
                    DecalQuad quad = DecalQuad.builder(
                                    blockHitResult.getLocation(),
                                    surfaceNormal,
                                    chooseUpAxis(minecraft, surfaceNormal))
                            .size(0.9, 0.28)
                            .rotationDegrees((serial * 47L) % 360L)
                            .build();
                    // (serial - 1) % 4 cycles through 0, 1, 2, 3, so four decals in a row each use
                    // a different cell of the 1-by-4 grid.
                    DecalStyle style = DecalStyle.builder(DecalTextureRegion.grid(SCRATCH_TEXTURE, 0, (int) ((serial - 1L) % 4L), 1, 4))
                            .color(new DecalColor(0.95F, 0.95F, 0.95F, 0.92F))
                            .surfaceOffset(0.008D)
                            .maxRenderDistance(64.0D)
                            .build();
                    // At 20 ticks per second the decal lasts 10 seconds, fading in over 3 ticks
                    // and out over the last 40.
                    DecalTiming timing = DecalTiming.builder()
                            .lifetimeTicks(200)
                            .fadeInTicks(3)
                            .fadeOutTicks(40)
                            .build();
                    DecalRequest request = DecalRequest.builder(
                                    OjangUtils.newRL("vix", "example/decal_" + serial),
                                    quad,
                                    style)
                            .timing(timing)
                            .anchor(blockHitResult.getBlockPos())
                            .build();

                    Decals.spawn(request);
                    context.getSource().sendSuccess(() -> Component.literal("[VIX] Spawned independent decal #" + serial + "."), false);
                    return 1;
                }));
    }

    /**
     * Walls have a mostly horizontal normal, so world up works as the decal's up axis. On floors
     * and ceilings the normal is parallel to world up and cannot serve, so the player's horizontal
     * look direction is used instead. When looking straight down, that direction is almost zero,
     * so +Z is the fallback. The result is not normalized.
     */
    private static Vec3 chooseUpAxis(Minecraft minecraft, Vec3 surfaceNormal) {
        if (Math.abs(surfaceNormal.y) < 0.9D) {
            return new Vec3(0.0D, 1.0D, 0.0D);
        }
        Vec3 viewDirection = minecraft.player.getViewVector(1.0F);
        Vec3 horizontalView = new Vec3(viewDirection.x, 0.0D, viewDirection.z);
        return horizontalView.lengthSqr() > 1.0E-8D ? horizontalView : new Vec3(0.0D, 0.0D, 1.0D);
    }
}
