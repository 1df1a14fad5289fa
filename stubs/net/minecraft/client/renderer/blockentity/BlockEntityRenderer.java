// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer (draws a block entity from its render state): only what callers need.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    S createRenderState();

    /** Copies what the frame needs from the block entity into {@code state}. */
    default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPosition) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        // With no level, light here is 0, whereas the game falls back to full bright.
        state.lightCoords = blockEntity.getLevel() == null ? 0
                : LevelRenderer.getLightCoords(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);

    default int getViewDistance() {
        return 64;
    }

    default boolean shouldRender(T blockEntity, Vec3 cameraPosition) {
        double d = getViewDistance();
        return Vec3.atCenterOf(blockEntity.getBlockPos()).distanceToSqr(cameraPosition) < d * d;
    }

    default AABB getRenderBoundingBox(T blockEntity) {
        return new AABB(blockEntity.getBlockPos());
    }
}
