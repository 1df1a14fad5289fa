// Stand-in for net.minecraft.nbt.LongTag (an NBT long): only what the host's NBT needs.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    @Override
    public byte getId() { return TAG_LONG; }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "L"; }
}
