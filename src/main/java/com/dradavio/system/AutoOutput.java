package com.dradavio.system;

import com.dradavio.blockentity.PatternProviderBlockEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Pushes output into the item handlers next to a group of cells. Pattern providers are
 *  filled first, then any other inventory; the group's own cells are never targets. */
public final class AutoOutput {
    private AutoOutput() {}

    private static final Direction[] DIRECTIONS = Direction.values();

    /** Interval between push attempts. */
    public static final int INTERVAL = 10;

    /** Inserts as much of the stack as fits into neighbouring handlers and returns the remainder. */
    public static ItemStack push(Level level, Collection<BlockPos> cells, ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // A single cell cannot neighbour itself, so the set is only built when the group has more
        // than one cell.
        Set<BlockPos> own = (cells.size() > 1) ? new HashSet<>(cells) : null;
        // Works on a copy so the caller's stack is left unchanged; the remainder is returned
        // instead.
        ItemStack rest = stack.copy();
        for (int pass = 0; pass < 2; pass++) {
            for (BlockPos cell : cells) {
                for (Direction dir : DIRECTIONS) {
                    BlockPos target = cell.relative(dir);
                    if (own != null && own.contains(target)) continue;
                    if (!level.isLoaded(target)) continue;
                    // first pass: pattern providers only; second pass: everything else
                    boolean provider = level.getBlockEntity(target) instanceof PatternProviderBlockEntity;
                    // Run the full cell and direction scan twice so every pattern provider is
                    // offered the stack before any plain inventory.
                    if ((pass == 0) != provider) continue;
                    // The handler is requested from the face that points back toward the cell.
                    ResourceHandler<ItemResource> handler = level.getCapability(Capabilities.Item.BLOCK, target, dir.getOpposite());
                    if (handler != null) {
                        rest = Transfers.insertItem(handler, rest, false, false);
                        if (rest.isEmpty()) return ItemStack.EMPTY;
                    }
                }
            }
        }
        return rest;
    }
}
