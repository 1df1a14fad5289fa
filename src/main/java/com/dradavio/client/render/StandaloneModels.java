/*
 * Declares a fixed set of golem_logix block models that are not tied to any block state and
 * registers them when NeoForge fires its client standalone-model event. Each public identifier is
 * added to KEYS when the class initializes, and register later turns every key into a
 * quad-collection model. Later, quads looks up the baked quads by identifier, and render emits
 * them with one tint, light and overlay.
 */
package com.dradavio.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

@EventBusSubscriber(modid = "golem_logix", value = Dist.CLIENT)
public final class StandaloneModels {
    /**
     * Must stay declared above the identifier fields: static initializers run in textual order,
     * and add writes to this map. LinkedHashMap keeps registration in declaration order.
     */
    private static final Map<Identifier, StandaloneModelKey<QuadCollection>> KEYS = new LinkedHashMap<>();
    private static final QuadInstance INSTANCE = new QuadInstance();

    public static final Identifier FIN = add("block/cooling_coprocessor_fin");
    public static final Identifier DIODE_WHEEL = add("block/cryo_diode_wheel");
    public static final Identifier TURBINE = add("block/golem_interface_turbine");
    public static final Identifier PENDULUM = add("block/golem_interface_pendulum");
    public static final Identifier ATLANT_HEAD = add("block/atlas_atlant_head");

    public static final Identifier PLUG_BASIC = add("block/basic_snow_pipe_plug");
    public static final Identifier PLUG_DENSE = add("block/dense_frost_pipe_plug");
    public static final Identifier DOCK_BASIC = add("block/basic_snow_pipe_dock");
    public static final Identifier DOCK_DENSE = add("block/dense_frost_pipe_dock");
    public static final Identifier LAMP_BASIC = add("block/basic_snow_pipe_lamp");
    public static final Identifier LAMP_DENSE = add("block/dense_frost_pipe_lamp");
    public static final Identifier LAMP_BASIC_WIDE = add("block/basic_snow_pipe_lamp_wide");
    public static final Identifier LAMP_DENSE_WIDE = add("block/dense_frost_pipe_lamp_wide");

    private StandaloneModels() {
    }

    private static Identifier add(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("golem_logix", path);
        // The key is stored under the same identifier that is returned, so callers use the
        // identifier alone as the handle.
        KEYS.put(id, new StandaloneModelKey<>(id::toString));
        return id;
    }

    @SubscribeEvent
    public static void register(ModelEvent.RegisterStandalone event) {
        // Each model is registered to load its quads from the model at its own identifier, for
        // example golem_logix:block/cooling_coprocessor_fin.
        KEYS.forEach((id, key) -> event.register(key, SimpleUnbakedStandaloneModel.quadCollection(id)));
    }

    public static List<BakedQuad> quads(Identifier model) {
        StandaloneModelKey<QuadCollection> key = KEYS.get(model);
        // Gives an empty list both for an identifier never passed to add and when the model
        // manager returns no model for the key, so render then draws nothing.
        QuadCollection q = key == null ? null
                : Minecraft.getInstance().getModelManager().getStandaloneModel(key);
        return q == null ? List.of() : q.getAll();
    }

    public static void render(PoseStack.Pose pose, VertexConsumer buffer, Identifier model,
                              float r, float g, float b, int light, int overlay) {
        render(pose, buffer, quads(model), r, g, b, light, overlay);
    }

    public static void render(PoseStack.Pose pose, VertexConsumer buffer, List<BakedQuad> quads,
                              float r, float g, float b, int light, int overlay) {
        // The shared instance is fully rewritten (color with alpha 1, light, overlay) before any
        // quad is emitted, so settings from an earlier call never carry over.
        INSTANCE.setColor(ARGB.colorFromFloat(1F, r, g, b));
        INSTANCE.setLightCoords(light);
        INSTANCE.setOverlayCoords(overlay);
        for (BakedQuad quad : quads) {
            buffer.putBakedQuad(pose, quad, INSTANCE);
        }
    }
}
