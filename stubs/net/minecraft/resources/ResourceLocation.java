// Stand-in for net.minecraft.resources.ResourceLocation (the older name of Identifier, still named by a few callers): only what the mod calls.
package net.minecraft.resources;

public class ResourceLocation extends Identifier {
    protected ResourceLocation(String namespace, String path) {
        super(namespace, path);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }
}
