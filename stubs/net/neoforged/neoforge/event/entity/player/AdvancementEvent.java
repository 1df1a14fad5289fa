// Stand-in for net.neoforged.neoforge.event.entity.player.AdvancementEvent (game bus: advancement progress): only what the mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.entity.player.Player;

public abstract class AdvancementEvent extends PlayerEvent {
    private final AdvancementHolder advancement;

    protected AdvancementEvent(Player player, AdvancementHolder advancement) {
        super(player);
        this.advancement = advancement;
    }

    public AdvancementHolder getAdvancement() {
        return advancement;
    }

    /** A criterion of the advancement was granted or revoked. */
    public static class AdvancementProgressEvent extends AdvancementEvent {
        public enum ProgressType {
            GRANT, REVOKE
        }

        private final ProgressType progressType;

        public AdvancementProgressEvent(Player player, AdvancementHolder advancement, ProgressType progressType) {
            super(player, advancement);
            this.progressType = progressType;
        }

        public ProgressType getProgressType() {
            return progressType;
        }
    }
}
