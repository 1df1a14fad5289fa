// Stand-in for net.minecraft.server.ServerAdvancementManager (the loaded advancements by id): only what the mod calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(Collection<AdvancementHolder> loaded) {
        for (AdvancementHolder h : loaded) add(h);
    }

    /** Launcher: adds the decoded files (id -> JSON, read with Advancement.CODEC); returns one message per file that could not be read. */
    public List<String> load(Map<Identifier, JsonElement> files, DynamicOps<JsonElement> ops) {
        List<String> errors = new ArrayList<>();
        for (Map.Entry<Identifier, JsonElement> e : files.entrySet()) {
            DataResult<Advancement> r = Advancement.CODEC.parse(ops, e.getValue());
            r.result().ifPresent(a -> add(new AdvancementHolder(e.getKey(), a)));
            r.error().ifPresent(err -> errors.add(e.getKey() + ": " + err.message()));
        }
        return errors;
    }

    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }

    @Nullable
    public AdvancementHolder get(Identifier id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
