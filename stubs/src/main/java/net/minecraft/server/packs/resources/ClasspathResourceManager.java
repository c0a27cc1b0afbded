/* Stand-in resource manager for the Minecraft host: reads id ns:path from assets/ns/path on the
 * thread's context class loader (or this class's loader when there is none). */
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClasspathResourceManager.class.getClassLoader();
        }
        URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }
}
