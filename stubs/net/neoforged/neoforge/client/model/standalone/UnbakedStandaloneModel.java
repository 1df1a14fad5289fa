// Stand-in for net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel (a model baked outside block states): only what callers need.
package net.neoforged.neoforge.client.model.standalone;

@FunctionalInterface
public interface UnbakedStandaloneModel<T> {
    /** Bakes the model; the stand-in host has no model files to read. */
    T bake();
}
