// Stand-in for snownee.jade.api.IWailaClientRegistration (tooltip components by block class): only what the mod calls.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
