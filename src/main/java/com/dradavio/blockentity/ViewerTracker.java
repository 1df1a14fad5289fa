package com.dradavio.blockentity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Shared viewer accounting for block entities with a screen: counts who has the
 * screen open, mirrors that count to clients via a blockEvent, and runs one-shot
 * callbacks on the 0→1 and 1→0 edges.
 */
final class ViewerTracker {
    /**
     * Block-event id for the viewer count; the block must route this id to handleEvent.
     */
    static final int EVENT_VIEWERS = 1;

    private int viewers;
    private boolean clientOpen;

    int viewers() {
        return viewers;
    }

    boolean isOpen() {
        return viewers > 0;
    }

    boolean isClientOpen() {
        return clientOpen;
    }

    void setClientOpen(boolean open) {
        this.clientOpen = open;
    }

    /**
     * The count is bumped on both sides, but callbacks and broadcasts run only on the server.
     */
    void open(BlockEntity be, @Nullable Runnable onFirstOpen) {
        viewers++;
        Level level = be.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }
        if (viewers == 1 && onFirstOpen != null) {
            onFirstOpen.run();
        }
        // The current count is broadcast as the event parameter, so clients receive an absolute
        // value and only check it for greater than 0.
        level.blockEvent(be.getBlockPos(), be.getBlockState().getBlock(), EVENT_VIEWERS, viewers);
    }

    void close(BlockEntity be, @Nullable Runnable onLastClose) {
        // Ignores extra closes so the count never goes negative and the close callback cannot fire
        // twice.
        if (viewers == 0) {
            return;
        }
        viewers--;
        Level level = be.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }
        if (viewers == 0 && onLastClose != null) {
            onLastClose.run();
        }
        level.blockEvent(be.getBlockPos(), be.getBlockState().getBlock(), EVENT_VIEWERS, viewers);
    }

    /** @return whether the event was the viewer-count event */
    boolean handleEvent(int id, int param) {
        if (id == EVENT_VIEWERS) {
            clientOpen = param > 0;
            return true;
        }
        return false;
    }
}
