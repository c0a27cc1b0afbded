/*
 * Registers a client-only command that projects an example surface tear in front of the player.
 * Plain vixtesttear uses the default rendering path, and vixtesttear stable switches on stable
 * emissive rendering. Both run spawnExample, which derives a plane from the player's view, builds
 * a style, and hands a seeded request to TearEffects before sending a chat message.
 */
package com.lanvidex.vix.client.exampletear;

import com.lanvidex.vix.api.tear.TearColor;
import com.lanvidex.vix.api.tear.TearPlane;
import com.lanvidex.vix.api.tear.TearRevealMode;
import com.lanvidex.vix.api.tear.TearStyle;
import com.lanvidex.vix.client.lib.tear.TearEffectRequest;
import com.lanvidex.vix.client.lib.tear.TearEffects;
import com.lanvidex.vix.util.OjangUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

@EventBusSubscriber(modid = "vix", value = Dist.CLIENT)
public final class TearExampleCommands {
    private TearExampleCommands() {}

    @SubscribeEvent
    public static void registerClientCommands(RegisterClientCommandsEvent event) {
        // Both branches call spawnExample and differ only in the flag, so the bare literal and the
        // stable child produce the same tear apart from the rendering mode and the id.
        event.getDispatcher().register(Commands.literal("vixtesttear")
                .executes(context -> spawnExample(context.getSource(), false))
                .then(Commands.literal("stable")
                        .executes(context -> spawnExample(context.getSource(), true))));
    }

    private static int spawnExample(CommandSourceStack source, boolean stableRendering) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or level there is nothing to place the tear against, so this returns 0
        // and sends no chat message.
        if (minecraft.player == null || minecraft.level == null) {
            return 0;
        }

        Vec3 look = minecraft.player.getViewVector(1.0F).normalize();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // The cross product with world up is horizontal and perpendicular to the view. Looking
        // along +Z, (0,0,1)×(0,1,0) gives (-1,0,0), and that vector is what gets passed as the
        // plane's normal.
        Vec3 normal = look.cross(up);
        // Looking straight up or down: fall back to a fixed plane normal
        if (normal.lengthSqr() < 1.0e-6D) {
            normal = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // The default center is four blocks along the view from the eyes. It is replaced below by
        // the exact hit point when the crosshair rests on a block.
        Vec3 center = minecraft.player.getEyePosition().add(look.scale(4.0D));
        if (minecraft.hitResult instanceof BlockHitResult blockHit
                && blockHit.getType() == HitResult.Type.BLOCK) {
            center = blockHit.getLocation();
        }
        TearPlane plane = TearPlane.builder(center, normal, up)
                .length(6.0D)
                .breadth(10.0D)
                .build();
        TearStyle.Builder styleBuilder = TearStyle.builder()
                .textureAtlas(TearStyle.DEFAULT_TEXTURE, 1, 4)
                .coreColor(new TearColor(0.02F, 0.0F, 0.04F, 0.95F))
                .edgeColor(new TearColor(0.65F, 0.18F, 1.0F, 0.72F))
                .coreWidth(0.030D)
                .edgeWidth(0.110D)
                .surfaceOffset(0.008D)
                .jaggedness(0.055D)
                .pointWidthVariation(0.34D)
                .taperStrength(0.90D)
                .scratchWidthVariation(0.28D)
                .scratchOpacityVariation(0.18D)
                .branchChance(0.68D)
                .maxBranches(2)
                .microScratchChance(0.78D)
                .maxMicroScratches(2)
                .lifetimeTicks(100)
                .fadeInTicks(2)
                .fadeOutTicks(25)
                .delayVariationTicks(6)
                .lifetimeVariationTicks(16)
                .fadeOutVariationTicks(7)
                .revealTicks(12)
                .revealMode(TearRevealMode.FROM_CENTER);
        // Only the stable variant turns on stable emissive rendering; every other style value is
        // identical between the two variants.
        if (stableRendering) {
            styleBuilder.stableEmissiveRendering();
        }

        // The id suffix separates the two variants. The seed is the level's game time, so
        // invocations in different ticks get different seeds, while two in the same tick share
        // one.
        TearEffectRequest request = TearEffectRequest.builder(
                        OjangUtils.newRL("vix", stableRendering ? "example_surface_tear_stable" : "example_surface_tear"),
                        plane)
                .style(styleBuilder.build())
                .seed(minecraft.level.getGameTime())
                .build();
        TearEffects.spawn(request);
        source.sendSuccess(() -> Component.literal(
                stableRendering
                        ? "[VIX] Projected a stable emissive voxel surface tear."
                        : "[VIX] Projected a voxel surface tear."), false);
        return 1;
    }
}
