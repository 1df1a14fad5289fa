package com.dradavio.network;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;

/** Bounds-checked counts for payload decoders. */
final class PayloadCodecs {

    private PayloadCodecs() {}

    /**
     * Reads a list count and rejects anything outside {@code [0, max]}: a corrupt packet must
     * never drive a huge allocation or a long loop.
     */
    static int readCount(FriendlyByteBuf buf, int max) {
        // A negative result comes from a VarInt that overflowed into the sign bit; it is rejected
        // with the too-large case.
        int n = buf.readVarInt();
        // Throwing DecoderException rejects the packet during decoding, so the handler never runs
        // on it.
        if (n < 0 || n > max) throw new DecoderException(
                "List size " + n + " out of bounds [0, " + max + "]");
        return n;
    }
}
