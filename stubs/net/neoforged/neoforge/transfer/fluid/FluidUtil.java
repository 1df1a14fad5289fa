// Stand-in for net.neoforged.neoforge.transfer.fluid.FluidUtil (fluid moves between handlers, items and the world): only what the mod calls.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

/**
 * World moves are one bucket (1000); a fluid is placed as its legacy block (fluids without one cannot be
 * placed). The last argument is an enclosing transaction, or null for a fresh root.
 */
public final class FluidUtil {
    public static final int BUCKET = 1000;

    private FluidUtil() {}

    /** The first fluid the item holds, through its fluid capability; EMPTY when none. */
    public static FluidStack getFirstStackContained(ItemStack stack) {
        if (stack.isEmpty()) return FluidStack.EMPTY;
        ResourceHandler<FluidResource> h = stack.getCapability(Capabilities.Fluid.ITEM, ItemAccess.forStack(stack));
        if (h == null) return FluidStack.EMPTY;
        for (int i = 0; i < h.size(); i++) {
            FluidResource r = h.getResource(i);
            int amount = h.getAmountAsInt(i);
            if (!r.isEmpty() && amount > 0) return r.toStack(amount);
        }
        return FluidStack.EMPTY;
    }

    /** Takes the source block at pos into the handler; returns what was picked up. */
    public static FluidStack tryPickupFluid(ResourceHandler<FluidResource> handler, @Nullable Player player, Level level,
                                            BlockPos pos, @Nullable Direction side, @Nullable TransactionContext transaction) {
        BlockState state = level.getBlockState(pos);
        FluidState fs = state.getFluidState();
        if (fs.isEmpty() || !fs.isSource()) return FluidStack.EMPTY;
        BlockState after;
        // Only a liquid block or a waterlogged block is picked up in this stub, and the side and
        // player go unused; NeoForge's FluidUtil instead asks the block's bucket-pickup behaviour
        // and plays the pickup sound.
        if (state.getBlock() instanceof LiquidBlock) after = Blocks.AIR.defaultBlockState();
        else if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED))
            after = state.setValue(BlockStateProperties.WATERLOGGED, false);
        else return FluidStack.EMPTY;
        Fluid fluid = fs.getType();
        try (Transaction tx = Transaction.open(transaction)) {
            if (handler.insert(FluidResource.of(fluid), BUCKET, tx) != BUCKET) return FluidStack.EMPTY;
            tx.commit();
        }
        level.setBlock(pos, after, Block.UPDATE_ALL);
        return new FluidStack(fluid, BUCKET);
    }

    /** Places one bucket from the handler at pos (water also into waterloggable blocks); returns what was placed. */
    public static FluidStack tryPlaceFluid(ResourceHandler<FluidResource> handler, @Nullable Player player, Level level,
                                           BlockPos pos, boolean allowReplace, @Nullable TransactionContext transaction) {
        for (int i = 0; i < handler.size(); i++) {
            FluidResource r = handler.getResource(i);
            if (r.isEmpty() || handler.getAmountAsInt(i) < BUCKET) continue;
            BlockState state = level.getBlockState(pos);
            BlockState after = null;
            // No evaporation check is made and the player goes unused in this stub; NeoForge's
            // FluidUtil, like a vanilla bucket, makes water evaporate instead of placing it in an
            // ultra-warm dimension, and plays the empty sound.
            if (r.is(Fluids.WATER) && state.hasProperty(BlockStateProperties.WATERLOGGED)
                    && !state.getValue(BlockStateProperties.WATERLOGGED)) {
                after = state.setValue(BlockStateProperties.WATERLOGGED, true);
            } else {
                BlockState fluidBlock = r.getFluid().defaultFluidState().createLegacyBlock();
                if (!fluidBlock.isAir() && (state.isAir() || allowReplace && state.canBeReplaced() && state.getFluidState().isEmpty()))
                    after = fluidBlock;
            }
            if (after == null) return FluidStack.EMPTY;
            try (Transaction tx = Transaction.open(transaction)) {
                if (handler.extract(r, BUCKET, tx) != BUCKET) continue;
                tx.commit();
            }
            level.setBlock(pos, after, Block.UPDATE_ALL);
            return r.toStack(BUCKET);
        }
        return FluidStack.EMPTY;
    }

    /** Empties the held item into the block's fluid handler, or else fills it from there. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, Level level, BlockPos pos,
                                                   @Nullable Direction side, @Nullable TransactionContext transaction) {
        if (player.getItemInHand(hand).isEmpty()) return false;
        ResourceHandler<FluidResource> block = level.getCapability(Capabilities.Fluid.BLOCK, pos, side);
        if (block == null) return false;
        ResourceHandler<FluidResource> item = ItemAccess.forPlayerInteraction(player, hand).oneByOne()
                .getCapability(Capabilities.Fluid.ITEM);
        if (item == null) return false;
        return move(item, block, transaction) > 0 || move(block, item, transaction) > 0;
    }

    private static int move(ResourceHandler<FluidResource> from, ResourceHandler<FluidResource> to,
                            @Nullable TransactionContext transaction) {
        for (int i = 0; i < from.size(); i++) {
            FluidResource r = from.getResource(i);
            if (r.isEmpty() || from.getAmountAsInt(i) <= 0) continue;
            try (Transaction tx = Transaction.open(transaction)) {
                int out = from.extract(r, Integer.MAX_VALUE, tx);
                int in = out <= 0 ? 0 : to.insert(r, out, tx);
                if (in <= 0) continue;
                if (in == out) {
                    tx.commit();
                    return in;
                }
            }
            try (Transaction tx = Transaction.open(transaction)) {
                int in = to.insert(r, from.getAmountAsInt(i), tx);
                if (in > 0 && from.extract(r, in, tx) == in) {
                    tx.commit();
                    return in;
                }
            }
        }
        return 0;
    }
}
