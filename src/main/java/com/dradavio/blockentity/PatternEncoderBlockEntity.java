/*
 * Holds a 14-slot inventory, with slot 12 as the input card and slot 13 as the output card, plus
 * two ints, mode and fuzzy, that menus edit through data(). On the server, setChanged mirrors card
 * presence and mode into the client* fields and sends a block update only when one of them
 * changes. The client receives just those three values through the update tag. Full saves carry
 * items, mode and fuzzy. The loading flag stops syncing while a save is being restored.
 */
package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Clearable;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class PatternEncoderBlockEntity extends BlockEntity implements Clearable {
    /**
     * Accepts any stack in any slot.
     */
    private final OwnedContainer items = new OwnedContainer(14, this, (stack) -> {
        return true;
    });
    private int mode;
    private int fuzzy;
    /**
     * True only inside loadTag's try block.
     */
    private boolean loading;
    /**
     * On the server these hold the last values sent to clients. On the client they hold the values
     * received.
     */
    private boolean clientHasInputCard;
    private boolean clientHasOutputCard;
    private int clientMode;
    // Client-side presentation state.
    public float clientCrankAngle;
    public float clientDialNeedle;
    public float clientActiveMix;
    public float clientStampBurst;
    public boolean clientPrevHasOut;
    public long clientAnimTick = Long.MIN_VALUE;

    public PatternEncoderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PATTERN_ENCODER.get(), pos, state);
    }

    public OwnedContainer getItems() {
        return this.items;
    }

    private boolean hasCard(int slot) {
        return !this.items.getItem(slot).isEmpty();
    }

    public boolean clientHasInputCard() {
        // Logical server inventory is the source of truth; the render cache is only for the client.
        return level == null || level.isClientSide() ? clientHasInputCard : hasCard(12);
    }

    public boolean clientHasOutputCard() {
        return level == null || level.isClientSide() ? clientHasOutputCard : hasCard(13);
    }

    public int clientMode() {
        return level == null || level.isClientSide() ? clientMode : mode;
    }

    public void setChanged() {
        super.setChanged();
        // Returns early during loading, so any setChanged reached while fromTag restores items
        // sends nothing. loadTag sets the mirrors itself afterwards.
        if (level == null || level.isClientSide() || loading) {
            return;
        }
        boolean in = hasCard(12);
        boolean out = hasCard(13);
        // Comparing against the mirrors means edits to slots 0 to 11, or to fuzzy alone, send no
        // packet. Inserting a card into slot 12 flips in from false to true and triggers one
        // update.
        if (in != clientHasInputCard || out != clientHasOutputCard || mode != clientMode) {
            clientHasInputCard = in;
            clientHasOutputCard = out;
            clientMode = mode;
            BlockEntities.sendUpdate(this, Block.UPDATE_ALL);
        }
    }

    public void clearContent() {
        BlockEntities.clearContainers(items);
    }

    public ContainerData data() {
        return new ContainerData() {
            // Index 1 is fuzzy. Any other index, not just 0, reads or writes mode.
            public int get(int index) {
                return index == 1 ? PatternEncoderBlockEntity.this.fuzzy : PatternEncoderBlockEntity.this.mode;
            }
            public void set(int index, int value) {
                if (index == 1) PatternEncoderBlockEntity.this.fuzzy = value;
                else PatternEncoderBlockEntity.this.mode = value;
                // Each write goes through setChanged, so a mode change from a menu reaches
                // clients.
                PatternEncoderBlockEntity.this.setChanged();
            }
            public int getCount() {
                return 2;
            }
        };
    }

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Items", items.createTag(registries));
        tag.putInt("Mode", mode);
        tag.putInt("Fuzzy", fuzzy);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        loading = true;
        try {
            items.fromTag(tag.getListOrEmpty("Items"), registries);
            mode = tag.getIntOr("Mode", 0);
            fuzzy = tag.getIntOr("Fuzzy", 0);
        } finally {
            loading = false;
        }
        // After a load the mirrors equal the stored state, so the next setChanged sends only on a
        // real change.
        clientHasInputCard = hasCard(12);
        clientHasOutputCard = hasCard(13);
        clientMode = mode;
    }

    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag adds only the three client keys to the base tag. Items, mode and fuzzy
        // themselves are not sent this way.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putBoolean("ClientHasIn", hasCard(12));
        tag.putBoolean("ClientHasOut", hasCard(13));
        tag.putInt("ClientMode", mode);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(ValueInput in) {
        // Reads just the client keys. Missing keys become false, false and 0.
        BlockEntities.load(in, (Consumer<CompoundTag>) this::loadClientTag);
    }

    public void onDataPacket(Connection net, ValueInput in) {
        handleUpdateTag(in);
    }

    private void loadClientTag(CompoundTag tag) {
        clientHasInputCard = tag.getBooleanOr("ClientHasIn", false);
        clientHasOutputCard = tag.getBooleanOr("ClientHasOut", false);
        clientMode = tag.getIntOr("ClientMode", 0);
    }

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
