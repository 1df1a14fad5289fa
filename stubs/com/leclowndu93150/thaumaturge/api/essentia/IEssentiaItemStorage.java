// Stand-in for com.leclowndu93150.thaumaturge.api.essentia.IEssentiaItemStorage (essentia held by an item, e.g. a phial): only what the mod calls.
package com.leclowndu93150.thaumaturge.api.essentia;

import com.leclowndu93150.thaumaturge.api.aspect.AspectList;
import com.leclowndu93150.thaumaturge.api.aspect.IAspect;
import net.minecraft.core.Holder;

public interface IEssentiaItemStorage {
    AspectList contents();

    /** Takes up to amount of the aspect; the result names the amount and the item as it would then be. */
    ItemEssentiaTransferResult extract(Holder<IAspect> aspect, int amount);
}
