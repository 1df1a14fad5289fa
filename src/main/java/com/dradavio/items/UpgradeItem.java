/*
 * Pairs a tooltip-bearing item with an UpgradeType fixed at construction, which type() exposes so
 * callers can tell upgrade cards apart.
 */
package com.dradavio.items;

import com.dradavio.upgrade.UpgradeType;

import net.minecraft.world.item.Item;

/**
 * A bus/machine upgrade card, identified by its {@link UpgradeType}.
 */
public class UpgradeItem extends ModItemWithTooltip {

    private final UpgradeType type;

    public UpgradeItem(UpgradeType type, String tooltipKey, Item.Properties properties) {
        super(tooltipKey, properties);
        this.type = type;
    }

    public UpgradeType type() {
        return type;
    }
}
