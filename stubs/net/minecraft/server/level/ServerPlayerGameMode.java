// Stand-in for net.minecraft.server.level.ServerPlayerGameMode (how a server player breaks and uses things): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    /**
     * Fixed at survival with no setter, unlike the game, where the mode can change, so isCreative
     * is always false here.
     */
    private final GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }

    public boolean isCreative() { return gameType == GameType.CREATIVE; }

    /**
     * Breaks the block as the player: BreakBlockEvent (cancel keeps the block), playerWillDestroy, removal, then
     * (not creative) the tool takes the mining wear and, with the right tool, playerDestroy drops the loot.
     */
    public boolean destroyBlock(BlockPos pos) {
        // The game also refuses when the held item may not break blocks, such as a sword in
        // creative; this stub has no such check.
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !player.getAbilities().mayBuild) return false;
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState willDestroy = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) block.destroy(level, pos, willDestroy);
        if (isCreative()) return true;
        ItemStack tool = player.getMainHandItem();
        ItemStack toolCopy = tool.copy();
        boolean canHarvest = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        tool.mineBlock(level, state, pos, player);
        if (removed && canHarvest) block.playerDestroy(level, player, pos, willDestroy, be, toolCopy);
        return true;
    }

    /** Right-click on a block: RightClickBlock event, the block's own use with the item, then the item's useOn. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos));
        if (event.isCanceled()) return event.getCancellationResult();
        BlockState state = level.getBlockState(pos);
        boolean bypass = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!bypass) {
            InteractionResult r = state.useItemOn(stack, level, player, hand, hit);
            if (r.consumesAction()) return r;
            if (r instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND) {
                InteractionResult r2 = state.useWithoutItem(level, player, hit);
                if (r2.consumesAction()) return r2;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** Right-click in the air. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // The game first checks spectator mode and item cooldowns and posts the RightClickItem
        // event; this stub does none of these.
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.use(level, player, hand);
    }
}
