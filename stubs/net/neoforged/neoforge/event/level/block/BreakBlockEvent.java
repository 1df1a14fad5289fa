// Stand-in for net.neoforged.neoforge.event.level.block.BreakBlockEvent (game bus, cancellable: a player breaks a block): only what the mod calls.
package net.neoforged.neoforge.event.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    @Nullable
    private final Player player;

    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, @Nullable Player player) {
        super(level, pos, state);
        this.player = player;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }
}
