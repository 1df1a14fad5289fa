// Stand-in for net.minecraft.client.renderer.block.dispatch.BlockStateModelPart (one part of a block model: quads per face): only what the mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;

import org.jetbrains.annotations.Nullable;

public interface BlockStateModelPart {
    /** The quads culled by {@code direction}, or the unculled ones for null. */
    List<BakedQuad> getQuads(@Nullable Direction direction);

    @Deprecated
    boolean useAmbientOcclusion();

    default TriState ambientOcclusion() {
        return useAmbientOcclusion() ? TriState.DEFAULT : TriState.FALSE;
    }

    Material.Baked particleMaterial();

    int materialFlags();
}
