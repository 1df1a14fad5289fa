// Stand-in for net.minecraft.client.renderer.chunk.ChunkSectionLayer (the block render layers): only what the mod calls.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}
