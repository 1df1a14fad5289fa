// Stand-in for net.neoforged.neoforge.transfer.resource.ResourceStack (a resource with an amount): only what the mod calls.
package net.neoforged.neoforge.transfer.resource;

public record ResourceStack<T extends Resource>(T resource, int amount) {
    public boolean isEmpty() {
        return resource.isEmpty() || amount <= 0;
    }
}
