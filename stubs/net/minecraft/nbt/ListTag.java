// Stand-in for net.minecraft.nbt.ListTag (an NBT list; elements may be of mixed types): only what the mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    ListTag(List<Tag> list) { this.list = list; }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public Tag get(int i) { return list.get(i); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int i, Tag t) { return list.set(i, Objects.requireNonNull(t)); }

    @Override
    public void add(int i, Tag t) { list.add(i, Objects.requireNonNull(t)); }

    @Override
    public Tag remove(int i) { return list.remove(i); }

    /** The compound at i, or a new empty one when it is missing or not a compound. */
    public CompoundTag getCompoundOrEmpty(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
