// Stand-in for com.klikli_dev.occultism.api.common.data.GlobalBlockPos (a block position in a dimension): only what the mod calls.
package com.klikli_dev.occultism.api.common.data;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class GlobalBlockPos {
    private final BlockPos pos;
    private final ResourceKey<Level> dimensionKey;

    public GlobalBlockPos(BlockPos pos, ResourceKey<Level> dimensionKey) {
        this.pos = pos;
        this.dimensionKey = dimensionKey;
    }

    public static GlobalBlockPos from(Level level, BlockPos pos) {
        return new GlobalBlockPos(pos.immutable(), level.dimension());
    }

    public BlockPos getPos() {
        return pos;
    }

    public ResourceKey<Level> getDimensionKey() {
        return dimensionKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalBlockPos g && Objects.equals(pos, g.pos) && Objects.equals(dimensionKey, g.dimensionKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pos, dimensionKey);
    }

    @Override
    public String toString() {
        return "[" + dimensionKey + " " + pos + "]";
    }
}
