// Stand-in for snownee.jade.api.IWailaCommonRegistration (server data providers by block class): only what the mod calls.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaCommonRegistration {
    /**
     * Jade takes a block entity class here, not a block class.
     */
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> blockClass);
}
