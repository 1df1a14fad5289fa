// Stand-in for net.minecraft.core.UUIDUtil (UUID codecs): only what the mod calls.
package net.minecraft.core;

import java.util.List;
import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Splits a UUID into four ints, masking the low halves so they stay unsigned; the codec here is an
 * int list, where the game's uses an int stream.
 */
public final class UUIDUtil {
    /** A UUID as four ints, most significant first. */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(UUIDUtil::fromInts, UUIDUtil::toInts);

    /** Two longs, most significant first. */
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, id) -> {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }

    private static DataResult<UUID> fromInts(List<Integer> ints) {
        if (ints.size() != 4) return DataResult.error(() -> "A UUID needs 4 ints, got " + ints.size());
        long most = (long) ints.get(0) << 32 | ints.get(1) & 0xFFFFFFFFL;
        long least = (long) ints.get(2) << 32 | ints.get(3) & 0xFFFFFFFFL;
        return DataResult.success(new UUID(most, least));
    }

    private static List<Integer> toInts(UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        return List.of((int) (most >> 32), (int) most, (int) (least >> 32), (int) least);
    }
}
