package com.dradavio.security;

/**
 * Permissions are bit masks; {@link #test} checks one action against a combined mask.
 */
public enum SecurityPermission {
    INSERT(1),
    EXTRACT(2),
    CRAFT(4),
    BUILD(8);

    public final int mask;

    SecurityPermission(int mask) {
        this.mask = mask;
    }

    /** Mask with every permission set. */
    public static final int ALL = INSERT.mask | EXTRACT.mask | CRAFT.mask | BUILD.mask;

    public boolean test(int permissions) {
        // True if any bit of this permission's mask is set; for example 5 (INSERT and CRAFT)
        // passes CRAFT but fails EXTRACT.
        return (permissions & mask) != 0;
    }
}
