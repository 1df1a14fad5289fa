// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (makes a block entity renderer): only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What a renderer may take when it is made. */
    class Context {
        private final EntityModelSet entityModels;

        public Context(EntityModelSet entityModels) {
            this.entityModels = entityModels;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return entityModels.bakeLayer(layer);
        }
    }
}
