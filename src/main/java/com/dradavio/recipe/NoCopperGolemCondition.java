/*
 * Recipe condition with no fields: a single shared instance whose test passes exactly when
 * SourceHelper.hasCopperGolemMod returns false for the given context.
 */
package com.dradavio.recipe;

import com.dradavio.system.SourceHelper;
import com.mojang.serialization.MapCodec;

import net.neoforged.neoforge.common.conditions.ICondition;

/**
 * Recipe condition that passes only when
 * {@link SourceHelper#hasCopperGolemMod} reports no copper golem mod.
 */
public final class NoCopperGolemCondition implements ICondition {

    public static final NoCopperGolemCondition INSTANCE = new NoCopperGolemCondition();
    /**
     * A unit codec writes no fields and always decodes to INSTANCE.
     */
    public static final MapCodec<NoCopperGolemCondition> CODEC = MapCodec.unit(INSTANCE);

    /**
     * Private, so INSTANCE is the only instance.
     */
    private NoCopperGolemCondition() {
    }

    @Override
    public boolean test(IContext context) {
        return !SourceHelper.hasCopperGolemMod(context);
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
