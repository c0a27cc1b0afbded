package com.lanvidex.vix.client.tear;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the mod event bus for the client side only, since shader registration is a mod-bus
 * client event.
 */
@Mod.EventBusSubscriber(modid = "vix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class TearShaders {
    private static final ResourceLocation NORMAL_MAPPED =
            new ResourceLocation("vix", "tear_normal_mapped");

    private TearShaders() {
    }

    @SubscribeEvent
    static void register(RegisterShadersEvent event) throws IOException {
        // The callback hands the loaded shader to TearRenderTypes; it is invoked again whenever
        // shaders reload, so the stored instance may be replaced.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), NORMAL_MAPPED, DefaultVertexFormat.f_85812_),
                TearRenderTypes::setNormalMappedShader
        );
    }
}
