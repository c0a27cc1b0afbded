/* Stand-in for FML's ModLoadingContext (host not available here): the container of the mod being constructed. */
package net.neoforged.fml;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        if (active == null) {
            throw new IllegalStateException("No mod container is active outside mod construction");
        }
        return active;
    }

    /** Set by the loader around each mod's construction; null afterwards. */
    public void setActiveContainer(ModContainer container) {
        active = container;
    }
}
