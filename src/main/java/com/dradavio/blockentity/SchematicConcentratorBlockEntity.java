/*
 * Animates a block on the client according to whether anyone has it open. startOpen and stopOpen
 * pass through a ViewerTracker, each with a sound callback, and triggerEvent offers block events
 * to that tracker first. The server's open flag travels in the update tag, and handleUpdateTag or
 * onDataPacket reads it back into the tracker's client flag. clientTick reads that flag every tick
 * to fade the hologram, set the spin speed and time the smoke.
 */
package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class SchematicConcentratorBlockEntity extends BlockEntity {
    public static final int EVENT_VIEWERS = 1;

    private final ViewerTracker viewerTracker = new ViewerTracker();

    public float holo;
    public float holoPrev;
    public float spin;
    public float spinPrev;

    public SchematicConcentratorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SCHEMATIC_CONCENTRATOR.get(), pos, state);
    }

    public int viewers() {
        return viewerTracker.viewers();
    }

    public void startOpen() {
        viewerTracker.open(this, () -> level.playSound(null, worldPosition,
                SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.35F, 1.8F));
    }

    public void stopOpen() {
        viewerTracker.close(this, () -> level.playSound(null, worldPosition,
                SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.3F, 1.8F));
    }


    @Override
    public boolean triggerEvent(int id, int param) {
        // The tracker gets the first chance at the event; only ids it does not claim reach the
        // base class.
        return viewerTracker.handleEvent(id, param) || super.triggerEvent(id, param);
    }

    /**
     * Static ticker: interpolates the holographic projection in/out and puffs
     * white smoke periodically, more often while open.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state,
                                  SchematicConcentratorBlockEntity be) {
        boolean open = be.viewerTracker.isClientOpen();

        // The previous value is stored before stepping, so each pair spans exactly this tick's
        // change.
        be.holoPrev = be.holo;
        // Clamped to 0..1: opening adds 0.10 per tick (0 to 1 in 10 ticks), closing removes 0.07
        // (1 to 0 in about 15 ticks).
        be.holo = Math.max(0f, Math.min(1f, be.holo + (open ? 0.10f : -0.07f)));

        be.spinPrev = be.spin;
        // Spin speed ranges from 1.2 per tick with the hologram hidden to 5.7 at full strength;
        // the angle is never wrapped.
        be.spin += 1.2f + be.holo * 4.5f;

        // A puff comes every 5 ticks while open, every 31 while closed.
        if (level.getGameTime() % (open ? 5 : 31) == 0) {
            RandomSource random = level.getRandom();
            Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
            // Rotates the fixed local offset by the facing's yaw, so the smoke leaves the same
            // spot on the model whichever way it faces; facing south (yaw 0) gives angle 180°, so
            // wx = -0.171875 and wz = -0.225.
            double angle = Math.toRadians(180.0F - facing.toYRot());
            double dx = 0.171875;
            double dz = 0.22499999999999998;
            double wx = dx * Math.cos(angle) + dz * Math.sin(angle);
            double wz = -dx * Math.sin(angle) + dz * Math.cos(angle);
            // Adds a jitter of up to ±0.03 on X and Z and a slow upward drift.
            level.addParticle(ParticleTypes.WHITE_SMOKE,
                    pos.getX() + 0.5 + wx + (random.nextDouble() - 0.5) * 0.06,
                    pos.getY() + 1.28,
                    pos.getZ() + 0.5 + wz + (random.nextDouble() - 0.5) * 0.06,
                    0, 0.03, 0);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putBoolean("Open", viewerTracker.isOpen());
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing key counts as closed.
        viewerTracker.setClientOpen(tag.getBooleanOr("Open", false));
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(ValueInput in) {
        BlockEntities.load(in, this::readUpdateTag);
    }

    public void onDataPacket(net.minecraft.network.Connection net, ValueInput in) {
        handleUpdateTag(in);
    }

	@Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
