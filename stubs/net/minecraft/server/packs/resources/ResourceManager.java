// Stand-in for net.minecraft.server.packs.resources.ResourceManager (finds pack files by id): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Files on the class path under {@code root}/namespace/path, e.g. root "assets" or "data". */
    static ResourceManager classpath(String root) {
        ClassLoader loader = ResourceManager.class.getClassLoader();
        return id -> {
            String name = root + "/" + id.getNamespace() + "/" + id.getPath();
            URL url = loader.getResource(name);
            return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
        };
    }
}
