// Stand-in for net.minecraft.server.packs.resources.ResourceManager (finds pack files by id): only what the mod and the launcher call.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every file under namespace/{@code path}/ (any depth) whose id passes the filter; ids keep the path, e.g. golem_logix:recipe/x.json. */
    Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter);

    /** Files on the class path under {@code root}/namespace/path, e.g. root "assets" or "data". */
    static ResourceManager classpath(String root) {
        // The game's ResourceManager has no such factory; here files come straight from the class
        // path, with no packs or pack order.
        ClassLoader loader = ResourceManager.class.getClassLoader();
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(Identifier id) {
                URL url = loader.getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
                return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
            }

            @Override
            public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
                Map<Identifier, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
                try {
                    Set<String> seen = new HashSet<>();
                    Enumeration<URL> roots = loader.getResources(root);
                    while (roots.hasMoreElements()) {
                        URL url = roots.nextElement();
                        if (!seen.add(url.toString())) continue;
                        // Only directory and jar roots are read; a root of any other protocol is
                        // passed over without error.
                        if (url.getProtocol().equals("file")) {
                            try (Stream<Path> namespaces = Files.list(Paths.get(url.toURI()))) {
                                for (Path ns : namespaces.toList()) {
                                    Path base = ns.resolve(path);
                                    if (!Files.isDirectory(base)) continue;
                                    try (Stream<Path> files = Files.walk(base)) {
                                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                                            String rel = ns.relativize(f).toString().replace('\\', '/');
                                            Identifier id = Identifier.fromNamespaceAndPath(ns.getFileName().toString(), rel);
                                            if (filter.test(id)) out.put(id, new Resource(() -> Files.newInputStream(f)));
                                        }
                                    }
                                }
                            }
                        } else if (url.getProtocol().equals("jar")) {
                            JarURLConnection c = (JarURLConnection) url.openConnection();
                            c.setUseCaches(false);
                            try (JarFile jar = c.getJarFile()) {
                                for (JarEntry e : java.util.Collections.list(jar.entries())) {
                                    String n = e.getName();
                                    int slash = n.indexOf('/', root.length() + 1);
                                    // An entry counts only under root/namespace/path/, with the
                                    // namespace taken between the first two slashes, so
                                    // data/golem_logix/recipe/x.json gives
                                    // golem_logix:recipe/x.json.
                                    if (e.isDirectory() || !n.startsWith(root + "/") || slash < 0 || !n.startsWith(path + "/", slash + 1)) continue;
                                    Identifier id = Identifier.fromNamespaceAndPath(n.substring(root.length() + 1, slash), n.substring(slash + 1));
                                    URL entryUrl = java.net.URI.create("jar:" + c.getJarFileURL() + "!/" + n).toURL();
                                    if (filter.test(id)) out.put(id, new Resource(entryUrl::openStream));
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                } catch (URISyntaxException e) {
                    throw new IllegalStateException(e);
                }
                return out;
            }
        };
    }
}
