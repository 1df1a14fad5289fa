// Stand-in for net.minecraft.world.level.saveddata.DimensionDataStorage (saved data by type, read from and written to data/): only what the mod calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataDir) { this.dataDir = dataDir; }

    private Path file(Identifier id) { return dataDir.resolve(id.getNamespace()).resolve(id.getPath() + ".dat"); }

    /** The data of this type: cached, else read from its file, else made by the type's constructor. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData have = cache.get(type);
        if (have != null) return (T) have;
        SavedData.Context ctx = new SavedData.Context(null);
        T data = null;
        Path file = file(type.id());
        if (Files.isRegularFile(file)) {
            // A file that fails to read or decode throws here, unlike the game, which logs the
            // error and falls back to the type's constructor.
            try {
                CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                Tag tag = root.get("data");
                if (tag != null) data = type.codec().apply(ctx).parse(NbtOps.INSTANCE, tag).getOrThrow();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (data == null) data = type.constructor().apply(ctx);
        cache.put(type, data);
        return data;
    }

    /** Writes every dirty data to data/<namespace>/<path>.dat (compressed NBT, the encoded data under "data"). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveAndJoin() {
        SavedData.Context ctx = new SavedData.Context(null);
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            Codec codec = e.getKey().codec().apply(ctx);
            // The root gets no DataVersion and is written on the calling thread, unlike the game,
            // which stamps the data version and writes through a background task it waits on.
            CompoundTag root = new CompoundTag();
            root.put("data", (Tag) codec.encodeStart(NbtOps.INSTANCE, e.getValue()).getOrThrow());
            Path file = file(e.getKey().id());
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(root, file);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
