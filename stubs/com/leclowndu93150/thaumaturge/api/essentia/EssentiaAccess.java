// Stand-in for com.leclowndu93150.thaumaturge.api.essentia.EssentiaAccess (finds essentia handlers in the world): only what the mod calls.
package com.leclowndu93150.thaumaturge.api.essentia;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class EssentiaAccess {
    private EssentiaAccess() {
    }

    /** The transport capability of the block at pos, seen from the given face; null if none. */
    @Nullable
    public static IEssentiaTransport transport(Level level, BlockPos pos, @Nullable Direction face) {
        return level.getCapability(EssentiaCapabilities.TRANSPORT, pos, face);
    }
}
