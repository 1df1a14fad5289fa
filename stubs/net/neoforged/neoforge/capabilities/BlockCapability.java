// Stand-in for net.neoforged.neoforge.capabilities.BlockCapability (a capability looked up at a block position): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final Identifier name;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> byBlock = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> byBlockEntity = new HashMap<>();

    private BlockCapability(Identifier name) { this.name = name; }

    @SuppressWarnings("unused")
    public static <T, C> BlockCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        // Each call makes a new capability and ignores both classes, whereas NeoForge returns one
        // shared capability per name.
        return new BlockCapability<>(name);
    }

    public static <T> BlockCapability<T, @Nullable Direction> createSided(Identifier name, Class<T> typeClass) {
        return new BlockCapability<>(name);
    }

    public Identifier name() { return name; }

    void register(IBlockCapabilityProvider<T, C> provider, Block block) {
        byBlock.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    void register(ICapabilityProvider<BlockEntity, C, T> provider, BlockEntityType<?> type) {
        byBlockEntity.computeIfAbsent(type, b -> new ArrayList<>()).add(provider);
    }

    /** The first non-null answer: block providers first, then those of the block entity's type. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity be, C context) {
        if (state == null) state = level.getBlockState(pos);
        // Providers for the block are always tried before those for the block entity's type here,
        // whereas NeoForge keeps one list per block in registration order.
        List<IBlockCapabilityProvider<T, C>> blockProviders = byBlock.get(state.getBlock());
        if (blockProviders != null) {
            if (be == null) be = level.getBlockEntity(pos);
            for (IBlockCapabilityProvider<T, C> p : blockProviders) {
                T t = p.getCapability(level, pos, state, be, context);
                if (t != null) return t;
            }
        }
        if (!state.hasBlockEntity()) return null;
        if (be == null) be = level.getBlockEntity(pos);
        if (be == null) return null;
        List<ICapabilityProvider<BlockEntity, C, T>> beProviders = byBlockEntity.get(be.getType());
        if (beProviders == null) return null;
        for (ICapabilityProvider<BlockEntity, C, T> p : beProviders) {
            T t = p.getCapability(be, context);
            if (t != null) return t;
        }
        return null;
    }

    @Override
    public String toString() { return "BlockCapability[" + name + "]"; }
}
