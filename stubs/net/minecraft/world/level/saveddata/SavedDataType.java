// Stand-in for net.minecraft.world.level.saveddata.SavedDataType (id, factory and codec of saved data): only what the mod calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public record SavedDataType<T extends SavedData>(Identifier id, Function<SavedData.Context, T> constructor,
                                                 Function<SavedData.Context, Codec<T>> codec) {
}
