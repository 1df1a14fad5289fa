// Stand-in for net.minecraft.nbt.NumericTag (an NBT number of any width): only what the host's NBT needs.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    /** The value as its own boxed width (Byte, Short, Integer, Long, Float or Double). */
    Number box();

    @Override
    default Tag copy() { return this; }
}
