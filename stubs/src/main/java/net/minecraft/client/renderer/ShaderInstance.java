/* Stand-in for Minecraft's ShaderInstance (host not available here): a core shader read from assets/<ns>/shaders/core/<name>.json, recorded like an EffectInstance. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance extends EffectInstance {
    private final VertexFormat vertexFormat;

    public ShaderInstance(ResourceProvider resources, ResourceLocation id, VertexFormat vertexFormat) throws IOException {
        super(resources, id, "core");
        this.vertexFormat = vertexFormat;
    }

    public ShaderInstance(ResourceProvider resources, String name, VertexFormat vertexFormat) throws IOException {
        this(resources, ResourceLocation.parse(name), vertexFormat);
    }

}
