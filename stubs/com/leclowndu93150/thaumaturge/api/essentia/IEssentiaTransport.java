// Stand-in for com.leclowndu93150.thaumaturge.api.essentia.IEssentiaTransport (a block side that moves essentia by suction):
// only what the mod calls and overrides.
package com.leclowndu93150.thaumaturge.api.essentia;

import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;

public interface IEssentiaTransport {
    boolean isConnectable(Direction face);

    boolean canInputFrom(Direction face);

    boolean canOutputTo(Direction face);

    @Nullable
    Holder<IAspect> getSuctionType(Direction face);

    int getSuctionAmount(Direction face);

    int takeEssentia(Holder<IAspect> aspect, int amount, Direction face);

    int addEssentia(Holder<IAspect> aspect, int amount, Direction face);

    @Nullable
    Holder<IAspect> getEssentiaType(Direction face);

    int getEssentiaAmount(Direction face);

    int getMinimumSuction();
}
