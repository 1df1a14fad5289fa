// Stand-in for net.neoforged.neoforge.client.event.ModelEvent (mod bus: model loading and baking): only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel;

public abstract class ModelEvent extends Event {
    protected ModelEvent() {
    }

    /** After the models are baked: listeners may replace entries of the result. */
    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final ModelBakery.BakingResult bakingResult;
        private final Function<Identifier, TextureAtlasSprite> textureGetter;

        public ModifyBakingResult(ModelBakery.BakingResult bakingResult, Function<Identifier, TextureAtlasSprite> textureGetter) {
            this.bakingResult = bakingResult;
            this.textureGetter = textureGetter;
        }

        public ModelBakery.BakingResult getBakingResult() {
            return bakingResult;
        }

        /** Sprites of the block atlas by name. */
        public Function<Identifier, TextureAtlasSprite> getTextureGetter() {
            return textureGetter;
        }
    }

    /** Standalone models (not tied to a block state or item) to load and bake. */
    public static class RegisterStandalone extends ModelEvent implements IModBusEvent {
        private final Map<StandaloneModelKey<?>, UnbakedStandaloneModel<?>> models = new LinkedHashMap<>();

        public <T> void register(StandaloneModelKey<T> key, UnbakedStandaloneModel<T> model) {
            if (models.putIfAbsent(key, model) != null) throw new IllegalArgumentException("Standalone model " + key + " is already registered");
        }

        public Map<StandaloneModelKey<?>, UnbakedStandaloneModel<?>> registered() {
            return Collections.unmodifiableMap(models);
        }
    }
}
