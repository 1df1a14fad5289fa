// Stand-in for net.minecraft.data.AtlasIds (the ids of the texture atlases): only what the mod calls.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    private AtlasIds() {}

    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
}
