// Stand-in for net.minecraft.nbt.StringTag (an NBT string): only what the host's NBT needs.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    @Override
    public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
