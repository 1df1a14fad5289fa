// Stand-in for net.neoforged.neoforge.client.model.DelegateBlockStateModel (host API, not served by any registry): only what the mod calls.
package net.neoforged.neoforge.client.model;

public class DelegateBlockStateModel {
}
