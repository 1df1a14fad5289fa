// Stand-in for net.minecraft.nbt.FloatTag (an NBT float): only what the host's NBT needs.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "f"; }
}
