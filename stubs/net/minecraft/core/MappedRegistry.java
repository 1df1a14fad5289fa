// Stand-in for net.minecraft.core.MappedRegistry (the one Registry implementation here; tags read lazily from data/*/tags JSON on the class path): only what the mod and the host stand-ins call.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Runnable bootstrap;
    private boolean bootstrapped;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byIndex = new ArrayList<>();
    private final Map<T, Integer> indexOf = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();
    private Map<Identifier, List<JsonElement>> tagFiles;
    private final Map<Identifier, List<Holder<T>>> resolved = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null, null);
    }

    /** defaultId: what getValue answers for an unknown id (items: air); bootstrap: run once before the first read (loads the vanilla constants). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    private void ready() {
        if (!bootstrapped) {
            bootstrapped = true;
            if (bootstrap != null) bootstrap.run();
        }
    }

    /** A holder made when the object is constructed (Block, Item, Fluid, EntityType); bound to its key on registration. */
    public Holder.Reference<T> createIntrusiveHolder(T value) {
        // Any registry hands out intrusive holders here; the game throws IllegalStateException for
        // registries not made to hold them.
        return intrusive.computeIfAbsent(value, v -> new Holder.Reference<>(this, null, v));
    }

    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Identifier id = k.identifier();
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + k + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = intrusive.remove(value);
        // A value with no intrusive holder gets a fresh reference; the game throws for a missing
        // intrusive holder in registries that use them, and also refuses any registration once the
        // registry is frozen, which never happens here.
        if (ref == null) ref = new Holder.Reference<>(this, k, value);
        else ref.bind(k, value);
        byId.put(id, ref);
        byValue.put(value, ref);
        indexOf.put(value, byIndex.size());
        byIndex.add(ref);
        resolved.clear();
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Identifier getKey(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? defaultId : ref.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ready();
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        ready();
        // An unknown value gives -1 even when a default id is set; the game's defaulted registry
        // returns the default entry's index instead.
        return indexOf.getOrDefault(value, -1);
    }

    @Override
    public T getValue(Identifier id) {
        ready();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        ready();
        return Optional.ofNullable(id == null ? null : byId.get(id)).map(Holder.Reference::value);
    }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) { ready(); return Optional.ofNullable(byId.get(id)); }

    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return get(k.identifier()); }

    @Override public boolean containsKey(Identifier id) { ready(); return byId.containsKey(id); }

    @Override public Set<Identifier> keySet() { ready(); return Collections.unmodifiableSet(byId.keySet()); }

    @Override public Stream<T> stream() { ready(); return List.copyOf(byIndex).stream().map(Holder.Reference::value); }

    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override
    public Codec<T> byNameCodec() {
        // Unknown ids and values throw IllegalArgumentException while decoding or encoding, where
        // the game's codec reports them as DataResult errors.
        return Identifier.CODEC.xmap(id -> {
            T v = getOptional(id).orElse(null);
            if (v == null) throw new IllegalArgumentException("Unknown registry key in " + key.identifier() + ": " + id);
            return v;
        }, v -> {
            Identifier id = getResourceKey(v).map(ResourceKey::identifier).orElse(null);
            if (id == null) throw new IllegalArgumentException("Unknown registry element in " + key.identifier() + ": " + v);
            return id;
        });
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    // ---- tags: data/<ns>/tags/<registry path>/<name>.json, read on first use

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return tagFiles().containsKey(tag.location()) ? Optional.of(named(tag)) : Optional.empty();
    }

    /** Lenient: an unknown tag is an empty set, as the game treats a tag with no file. */
    @Override
    public HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        // The game's getOrThrow throws IllegalStateException for a tag key the registry does not
        // hold.
        return named(tag);
    }

    private HolderSet.Named<T> named(TagKey<T> tag) {
        return new HolderSet.Named<>(tag, () -> contents(tag.location()));
    }

    boolean tagContains(TagKey<T> tag, Holder<T> holder) {
        for (Holder<T> h : contents(tag.location())) if (h == holder || h.value() == holder.value()) return true;
        return false;
    }

    Stream<TagKey<T>> tagsOf(Holder<T> holder) {
        List<TagKey<T>> out = new ArrayList<>();
        for (Identifier id : List.copyOf(tagFiles().keySet())) {
            TagKey<T> t = TagKey.create(key, id);
            if (tagContains(t, holder)) out.add(t);
        }
        return out.stream();
    }

    private synchronized List<Holder<T>> contents(Identifier tagId) {
        ready();
        List<Holder<T>> got = resolved.get(tagId);
        if (got == null) {
            Set<Holder<T>> out = new LinkedHashSet<>();
            resolve(tagId, out, new HashSet<>());
            got = List.copyOf(out);
            resolved.put(tagId, got);
        }
        return got;
    }

    private void resolve(Identifier tagId, Set<Holder<T>> out, Set<Identifier> seen) {
        if (!seen.add(tagId)) return;
        for (JsonElement file : tagFiles().getOrDefault(tagId, List.of())) {
            if (!file.isJsonObject() || !file.getAsJsonObject().has("values")) continue;
            for (JsonElement e : file.getAsJsonObject().getAsJsonArray("values")) {
                String s = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                if (s.startsWith("#")) {
                    resolve(Identifier.parse(s.substring(1)), out, seen);
                } else {
                    // Missing element ids and tag references are skipped silently and the
                    // "required" field is ignored; the game fails the whole tag on a missing
                    // required entry and skips only those marked "required": false.
                    Holder.Reference<T> ref = byId.get(Identifier.parse(s));
                    if (ref != null) out.add(ref);
                }
            }
        }
    }

    private synchronized Map<Identifier, List<JsonElement>> tagFiles() {
        if (tagFiles == null) tagFiles = loadTagFiles(tagDirectory());
        return tagFiles;
    }

    private String tagDirectory() {
        Identifier r = key.identifier();
        return "tags/" + (r.getNamespace().equals(Identifier.DEFAULT_NAMESPACE) ? r.getPath() : r.getNamespace() + "/" + r.getPath());
    }

    /** Every data/<ns>/<dir>/**.json on the class path, grouped by tag id; a "replace": true file drops the earlier ones. */
    private static Map<Identifier, List<JsonElement>> loadTagFiles(String dir) {
        Map<Identifier, List<JsonElement>> out = new LinkedHashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = MappedRegistry.class.getClassLoader();
        try {
            Set<String> seenRoots = new HashSet<>();
            Enumeration<URL> roots = cl.getResources("data");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (!seenRoots.add(url.toString())) continue;
                if (url.getProtocol().equals("file")) {
                    Path data = Paths.get(url.toURI());
                    try (Stream<Path> nss = Files.list(data)) {
                        for (Path ns : nss.toList()) {
                            Path base = ns.resolve(dir);
                            if (!Files.isDirectory(base)) continue;
                            try (Stream<Path> files = Files.walk(base)) {
                                for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                                    String rel = base.relativize(f).toString().replace('\\', '/');
                                    try (InputStream in = Files.newInputStream(f)) {
                                        add(out, Identifier.fromNamespaceAndPath(ns.getFileName().toString(), rel.substring(0, rel.length() - 5)), in);
                                    }
                                }
                            }
                        }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarURLConnection c = (JarURLConnection) url.openConnection();
                    c.setUseCaches(false);
                    try (JarFile jar = c.getJarFile()) {
                        List<JarEntry> entries = Collections.list(jar.entries());
                        for (JarEntry e : entries) {
                            String n = e.getName();
                            if (!n.startsWith("data/") || !n.endsWith(".json")) continue;
                            int slash = n.indexOf('/', 5);
                            if (slash < 0 || !n.startsWith(dir + "/", slash + 1)) continue;
                            String ns = n.substring(5, slash);
                            String path = n.substring(slash + 1 + dir.length() + 1, n.length() - 5);
                            try (InputStream in = jar.getInputStream(e)) {
                                add(out, Identifier.fromNamespaceAndPath(ns, path), in);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static void add(Map<Identifier, List<JsonElement>> out, Identifier id, InputStream in) {
        JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<JsonElement> files = out.computeIfAbsent(id, k -> new ArrayList<>());
        if (json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            if (o.has("replace") && o.get("replace").getAsBoolean()) files.clear();
        }
        files.add(json);
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
