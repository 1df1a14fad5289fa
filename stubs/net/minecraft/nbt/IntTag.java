// Stand-in for net.minecraft.nbt.IntTag (an NBT int): only what the host's NBT needs.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + ""; }
}
