// Stand-in for net.minecraft.client.renderer.block.BlockModelResolver (fills a block model render state from the baked models): only what the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
    public void update(BlockModelRenderState output, BlockState state, BlockDisplayContext context) {
        output.state = state;
        output.parts.clear();
        Minecraft.getInstance().getModelManager().getBlockModelShaper().getBlockModel(state)
                .collectParts(RandomSource.create(42L), output.parts);
    }
}
