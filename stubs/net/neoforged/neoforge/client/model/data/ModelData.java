// Stand-in for net.neoforged.neoforge.client.model.data.ModelData (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}
