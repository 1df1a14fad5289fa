// Stand-in for net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel (a standalone model read from one model file): only what the mod calls.
package net.neoforged.neoforge.client.model.standalone;

import java.util.function.Function;

import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;

public final class SimpleUnbakedStandaloneModel<T> implements UnbakedStandaloneModel<T> {
    private final Identifier model;
    private final Function<Identifier, T> baker;

    private SimpleUnbakedStandaloneModel(Identifier model, Function<Identifier, T> baker) {
        this.model = model;
        this.baker = baker;
    }

    /** The model's quads; no model file ships here, so the collection bakes empty. */
    public static SimpleUnbakedStandaloneModel<QuadCollection> quadCollection(Identifier model) {
        return new SimpleUnbakedStandaloneModel<>(model, id -> QuadCollection.EMPTY);
    }

    @Override
    public T bake() {
        return baker.apply(model);
    }
}
