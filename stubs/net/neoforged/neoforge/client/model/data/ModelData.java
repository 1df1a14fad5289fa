// Stand-in for net.neoforged.neoforge.client.model.data.ModelData (extra data a model is drawn with): only what the mod calls.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
