/* Stand-in for Epic Fight's EpicFightRenderTypes (Epic Fight not available here): the type meshes are drawn into. */
package yesman.epicfight.client.renderer;

import net.minecraft.client.renderer.RenderType;

public final class EpicFightRenderTypes {
    private EpicFightRenderTypes() {
    }

    /** Mesh vertices are recorded as written, so a type's triangulated form is the type itself. */
    public static RenderType getTriangulated(RenderType renderType) {
        return renderType;
    }
}
