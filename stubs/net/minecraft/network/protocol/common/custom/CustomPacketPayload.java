// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload (a mod's network message): only what the mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id a payload kind is registered and sent under. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
