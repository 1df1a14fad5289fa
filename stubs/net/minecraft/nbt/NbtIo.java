// Stand-in for net.minecraft.nbt.NbtIo (the gzip binary NBT file format): only what the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    /** Reads a gzip-compressed file holding one named root compound. */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            byte type = data.readByte();
            if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, got type " + type);
            data.readUTF();
            return (CompoundTag) readPayload(data, type, accounter, 0);
        }
    }

    /** Writes one root compound (named "") gzip-compressed, replacing the file. */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            writePayload(out, tag);
        }
    }

    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case EndTag e -> { }
            case ByteTag t -> out.writeByte(t.value());
            case ShortTag t -> out.writeShort(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case ByteArrayTag t -> {
                out.writeInt(t.getAsByteArray().length);
                out.write(t.getAsByteArray());
            }
            case IntArrayTag t -> {
                out.writeInt(t.getAsIntArray().length);
                for (int v : t.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag t -> {
                out.writeInt(t.getAsLongArray().length);
                for (long v : t.getAsLongArray()) out.writeLong(v);
            }
            case ListTag t -> {
                // The file format wants one element type per list; a mixed list is written with each
                // element wrapped in a compound under the empty key.
                byte type = t.isEmpty() ? Tag.TAG_END : t.get(0).getId();
                boolean mixed = t.stream().anyMatch(e -> e.getId() != type);
                out.writeByte(mixed ? Tag.TAG_COMPOUND : type);
                out.writeInt(t.size());
                for (Tag e : t) {
                    if (mixed) {
                        CompoundTag wrap = new CompoundTag();
                        wrap.put("", e);
                        writePayload(out, wrap);
                    } else {
                        writePayload(out, e);
                    }
                }
            }
            case CompoundTag t -> {
                for (String key : t.keySet()) {
                    Tag v = t.get(key);
                    out.writeByte(v.getId());
                    out.writeUTF(key);
                    writePayload(out, v);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Unknown NBT tag " + tag);
        }
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter acc, int depth) throws IOException {
        // Nesting past 512 levels fails here with an IOException; the game counts depth in its
        // NbtAccounter and throws an unchecked exception from there.
        if (depth > 512) throw new IOException("NBT nested too deeply");
        switch (type) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(1); return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(2); return new ShortTag(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(4); return new IntTag(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(8); return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(4); return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(8); return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(2L + s.length());
                return new StringTag(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                int n = length(in, acc, 1);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = length(in, acc, 4);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = length(in, acc, 8);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = length(in, acc, 4);
                List<Tag> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(unwrap(readPayload(in, elementType, acc, depth + 1)));
                return new ListTag(list);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    acc.accountBytes(2L + key.length());
                    map.put(key, readPayload(in, t, acc, depth + 1));
                }
                return new CompoundTag(map);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    /** A compound holding only the empty key stands for a mixed list's element. */
    private static Tag unwrap(Tag t) {
        return t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t;
    }

    private static int length(DataInput in, NbtAccounter acc, int elementBytes) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        acc.accountBytes(4L + (long) n * elementBytes);
        return n;
    }
}
