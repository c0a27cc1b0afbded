/*
 * When shaders are registered on the client-side mod bus, builds the normal-mapped tear shader
 * from the event's resource provider with the NEW_ENTITY vertex layout. It then hands the loaded
 * instance to TearRenderTypes through a setter callback.
 */
package com.lanvidex.vix.client.tear;

import com.lanvidex.vix.util.OjangUtils;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "vix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class TearShaders {
    private static final ResourceLocation NORMAL_MAPPED =
            OjangUtils.newRL("vix", "tear_normal_mapped");

    private TearShaders() {
    }

    @SubscribeEvent
    static void register(RegisterShadersEvent event) throws IOException {
        // The setter gets the loaded instance so the tear render types can draw with it; a failure
        // reading the shader resources propagates as IOException out of register.
        event.registerShader(
                new ShaderInstance(event.getResourceProvider(), NORMAL_MAPPED, DefaultVertexFormat.NEW_ENTITY),
                TearRenderTypes::setNormalMappedShader
        );
    }
}
