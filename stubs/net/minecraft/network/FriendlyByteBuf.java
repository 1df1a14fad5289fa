// Stand-in for net.minecraft.network.FriendlyByteBuf (a netty ByteBuf with the game's value writers): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.core.BlockPos;

import java.util.UUID;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(this, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(this);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(this, value, maxLength);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(this, maxLength);
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }
}
