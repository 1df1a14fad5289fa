// Stand-in for net.minecraft.client.renderer.block.BlockAndTintGetter (a block view models are drawn against): only what the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
}
