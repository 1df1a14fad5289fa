/*
 * Describes which upgrade kinds a block accepts, and how many, and lays them out as a row of
 * inventory slots. typeAt puts speed first, then each other type allowed by max, in UpgradeType
 * declaration order. slotOf searches that layout, and perSlot gives each slot's stack limit.
 */
package com.dradavio.upgrade;

public record UpgradeSpec(int slots, int maxSpeed, boolean crafting, boolean redstone, boolean fuzzy, boolean temper,
        boolean speedStacks) {

    /**
     * Speed cap for blocks whose speed upgrades stack in one slot; perSlot returns it as that
     * slot's capacity.
     */
    public static final int BUS_MAX_SPEED = 28;
    /**
     * The shorter constructors set the omitted flags, temper and speedStacks, to false.
     */
    public UpgradeSpec(int slots, int maxSpeed, boolean crafting, boolean redstone, boolean fuzzy, boolean temper) {
        this(slots, maxSpeed, crafting, redstone, fuzzy, temper, false);
    }

    public UpgradeSpec(int slots, int maxSpeed, boolean crafting, boolean redstone, boolean fuzzy) {
        this(slots, maxSpeed, crafting, redstone, fuzzy, false, false);
    }

    public static final UpgradeSpec IMPORT_BUS = new UpgradeSpec(3, BUS_MAX_SPEED, false, true, true, false, true);
    public static final UpgradeSpec EXPORT_BUS = new UpgradeSpec(4, BUS_MAX_SPEED, true, true, true, false, true);
    public static final UpgradeSpec FORMATION_BUS = new UpgradeSpec(4, 4, true, true, true, false, true);
    public static final UpgradeSpec ANNIHILATION_BUS = new UpgradeSpec(4, 0, true, true, true, true);
    public static final UpgradeSpec INTERFACE = new UpgradeSpec(7, 4, true, true, true);
    public static final UpgradeSpec CALCULATOR = new UpgradeSpec(5, 4, false, true, false);
    public static final UpgradeSpec MAINFRAME = new UpgradeSpec(7, 6, false, true, false);
    public static final UpgradeSpec DISTILLATION = new UpgradeSpec(1, BUS_MAX_SPEED, false, false, false, false, true);
    public static final UpgradeSpec ESSENTIA_CAULDRON = new UpgradeSpec(1, BUS_MAX_SPEED, false, false, false, false, true);
    public static final UpgradeSpec PROMETHEUS_CAGE = new UpgradeSpec(1, BUS_MAX_SPEED, false, false, false, false, true);
    public static final UpgradeSpec OUIJA_BOARD = new UpgradeSpec(5, 4, false, true, false);
    public static final UpgradeSpec MIXER = new UpgradeSpec(5, 4, false, true, false);
    public static final UpgradeSpec PERISCOPE = new UpgradeSpec(2, 0, false, true, true);
    public static final UpgradeSpec REDSTONE_ONLY = new UpgradeSpec(1, 0, false, true, false);
    public static final UpgradeSpec MANOMETER = new UpgradeSpec(2, 0, true, false, true);

    /**
     * Returns null outside 0..slots-1 or past the last enabled type. For INTERFACE, slot 5 leaves
     * 1 after four speed slots, skips CRAFTING and returns REDSTONE.
     */
    public UpgradeType typeAt(int slot) {
        if (slot < 0 || slot >= slots) return null;
        int remaining = slot;
        // stacked speed upgrades share a single slot; otherwise each speed upgrade takes its own slot
        int speedSlots = speedStacks ? Math.min(1, maxSpeed) : maxSpeed;
        if (remaining < speedSlots) return UpgradeType.SPEED;
        remaining -= speedSlots;
        // Disabled types take no slot, so enum order alone decides the order of the rest.
        for (UpgradeType type : UpgradeType.values()) {
            if (type == UpgradeType.SPEED || max(type) == 0) continue;
            if (remaining-- == 0) return type;
        }
        return null;
    }

    /**
     * Returns the first matching slot, so unstacked speed reports slot 0, or -1 when the type has
     * no slot.
     */
    public int slotOf(UpgradeType type) {
        for (int i = 0; i < slots; i++) {
            if (typeAt(i) == type) return i;
        }
        return -1;
    }

    /**
     * A stacked speed slot holds all maxSpeed upgrades, e.g. 28 on a bus; any other slot holds
     * one.
     */
    public int perSlot(UpgradeType type) {
        return type == UpgradeType.SPEED && speedStacks ? maxSpeed : 1;
    }

    /**
     * Flag types allow at most one; typeAt reads zero as "no slot".
     */
    public int max(UpgradeType type) {
        return switch (type) {
            case SPEED -> maxSpeed;
            case CRAFTING -> crafting ? 1 : 0;
            case REDSTONE -> redstone ? 1 : 0;
            case FUZZY -> fuzzy ? 1 : 0;
            case TEMPER -> temper ? 1 : 0;
        };
    }
}
