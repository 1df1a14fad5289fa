// Stand-in for net.minecraft.client.resources.model.ResolvableModel (a model naming the models it needs): only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    interface Resolver {
        void markDependency(Identifier model);
    }
}
