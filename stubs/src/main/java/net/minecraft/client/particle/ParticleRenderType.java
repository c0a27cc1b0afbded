/* Stand-in for Minecraft's ParticleRenderType (host not available here): the particle sheets the mod names. */
package net.minecraft.client.particle;

public final class ParticleRenderType {
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");
    /** Particles that draw by their own means (AAA emitters); they still get render calls. */
    public static final ParticleRenderType CUSTOM = new ParticleRenderType("CUSTOM");

    private final String name;

    private ParticleRenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
