package com.dradavio.client.render;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Render types for glowing overlays: full-bright textures added on top of what is behind them
 * (additive blend, no depth write), so holograms and vortices brighten instead of covering.
 * With a shader pack active the custom pipeline is swapped for vanilla's eyes type, which packs
 * know how to draw.
 */
public final class GlowTypes {

    /** The entity pipeline with additive blending and no depth write; registered in RegisterRenderPipelinesEvent. */
    public static final RenderPipeline ADDITIVE_EYES = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("golem_logix", "pipeline/additive_eyes"))
            .withBlend(BlendFunction.ADDITIVE)
            .withDepthWrite(false)
            .build();

    /** One render type per texture, made on first use. */
    private static final Map<Identifier, RenderType> GLOW = new ConcurrentHashMap<>();

    /** Iris (and Oculus, which shares its API) report whether a pack is in use; absent mods mean no pack. */
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";
    /**
     * These stay null when the Iris API is missing or has failed.
     */
    private static Method irisInstance;
    private static Method irisInUse;
    private static boolean irisLooked;

    private GlowTypes() {
    }

    /** An additive, full-bright render type for {@code texture}. */
    public static RenderType glow(Identifier texture) {
        // This is checked on every call rather than cached in GLOW, so turning a pack on or off
        // changes the type on the next draw.
        if (shaderPackActive()) return RenderTypes.eyes(texture);
        // One render type is built per texture and reused after that. All of them share the same
        // name.
        return GLOW.computeIfAbsent(texture, t -> RenderType.create("golem_logix_glow",
                RenderSetup.builder(ADDITIVE_EYES).withTexture("Sampler0", t).createRenderSetup()));
    }

    /** Whether a shader pack is drawing the world, as Iris or Oculus report it; false when neither is installed. */
    public static boolean shaderPackActive() {
        // The flag is set before the attempt, so a failed lookup is not retried.
        if (!irisLooked) {
            irisLooked = true;
            try {
                // Without Iris or Oculus this throws ClassNotFoundException, which is caught and
                // means no pack.
                Class<?> api = Class.forName(IRIS_API);
                irisInstance = api.getMethod("getInstance");
                irisInUse = api.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError e) {
                irisInstance = null;
                irisInUse = null;
            }
        }
        if (irisInstance == null) return false;
        try {
            // getInstance is static, hence the null receiver. A null result fails to unbox and
            // lands in the RuntimeException catch.
            return (Boolean) irisInUse.invoke(irisInstance.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // An API that fails once is treated as absent from then on.
            irisInstance = null;
            return false;
        }
    }
}
