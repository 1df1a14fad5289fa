// Stand-in for snownee.jade.api.IServerDataProvider (gathers server-side data for a looked-at target): only what the mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

public interface IServerDataProvider<T> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);

    default boolean shouldRequestData(T accessor) {
        return true;
    }
}
