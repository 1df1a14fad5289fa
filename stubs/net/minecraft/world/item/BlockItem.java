// Stand-in for net.minecraft.world.item.BlockItem (the item that places a block): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Sets the block's placement state (flags 11), gives its block entity the item's components, tells the block who
     * placed it, posts EntityPlaceEvent (a cancelled one puts the old state back) and uses up one item unless creative.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState old = level.getBlockState(pos);
        if (!level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        BlockState placed = level.getBlockState(pos);
        if (placed.is(state.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) be.applyComponentsFromItemStack(stack);
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, player)).isCanceled()) {
            level.setBlock(pos, old, 3);
            return InteractionResult.FAIL;
        }
        // No place sound or BLOCK_PLACE game event follows here, unlike the game.
        if (player == null || !player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        // No entity-overlap check here; the game also refuses a state that would collide with an
        // entity.
        return state != null && state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }
}
