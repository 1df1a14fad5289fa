package com.dradavio.blocks;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * The face a provider pushes output through, or "all" for no face restriction.
 */
public enum ProviderOutput implements StringRepresentable {
    ALL("all", null),
    DOWN("down", Direction.DOWN),
    UP("up", Direction.UP),
    NORTH("north", Direction.NORTH),
    SOUTH("south", Direction.SOUTH),
    WEST("west", Direction.WEST),
    EAST("east", Direction.EAST);

    /**
     * This values() array is cached once, because each values() call returns a new copy.
     */
    private static final ProviderOutput[] VALUES = values();

    private final String name;
    @Nullable
    private final Direction direction;

    ProviderOutput(String name, @Nullable Direction direction) {
        this.name = name;
        this.direction = direction;
    }

    /** The face to push through, or {@code null} for "all". */
    @Nullable
    public Direction direction() {
        return direction;
    }

    /** The next mode, wrapping. */
    public ProviderOutput next() {
        // The modes cycle in declaration order, with EAST going back to ALL.
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    /** The mode naming a given face, or {@link #ALL} for none. */
    public static ProviderOutput of(@Nullable Direction d) {
        if (d == null) return ALL;
        return switch (d) {
            case DOWN -> DOWN;
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
        };
    }

    /** By ordinal, wrapped. */
    public static ProviderOutput byId(int id) {
        // floorMod keeps negative ids in range: -1 gives EAST, and 7 gives ALL.
        return VALUES[Math.floorMod(id, VALUES.length)];
    }

    public String key() {
        return "gui.golem_logix.provider.output." + name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
