// Stand-in for net.neoforged.neoforge.client.event.EntityRenderersEvent (mod bus: renderer and model-layer registration):
// each registration is kept so the client (and tests) can read it. (Interim form until the renderer/model-layer types exist.)
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider> blockEntityRenderers = new LinkedHashMap<>();

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider provider) {
            if (blockEntityRenderers.putIfAbsent(type, provider) != null)
                throw new IllegalArgumentException("Block entity type " + type + " already has a renderer");
        }

        public Map<BlockEntityType<?>, BlockEntityRendererProvider> blockEntityRenderers() {
            return Collections.unmodifiableMap(blockEntityRenderers);
        }
    }

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<Object, Supplier<?>> layers = new LinkedHashMap<>();

        public <L, D> void registerLayerDefinition(L layer, Supplier<D> definition) {
            if (layers.putIfAbsent(layer, definition) != null)
                throw new IllegalArgumentException("Model layer " + layer + " is already registered");
        }

        public Map<Object, Supplier<?>> layerDefinitions() {
            return Collections.unmodifiableMap(layers);
        }
    }
}
