// Stand-in for com.leclowndu93150.thaumaturge.api.essentia.IEssentiaStorage (essentia held by a block, moved inside
// transactions): only what the mod implements.
package com.leclowndu93150.thaumaturge.api.essentia;

import com.leclowndu93150.thaumaturge.api.aspect.AspectList;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import net.minecraft.core.Holder;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public interface IEssentiaStorage {
    AspectList contents();

    int insert(Holder<IAspect> aspect, int maxAmount, TransactionContext transaction);

    int extract(Holder<IAspect> aspect, int maxAmount, TransactionContext transaction);
}
