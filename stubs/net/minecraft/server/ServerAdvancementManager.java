// Stand-in for net.minecraft.server.ServerAdvancementManager (the loaded advancements by id): only what the mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager(Collection<AdvancementHolder> loaded) {
        for (AdvancementHolder h : loaded) add(h);
    }

    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }

    @Nullable
    public AdvancementHolder get(Identifier id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }
}
