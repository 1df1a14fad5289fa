// Stand-in for net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener (reads a data folder of JSON files): only what the launcher calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.resources.Identifier;

/**
 * A file that fails to read throws here; the game logs and skips it.
 */
public final class SimpleJsonResourceReloadListener {
    private SimpleJsonResourceReloadListener() {}

    /**
     * Puts every namespace/{@code directory}/**.json into {@code output}, keyed by the id without
     * the folder and ".json" (golem_logix:recipe/a/b.json becomes golem_logix:a/b).
     */
    public static void scanDirectory(ResourceManager manager, String directory, Map<Identifier, JsonElement> output) {
        for (Map.Entry<Identifier, Resource> e : manager.listResources(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = e.getValue().openAsReader()) {
                output.put(id, JsonParser.parseReader(reader));
            } catch (IOException ex) {
                throw new UncheckedIOException("Couldn't read " + e.getKey(), ex);
            }
        }
    }
}
