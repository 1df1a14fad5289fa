// Stand-in for net.minecraft.nbt.DoubleTag (an NBT double): only what the host's NBT needs.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    @Override
    public byte getId() { return TAG_DOUBLE; }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "d"; }
}
