/* Stand-in for FML's ModConfig (host not available here): only the config types are used. */
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        /** The file the loader reads: config/<modid>-<type>.toml. */
        public String fileName(String modId) {
            return modId + "-" + name().toLowerCase(java.util.Locale.ROOT) + ".toml";
        }
    }
}
