// Stand-in host side of Jade: keeps what a plugin registers and builds the tooltip of a looked-at block
// (server data providers first, into one compound, then the client components, in registration order).
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.config.IPluginConfig;

public class JadeRegistrations implements IWailaCommonRegistration, IWailaClientRegistration {
    public record Entry<P>(P provider, Class<? extends Block> blockClass) {}

    public static final IPluginConfig CONFIG = new IPluginConfig() {};

    public final List<Entry<IServerDataProvider<BlockAccessor>>> dataProviders = new ArrayList<>();
    public final List<Entry<IBlockComponentProvider>> components = new ArrayList<>();

    @Override
    public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> blockClass) {
        dataProviders.add(new Entry<>(provider, blockClass));
    }

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        components.add(new Entry<>(provider, blockClass));
    }

    /** The server data Jade would send for this block (each provider whose class matches and that wants data). */
    public CompoundTag serverData(Level serverLevel, BlockPos pos) {
        CompoundTag data = new CompoundTag();
        BlockAccessor accessor = BlockAccessor.of(serverLevel, pos, data);
        Block block = accessor.getBlock();
        for (Entry<IServerDataProvider<BlockAccessor>> e : dataProviders) {
            // Matched on the block, with no block entity required; Jade gathers server data only
            // for a present block entity.
            if (e.blockClass().isInstance(block) && e.provider().shouldRequestData(accessor)) {
                e.provider().appendServerData(data, accessor);
            }
        }
        return data;
    }

    /** The tooltip shown on the client for this block, given the server data that arrived. */
    public Tooltip tooltip(Level clientLevel, BlockPos pos, CompoundTag serverData) {
        Tooltip tooltip = new Tooltip();
        BlockAccessor accessor = BlockAccessor.of(clientLevel, pos, serverData);
        Block block = accessor.getBlock();
        // Registration order here; Jade orders tooltip providers by priority.
        for (Entry<IBlockComponentProvider> e : components) {
            if (e.blockClass().isInstance(block)) e.provider().appendTooltip(tooltip, accessor, CONFIG);
        }
        return tooltip;
    }

    /** Both halves on one level (the integrated server's view). */
    public Tooltip tooltip(Level level, BlockPos pos) {
        return tooltip(level, pos, serverData(level, pos));
    }
}
