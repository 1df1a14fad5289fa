package com.dradavio.blocks;

import net.minecraft.util.StringRepresentable;

/**
 * The shape of a jar stack: how many cells it spans along each horizontal side.
 */
public enum JarForm implements StringRepresentable {
    SINGLE("single", 1),
    GIGA("giga", 2),
    SUPER("super", 3);

    private final String name;
    private final int width;

    JarForm(String name, int width) {
        this.name = name;
        this.width = width;
    }

    /** Cells along X and Z. */
    public int width() {
        return width;
    }

    /** Jars per layer. */
    public int jars() {
        // Jars per layer is the width squared: SINGLE 1, GIGA 4, SUPER 9.
        return width * width;
    }

    @Override
    public String getSerializedName() {
        // The serialized name is the lowercase form stored in block states and saved data, so
        // renaming it breaks stored values.
        return name;
    }
}
