/*
 * Pipe plug item that toggles a plug on one face of a snow pipe, choosing the face from where the
 * click landed relative to the block centre. useOn places a plug on an open face, using up the
 * item unless the player is in creative. On a plugged face it removes the plug and gives a fresh
 * item back to non-creative players, dropping it if their inventory is full. toggle does the world
 * changes: it sets the block entity flag, recomputes the pipe state, refreshes the neighbour's
 * shape and notifies GolemNetwork at both positions, and it needs no item or player.
 */
package com.dradavio.items;

import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.system.GolemNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Blocks a pipe connection on one side; right-click the same side again to pick it back up. */
public class PipePlugItem extends ModItemWithTooltip {

    public PipePlugItem(Properties properties) {
        super("tooltip.golem_logix.pipe_plug", properties);
    }

    /**
     * Picks the direction nearest to the offset from the block centre to the hit point; for
     * example, an offset of (0.5, 0.1, -0.2) gives EAST.
     */
    public static Direction sideAt(BlockPos pos, Vec3 hit) {
        Vec3 d = hit.subtract(Vec3.atCenterOf(pos));
        return Direction.getApproximateNearest(d.x, d.y, d.z);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // The block and its block entity must both be pipe types; otherwise PASS leaves the click
        // to other handlers.
        if (!(state.getBlock() instanceof SnowPipeBlock pipe)
                || !(level.getBlockEntity(pos) instanceof PipeBlockEntity be)) return InteractionResult.PASS;
        // The client changes nothing, and all toggling happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        Direction side = sideAt(pos, ctx.getClickLocation());
        // The new state is the opposite of the current one, so the same click both places and
        // removes a plug.
        boolean plug = !be.isPlugged(side);
        Player player = ctx.getPlayer();

        toggle(level, pos, side, plug);

        if (plug) {
            // With no player the item is still used up, and removing a plug then returns nothing.
            if (player == null || !player.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        } else if (player != null && !player.getAbilities().instabuild) {
            ItemStack back = new ItemStack(this);
            if (!player.getInventory().add(back)) player.drop(back, false);
        }
        level.playSound(null, pos, plug ? SoundEvents.COPPER_PLACE : SoundEvents.COPPER_BREAK, SoundSource.BLOCKS, 0.6F, plug ? 1.2F : 1.5F);
        if (player != null) {
            player.sendOverlayMessage(Component.translatable(
                    plug ? "message.golem_logix.plug.on" : "message.golem_logix.plug.off",
                    Component.translatable("direction.golem_logix." + side.getName())));
        }
        return InteractionResult.CONSUME;
    }

    public static void toggle(Level level, BlockPos pos, Direction side, boolean plug) {
        // Repeats the pipe checks, since toggle can be called without going through useOn.
        if (!(level.getBlockEntity(pos) instanceof PipeBlockEntity be)
                || !(level.getBlockState(pos).getBlock() instanceof SnowPipeBlock pipe)) return;
        be.setPlugged(side, plug);
        // Recomputes the pipe state after the plug flag is written and stores it with UPDATE_ALL,
        // which notifies neighbours and clients.
        level.setBlock(pos, pipe.relink(level.getBlockState(pos), level, pos), Block.UPDATE_ALL);
        BlockPos n = pos.relative(side);
        // The neighbour is reshaped only when its position is loaded.
        if (level.isLoaded(n)) {
            BlockState ns = level.getBlockState(n);
            BlockState updated = Block.updateFromNeighbourShapes(ns, level, n);
            // Writes the neighbour only when its shape update actually changed the state.
            if (updated != ns) level.setBlock(n, updated, Block.UPDATE_ALL);
        }
        // Both positions are reported to the network even when the neighbour was not loaded.
        GolemNetwork.nodesChanged(level, pos);
        GolemNetwork.nodesChanged(level, n);
    }
}
