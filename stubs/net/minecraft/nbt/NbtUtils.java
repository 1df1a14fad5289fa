// Stand-in for net.minecraft.nbt.NbtUtils (block states to and from NBT): only what the mod calls.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** {Name: "ns:block", Properties: {name: value, ...}} (Properties left out when the block has none). */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                props.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    /** Air for a missing or unknown block; unknown properties or values are skipped. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Optional<String> name = tag.getString("Name");
        if (name.isEmpty()) return Blocks.AIR.defaultBlockState();
        Identifier id = Identifier.tryParse(name.get());
        Optional<? extends Holder<Block>> holder = id == null ? Optional.empty()
                : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String key : props.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property != null) state = withValue(state, property, props.getStringOr(key, ""));
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        // A value the property cannot parse leaves the state as it was, with no message; the
        // game's NbtUtils also logs a warning for it.
        Optional<T> value = property.getValue(text);
        return value.isPresent() ? state.setValue(property, value.get()) : state;
    }
}
