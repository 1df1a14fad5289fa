// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (finds an entity's renderer; every entity gets a plain one here): only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Hands every entity one shared renderer that only fills light coordinates and draws nothing,
 * where Minecraft picks the renderer registered for the entity's type.
 */
public class EntityRenderDispatcher {
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>() {
        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    };

    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return plain;
    }

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate(x, y, z);
        ((EntityRenderer<?, S>) (EntityRenderer<?, ?>) plain).submit(state, pose, collector, camera);
        pose.popPose();
    }
}
