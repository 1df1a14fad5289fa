// Stand-in for net.minecraft.network.codec.ByteBufCodecs (the basic stream codecs over a netty ByteBuf): only what the mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> Utf8String.write(buf, s, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    /** A presence flag, then the value. */
    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /** A VarInt count, then the elements. */
    static <V> StreamCodec.CodecOperation<ByteBuf, V, List<V>> list() {
        return codec -> StreamCodec.of((buf, list) -> {
            VarInt.write(buf, list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int n = VarInt.read(buf);
            if (n < 0 || n > buf.readableBytes()) throw new DecoderException("Bad list size " + n);
            List<V> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(codec.decode(buf));
            return out;
        });
    }

    /** An element of the buffer's registry, sent by its id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        // Writes the element's id as a text string. The game's registry codec writes the element's
        // numeric registry id as a VarInt instead, so bytes made by this stub do not match the
        // game's. The same applies to the holder and holder-set codecs below, which build on this
        // one.
        return StreamCodec.of((buf, value) -> {
            Identifier id = buf.registryAccess().<T>lookupOrThrow(key).getKey(value);
            if (id == null) throw new IllegalStateException("Unregistered value in " + key + ": " + value);
            Utf8String.write(buf, id.toString(), MAX_STRING_LENGTH);
        }, buf -> {
            Identifier id = Identifier.parse(Utf8String.read(buf, MAX_STRING_LENGTH));
            T value = buf.registryAccess().<T>lookupOrThrow(key).getValue(id);
            if (value == null) throw new DecoderException("Unknown id in " + key + ": " + id);
            return value;
        });
    }

    /** A holder of the buffer's registry, sent by its element's id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        StreamCodec<RegistryFriendlyByteBuf, T> values = registry(key);
        return StreamCodec.of((buf, holder) -> values.encode(buf, holder.value()),
                buf -> buf.registryAccess().<T>lookupOrThrow(key).wrapAsHolder(values.decode(buf)));
    }

    /** 0 and a tag id for a tag, otherwise size + 1 and the elements. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, HolderSet<T>> holderSet(ResourceKey<? extends Registry<T>> key) {
        StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holders = holderRegistry(key);
        return StreamCodec.of((buf, set) -> {
            Optional<TagKey<T>> tag = set.unwrapKey();
            if (tag.isPresent()) {
                VarInt.write(buf, 0);
                Utf8String.write(buf, tag.get().location().toString(), MAX_STRING_LENGTH);
            } else {
                VarInt.write(buf, set.size() + 1);
                for (Holder<T> h : set) holders.encode(buf, h);
            }
        }, buf -> {
            int n = VarInt.read(buf) - 1;
            if (n == -1) {
                Identifier id = Identifier.parse(Utf8String.read(buf, MAX_STRING_LENGTH));
                return buf.registryAccess().<T>lookupOrThrow(key).getOrThrow(TagKey.create(key, id));
            }
            List<Holder<T>> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(holders.decode(buf));
            return HolderSet.direct(list);
        });
    }
}
