package com.dradavio.blockentity;

import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.SaturatorStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the block state a formed saturator replaced at this position, plus the
 * position of the master.
 * <p>
 * Periodically the part checks that its master is still a FORMED saturator
 * facing the same way; if not, this cell is restored to its original block.
 * The check runs server-side, staggered by position, and only while the
 * master's chunk is loaded.
 */
public class SaturatorPartBlockEntity extends BlockEntity {

    private BlockState original = Blocks.AIR.defaultBlockState();
    private BlockPos master = BlockPos.ZERO;

    public SaturatorPartBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SATURATOR_PART.get(), pos, state);
    }

    public void setup(BlockState original, BlockPos master) {
        this.original = original;
        this.master = master.immutable();
        setChanged();
    }

    public BlockState getOriginal() { return original; }
    public BlockPos getMaster() { return master; }

    /**
     * Server-side integrity check (staggered across parts by position). If the
     * master is no longer a FORMED Saturator facing the same way as this part,
     * this cell is restored to its original block.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SaturatorPartBlockEntity be) {
        // Adding the packed position spreads the 40-tick check across parts, so neighbouring cells
        // usually test on different ticks instead of all at once.
        if (((level.getGameTime() + pos.asLong()) % 40L) != 0L) return;
        // The master is recomputed from this part's position and block state rather than taken
        // from the stored master field.
        BlockPos master = SaturatorPartBlock.controllerOf(pos, state);
        // An unloaded master reads as missing, so skipping here keeps a part at a chunk border
        // from restoring itself while its master is still intact.
        if (!level.isLoaded(master)) return;
        BlockState ms = level.getBlockState(master);
        // The part survives only while all three hold: the block is a saturator, FORMED is true
        // and FACING matches this part's FACING.
        boolean intact = ms.getBlock() instanceof ManaSaturatorBlock
                && Boolean.TRUE.equals(ms.getValue(ManaSaturatorBlock.FORMED))
                && ms.getValue(ManaSaturatorBlock.FACING) == state.getValue(SaturatorPartBlock.FACING);
        // Restoring replaces this cell, so this tick must not touch the block entity afterwards.
        if (!intact) SaturatorStructure.restore(level, pos);
    }

    // --- persistence ---

    /** Writes this part's original state and master position into the tag. */
    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Original", NbtUtils.writeBlockState(original));
        tag.putLong("Master", master.asLong());
    }

    /** Reads the tag written by {@link #saveTag}. */
    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("Original")) {
            // Without an "Original" tag the field keeps its default of air.
            original = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompoundOrEmpty("Original"));
        }
        // A missing "Master" entry decodes to BlockPos.ZERO, which is the same as the field's
        // default.
        master = BlockPos.of(tag.getLongOr("Master", 0L));
    }

    // Save/load glue. See BlockEntities.
    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, this::loadTag);
    }

	@Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
