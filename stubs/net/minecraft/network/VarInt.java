// Stand-in for net.minecraft.network.VarInt (7-bit groups, low first, high bit = more): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

public final class VarInt {
    private VarInt() {
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
