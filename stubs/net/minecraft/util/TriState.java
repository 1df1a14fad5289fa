// Stand-in for net.minecraft.util.TriState (yes, no or unset): only what the mod calls.
package net.minecraft.util;

public enum TriState {
    TRUE, FALSE, DEFAULT
}
