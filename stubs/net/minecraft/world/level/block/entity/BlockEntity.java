// Stand-in for net.minecraft.world.level.block.entity.BlockEntity (the data and logic beside a placed block; NeoForge's extension hooks included): only what the mod and the stand-in level call.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
        if (!type.isValid(state)) {
            throw new IllegalStateException("Invalid block entity " + getClass().getName() + " state at " + pos + ", got " + state);
        }
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** The level swaps the state when the block changes but the block entity stays. */
    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    public void setChanged() {
        if (level != null) setChanged(level, worldPosition, blockState);
    }

    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
        level.blockEntityChanged(pos);
        if (!state.isAir()) level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }

    // ---- persistence ----

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    public final void loadWithComponents(ValueInput input) {
        // Only loadAdditional runs here; Minecraft also reads the stored data components.
        loadAdditional(input);
    }

    public final void saveCustomOnly(ValueOutput output) {
        saveAdditional(output);
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(registries);
        saveAdditional(output);
        return output.buildResult();
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(DataComponentGetter components) {
    }

    /** What this block entity carries over to its item (a broken or picked block). */
    public final DataComponentMap collectComponents() {
        // Only implicit components are collected here; Minecraft also adds components kept from
        // the placing item.
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    /** A placed block takes its data back from the item that placed it. */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyImplicitComponents(stack);
        setChanged();
    }

    // ---- client sync ----

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    public boolean triggerEvent(int id, int param) {
        return false;
    }

    /** The block is about to go: drop or hand over whatever must not vanish with it. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    // ---- NeoForge's block entity extension ----

    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    public void onDataPacket(Connection net, ValueInput input) {
        loadWithComponents(input);
    }

    public void handleUpdateTag(ValueInput input) {
        loadWithComponents(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + worldPosition + ", " + blockState + "}";
    }
}
