// Stand-in for net.minecraft.world.level.block.AnvilBlock (the vanilla anvil): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * No FACING state here, unlike vanilla.
 */
public class AnvilBlock extends Block {
    public AnvilBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
