// Stand-in for net.minecraft.server.PlayerAdvancements (one player's advancement progress): only what the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(h.value().requirements());
            return p;
        });
    }

    /** Grants one criterion; true if it was not granted before (then AdvancementProgressEvent GRANT is posted). */
    public boolean award(AdvancementHolder holder, String criterion) {
        // Unlike the game, completing every criterion here grants no rewards and posts no
        // AdvancementEarnEvent; only the progress event is posted.
        boolean changed = getOrStartProgress(holder).grantProgress(criterion);
        if (changed) NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(player, holder,
                AdvancementEvent.AdvancementProgressEvent.ProgressType.GRANT));
        return changed;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        boolean changed = getOrStartProgress(holder).revokeProgress(criterion);
        if (changed) NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementProgressEvent(player, holder,
                AdvancementEvent.AdvancementProgressEvent.ProgressType.REVOKE));
        return changed;
    }
}
