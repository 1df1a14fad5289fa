// Stand-in for net.minecraft.nbt.ByteTag (an NBT byte): only what the host's NBT needs.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "b"; }
}
