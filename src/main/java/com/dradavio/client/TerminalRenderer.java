/*
 * Block-entity renderer for terminals that sends each frame to the hoist or forge renderer, chosen
 * by the block class. It draws nothing until the entity has a level and its block state carries
 * both the active and facing properties, and it passes those two values on.
 */
package com.dradavio.client;

import com.dradavio.blockentity.TerminalBlockEntity;
import com.dradavio.blocks.AnalogTerminalBlock;
import com.dradavio.blocks.CraftingTerminalBlock;
import com.dradavio.blocks.GolemProperties;
import com.dradavio.client.render.LegacyBer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

public class TerminalRenderer extends LegacyBer<TerminalBlockEntity> {

    /**
     * The context is not used; the delegate renderers are called statically.
     */
    public TerminalRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        return 24;
    }

    @Override
    public void render(TerminalBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (be.getLevel() == null) {
            return;
        }
        BlockState state = be.getBlockState();
        // States without both properties are skipped, because getValue on a missing property would
        // throw.
        if (!state.hasProperty(GolemProperties.ACTIVE) || !state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return;
        }
        boolean active = state.getValue(GolemProperties.ACTIVE);
        // The checks above guarantee both properties exist, so these reads succeed.
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // Analog terminals use the hoist renderer, crafting terminals the forge renderer;
        // other terminals draw nothing here.
        if (state.getBlock() instanceof AnalogTerminalBlock) {
            HoistTerminalRenderer.render(be, partialTick, pose, buffers, light, facing, active);
        } else if (state.getBlock() instanceof CraftingTerminalBlock) {
            ForgeTerminalRenderer.render(be, partialTick, pose, buffers, light, facing, active);
        }
    }

}
