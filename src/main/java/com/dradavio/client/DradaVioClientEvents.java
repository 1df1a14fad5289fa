/*
 * Client-side event handlers that keep the mod's client state in step with the game and register
 * its visual content. One handler runs every client tick and advances the pooled render buffers
 * and the stale-light state. Two other handlers reset static caches in other classes: one on
 * leaving a world, one after resources reload, so that nothing built for an old world or old
 * resource set is reused. The remaining handlers run during client startup and register block
 * entity renderers, menu screens, a render pipeline, a model layer, models, key mappings and a HUD
 * layer.
 */
package com.dradavio.client;

import com.dradavio.client.book.BookModel;
import com.dradavio.client.ghost.GhostHud;
import com.dradavio.client.ghost.GhostProjection;
import com.dradavio.client.ghost.GolemKeys;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.GlowTypes;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModFluids;
import com.dradavio.init.ModMenus;
import com.dradavio.system.StaleLight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.fluid.FluidTintSource;

@EventBusSubscriber(modid = "golem_logix", value = Dist.CLIENT)
public class DradaVioClientEvents {

    /**
     * Fires once per client tick, after the vanilla tick work has run.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The buffers are ticked before the level check, so they advance even when no world is
        // loaded.
        BerBuffers.clientTick();
        // The level is null whenever the client is outside a world, for example on the title
        // screen or while connecting.
        ClientLevel level = Minecraft.getInstance().level;
        // StaleLight is only ticked while a level exists, because its tick needs a ClientLevel to
        // work on.
        if (level != null) StaleLight.clientTick(level);
    }

    /** Drop every client-side cache tied to the world that's going away. */
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // StaleLight keeps client state that the tick handler above stops updating once the level
        // goes null, so it is cleared explicitly here.
        StaleLight.forgetClient();
        GhostProjection.clear();
        HammerClientEvents.reset();
        PipeRunners.clear();
        SnowPipeRenderer.clearCaches();
        // BookModel is also invalidated on resource reload. A world exit and a reload each drop it
        // independently.
        BookModel.invalidate();
        // Release the pooled render buffers too.
        BerBuffers.clearPool();
    }

    /**
     * Client resource reload: invalidate every cached bake that closed over the
     * old resources.
     */
    @SubscribeEvent
    public static void onResourceReload(ClientResourceLoadFinishedEvent event) {
        // Only the classes listed here are refreshed when resources change. A renderer or puppet
        // that starts caching a bake has to be added to this list, or it will keep drawing
        // geometry from the old resources.
        BookModel.invalidate();
        // CopperGolemPuppet is cleared here and also supplies the model layer registered in
        // registerLayers.
        CopperGolemPuppet.invalidate();
        SnowmanPuppet.invalidate();
        InterfaceRenderer.clearBaked();
        SnowPipeRenderer.clearBaked();
        AtlasCoreRenderer.clearBaked();
        DriveBayRenderer.clearBaked();
        AtlantHeadRenderer.clearBaked();
        CoolingCoprocessorRenderer.clearBaked();
        CryoDiodeRenderer.clearBaked();
        CryoMainframeRenderer.clearBaked();
        ManaSaturatorRenderer.clearBaked();
        HoistTerminalRenderer.clearBaked();
        ForgeTerminalRenderer.clearBaked();
        SecurityTerminalRenderer.clearBaked();
        CryoCalculatorRenderer.clearBaked();
        PatternEncoderRenderer.clearBaked();
    }

    /**
     * Binds each block entity type to the constructor of its renderer. The game calls each
     * constructor with the context it supplies when it builds its block entity renderers.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each get() reads the registered block entity type, so this handler relies on block
        // entity registration having completed before the event fires.
        event.registerBlockEntityRenderer(ModBlockEntities.MANA_SATURATOR.get(), ManaSaturatorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ATLAS_CORE.get(), AtlasCoreRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SNOW_PIPE.get(), SnowPipeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COPPER_DRIVE_BAY.get(), DriveBayRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TERMINAL.get(), TerminalRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CRYO_CALCULATOR.get(), CryoCalculatorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COOLING_COPROCESSOR.get(), CoolingCoprocessorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.RECIPE_MONITOR.get(), RecipeMonitorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CHANNEL_COUNTER.get(), ChannelCounterRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.COPPER_TANK.get(), CopperTankRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.FORMATION_BUS.get(), FormationBusRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ANNIHILATION_BUS.get(), AnnihilationBusRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.INTERFACE.get(), InterfaceRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ATLANT_HEAD.get(), AtlantHeadRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CRYO_MAINFRAME.get(), CryoMainframeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ETERNAL_FROST_RESONATOR.get(), EternalFrostResonatorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CARD_CATALOG.get(), CardCatalogRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SCHEMATIC_CONCENTRATOR.get(), ConcentratorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.TELEGRAPH.get(), TelegraphRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CRYO_JAR.get(), CryoJarRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.DISTILLATION_TOWER.get(), DistillationTowerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CRYO_MIXER.get(), CryoMixerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CRYO_PUMP.get(), CryoPumpRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.VIS_CONDENSER.get(), VisCondenserRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.ESSENTIA_CAULDRON.get(), EssentiaCauldronRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.PROMETHEUS_CAGE.get(), PrometheusCageRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.OUIJA_BOARD.get(), OuijaBoardRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.PERISCOPE.get(), PeriscopeEyeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STOCK_MANOMETER.get(), StockManometerRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.STOCK_REQUESTER.get(), StockRequesterRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.CRYO_DIODE.get(), CryoDiodeRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.SECURITY_TERMINAL.get(), SecurityTerminalRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.PATTERN_ENCODER.get(), PatternEncoderRenderer::new);
    }

    /** Registers the additive glow render pipeline. */
    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        // The pipeline must be registered here before any render type built on it can be used to
        // draw.
        event.registerPipeline(GlowTypes.ADDITIVE_EYES);
    }

    /**
     * Supplies the layer definition that the game bakes into model parts under the key
     * CopperGolemPuppet.LAYER.
     */
    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The key and the factory come from the same class, so the layer's name and its geometry
        // stay paired.
        event.registerLayerDefinition(CopperGolemPuppet.LAYER, CopperGolemPuppet::createLayer);
    }

    /**
     * Each menu type is bound to exactly one screen. When the server opens that menu, the client
     * builds the screen through the matching factory.
     */
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Each lambda adapts a screen constructor to the factory shape the event expects: the
        // menu, the player inventory and the title.
        event.register(ModMenus.TERMINAL.get(), (menu, inv, title) -> new TerminalScreen(menu, inv, title));
        event.register(ModMenus.DRIVE_BAY.get(), (menu, inv, title) -> new DriveBayScreen(menu, inv, title));
        event.register(ModMenus.BUS.get(), (menu, inv, title) -> new BusScreen(menu, inv, title));
        event.register(ModMenus.ANNIHILATION_BUS.get(), (menu, inv, title) -> new AnnihilationBusScreen(menu, inv, title));
        event.register(ModMenus.PATTERN_ENCODER.get(), (menu, inv, title) -> new PatternEncoderScreen(menu, inv, title));
        event.register(ModMenus.PATTERN_PROVIDER.get(), (menu, inv, title) -> new PatternProviderScreen(menu, inv, title));
        event.register(ModMenus.CALCULATOR.get(), (menu, inv, title) -> new CalculatorScreen(menu, inv, title));
        event.register(ModMenus.RECIPE_MONITOR.get(), (menu, inv, title) -> new RecipeMonitorScreen(menu, inv, title));
        event.register(ModMenus.INTERFACE.get(), (menu, inv, title) -> new InterfaceScreen(menu, inv, title));
        event.register(ModMenus.MAINFRAME.get(), (menu, inv, title) -> new MainframeScreen(menu, inv, title));
        event.register(ModMenus.DISTILLATION_TOWER.get(), (menu, inv, title) -> new DistillationTowerScreen(menu, inv, title));
        event.register(ModMenus.CRYO_MIXER.get(), (menu, inv, title) -> new CryoMixerScreen(menu, inv, title));
        event.register(ModMenus.CRYO_PUMP.get(), (menu, inv, title) -> new CryoPumpScreen(menu, inv, title));
        event.register(ModMenus.VIS_CONDENSER.get(), (menu, inv, title) -> new VisCondenserScreen(menu, inv, title));
        event.register(ModMenus.ESSENTIA_CAULDRON.get(), (menu, inv, title) -> new EssentiaCauldronScreen(menu, inv, title));
        event.register(ModMenus.PROMETHEUS_CAGE.get(), (menu, inv, title) -> new PrometheusCageScreen(menu, inv, title));
        event.register(ModMenus.OUIJA_BOARD.get(), (menu, inv, title) -> new OuijaBoardScreen(menu, inv, title));
        event.register(ModMenus.CARD_CATALOG.get(), (menu, inv, title) -> new CardCatalogScreen(menu, inv, title));
        event.register(ModMenus.CONCENTRATOR.get(), (menu, inv, title) -> new ConcentratorScreen(menu, inv, title));
        event.register(ModMenus.TELEGRAPH.get(), (menu, inv, title) -> new TelegraphScreen(menu, inv, title));
        event.register(ModMenus.STOCK_MANOMETER.get(), (menu, inv, title) -> new StockManometerScreen(menu, inv, title));
        event.register(ModMenus.STOCK_REQUESTER.get(), (menu, inv, title) -> new StockRequesterScreen(menu, inv, title));
        event.register(ModMenus.SECURITY_TERMINAL.get(), (menu, inv, title) -> new SecurityTerminalScreen(menu, inv, title));
    }

    /** Wrap every baked model with additive-glow faces. */
    @SubscribeEvent
    public static void wrapModels(ModelEvent.ModifyBakingResult event) {
        // The event fires on every model bake, including the bakes triggered by resource reloads,
        // so the glow wrapping is applied again each time. The texture getter is passed along with
        // the baking result.
        GlowModels.wrap(event.getBakingResult(), event.getTextureGetter());
    }

    /** The punch card's item model. */
    @SubscribeEvent
    public static void registerItemModels(RegisterItemModelsEvent event) {
        // Registers the codec under the golem_logix:punch_card id, so that an item model
        // definition declaring that type is decoded by PunchCardModel's unbaked codec.
        event.register(
                Identifier.fromNamespaceAndPath("golem_logix", "punch_card"),
                PunchCardModel.Unbaked.MAP_CODEC);
    }

    /** Binds the cryo-source fluids to their still and flowing textures. */
    @SubscribeEvent
    public static void registerFluidModels(RegisterFluidModelsEvent event) {
        // Sprite ids are resolved relative to the golem_logix namespace. The still texture covers
        // source blocks and the flow texture covers moving fluid.
        var still = Identifier.fromNamespaceAndPath(
                "golem_logix", "block/cryo_source_still");
        var flow = Identifier.fromNamespaceAndPath(
                "golem_logix", "block/cryo_source_flow");
        // One model is bound to both the source fluid and the flowing fluid. The third argument is
        // null, and the cast pins the final null to the FluidTintSource parameter type.
        event.register(
                new FluidModel.Unbaked(
                        new Material(still),
                        new Material(flow),
                        null, (FluidTintSource) null),
                ModFluids.CRYO_SOURCE, ModFluids.CRYO_SOURCE_FLOWING);
    }

    /** The mod's key mappings, under their own category in Controls. */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // The category is registered in the same event as the three mappings, which are themselves
        // defined in GolemKeys.
        event.registerCategory(GolemKeys.CATEGORY);
        event.register(GolemKeys.GHOST_CONFIRM);
        event.register(GolemKeys.GHOST_CANCEL);
        event.register(GolemKeys.OPEN_CHRONOMETER);
    }

    /** The ghost-projection HUD, drawn above all other GUI layers. */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Drawing above all other layers keeps the ghost HUD on top of vanilla HUD elements. The
        // game calls GhostHud.render as this layer's callback under the golem_logix:ghost_hud id.
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("golem_logix", "ghost_hud"),
                GhostHud::render);
    }
}
