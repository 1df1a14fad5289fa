// Stand-in for net.minecraft.client.renderer.chunk.ChunkSectionLayer (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.chunk;

public class ChunkSectionLayer {
}
