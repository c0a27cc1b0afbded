/* Stand-in for FML's ModList (host not available here): the ids of the loaded mods. */
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = ConcurrentHashMap.newKeySet();

    private ModList() {
        ids.add("minecraft");
        ids.add("neoforge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }

    /** Called by the loader for each mod it finds. */
    public void add(String modId) {
        ids.add(modId);
    }
}
