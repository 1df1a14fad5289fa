// Stand-in for net.minecraft.world.level.block.RepeaterBlock (the vanilla redstone repeater): only what the mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RepeaterBlock extends DiodeBlock {
    public RepeaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<RepeaterBlock> codec() {
        return simpleCodec(RepeaterBlock::new);
    }
}
