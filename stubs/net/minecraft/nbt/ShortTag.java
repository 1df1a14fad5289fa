// Stand-in for net.minecraft.nbt.ShortTag (an NBT short): only what the host's NBT needs.
package net.minecraft.nbt;

public record ShortTag(short value) implements NumericTag {
    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "s"; }
}
