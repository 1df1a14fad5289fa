// Stand-in for net.minecraft.client.renderer.entity.state.EntityRenderState (what an entity is drawn from): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EntityRenderState {
    public int lightCoords;
    public int outlineColor;
    public float shadowRadius;
    public final List<ShadowPiece> shadowPieces = new ArrayList<>();
    @Nullable public Component nameTag;

    /** One block face the entity's shadow falls on. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
