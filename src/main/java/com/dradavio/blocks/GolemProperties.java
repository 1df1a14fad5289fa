package com.dradavio.blocks;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Shared block properties. */
public final class GolemProperties {

    /** The shared "active" block-state property. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Holder of constants only; never instantiated.
     */
    private GolemProperties() {}
}
