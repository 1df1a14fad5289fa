// Stand-in for net.minecraft.world.level.block.ComparatorBlock (the vanilla redstone comparator): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * No MODE state here, unlike vanilla.
 */
public class ComparatorBlock extends DiodeBlock {
    public ComparatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<ComparatorBlock> codec() {
        return simpleCodec(ComparatorBlock::new);
    }
}
