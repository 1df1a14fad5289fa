/*
 * Upgrade kinds; after speed, declaration order sets the slot order in UpgradeSpec.typeAt.
 */
package com.dradavio.upgrade;

public enum UpgradeType {
    SPEED,
    CRAFTING,
    REDSTONE,
    FUZZY,
    TEMPER
}
