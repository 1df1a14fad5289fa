// Stand-in for net.neoforged.neoforge.transfer.resource.Resource (an immutable kind of transferable thing): only what the mod calls.
package net.neoforged.neoforge.transfer.resource;

public interface Resource {
    boolean isEmpty();
}
