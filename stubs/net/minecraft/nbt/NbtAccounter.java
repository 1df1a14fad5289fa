// Stand-in for net.minecraft.nbt.NbtAccounter (a size budget while reading NBT): only what the mod calls.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("NBT tag is too big: " + usage + " > " + quota + " bytes");
    }
}
