/*
 * Renders with the client started and checks the results. Each registered block entity renderer
 * draws one frame of its freshly placed machine into a BufferBuilder whose vertex count is
 * checked. A posted model-bake event wraps a conduit's model with glow and gradient parts and
 * leaves a vanilla one alone. The punch card item model swaps to the pattern's output while shift
 * is held. Blueprint ghost projections started from the book anchor on the aimed block, lock with
 * Y, snap onto a placed core and clear with N. Helpers build sprites and quads, press the book's
 * projection button by its drawn label, and read the HUD's text.
 */
package com.dradavio.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.dradavio.blocks.AtlasConduitBlock;
import com.dradavio.blocks.ChannelExpanderBlock;
import com.dradavio.client.ghost.GhostProjection;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModItems;
import com.dradavio.system.AtlasBlueprint;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Renderers and models, and the blueprint ghost projection, with the client started. */
class RenderJobsTest {

    /** Renderers that draw nothing in a frame of their freshly placed machine here, and why. */
    private static final Map<String, String> DRAWS_NOTHING_HERE = Map.of(
            "mana_saturator", "unformed, with nothing on its anvil",
            "cryo_mainframe", "unformed",
            "punch_card_catalog", "unformed",
            "snow_pipe", "a lone pipe has no terminals and is idle",
            "cooling_coprocessor", "its fin is a model mesh; the stand-in host has no model files",
            "cryo_diode", "its wheel is a model mesh; no model files here",
            "golem_interface", "its turbine and pendulum are model meshes; no model files here",
            "atlant_head", "its head is a model mesh; no model files here");

    @Test
    void everyMachineRendererRendersAFrameOfItsPlacedMachine() {
        Play.server();
        Minecraft mc = StandInLauncher.startClient();
        // Each machine is 8 blocks further east from 13000, which keeps multi-cell machines apart.
        int x = 13000, renderers = 0;
        // Every registered type is visited, vanilla ones included; those without a renderer are
        // skipped.
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            BlockEntityRenderer<?, ?> renderer = StandInLauncher.blockEntityRenderer(type);
            if (renderer == null) continue;
            String name = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).getPath();
            BlockPos pos = new BlockPos(x += 8, 64, 0); // room for multi-cell machines
            // The first valid block places the machine, and consumesAction confirms the placement
            // succeeded.
            assertTrue(Play.place(type.getValidBlocks().iterator().next(), pos, Direction.UP).consumesAction(), name);
            // the atlas core runs (and draws its orbit) only while powered: a creative jar beside it
            if (type == ModBlockEntities.ATLAS_CORE.get()) Play.place(ModBlocks.CREATIVE_SOURCE_JAR.get(), pos.west(), Direction.UP);
            // Server ticks then a client tick, so the block entity and its synced data exist in
            // the client level.
            Play.tick(4);
            StandInLauncher.tickClient();
            // the atlant's head sits on its upper half
            BlockEntity be = mc.level.getBlockEntity(pos) != null ? mc.level.getBlockEntity(pos) : mc.level.getBlockEntity(pos.above());
            assertNotNull(be, name + " has its block entity on the client");
            int vertices = frame(renderer, be);
            // Listed machines are still rendered but may draw zero vertices.
            if (!DRAWS_NOTHING_HERE.containsKey(name)) assertTrue(vertices > 0, name + " drew nothing");
            renderers++;
        }
        // Exactly 33 types have renderers; a new renderer must change this count.
        assertEquals(33, renderers, "every registered block entity renderer");
    }

    @Test
    void theGlowWrapperAddsGlowAndPillarGradientsAndThePunchCardShowsItsOutputWithShift() {
        Minecraft mc = StandInLauncher.startClient();
        // A bake as the host hands it over: a conduit and a vanilla block on one model whose part has a pillar-core quad
        // and a quad whose texture has a _glow twin (test resources hold render_test_lamp_glow.png).
        BakedQuad core = quad("block/conduit_ice"), lamp = quad("block/render_test_lamp");
        BlockStateModelPart part = new BlockStateModelPart() {
            // Both quads are unculled (null direction); no face has culled quads.
            public List<BakedQuad> getQuads(Direction d) { return d == null ? List.of(core, lamp) : List.of(); }
            public boolean useAmbientOcclusion() { return true; }
            public Material.Baked particleMaterial() { return new Material.Baked(core.materialInfo().sprite()); }
            public int materialFlags() { return 0; }
        };
        BlockStateModel model = (random, parts) -> parts.add(part);
        // DOWN true links the conduit downward, toward the expander placed below it.
        BlockState conduit = ModBlocks.ATLAS_CONDUIT.get().defaultBlockState().setValue(AtlasConduitBlock.DOWN, true);
        // Mutable, because the event's handler replaces entries in this map in place.
        Map<BlockState, BlockStateModel> models = new HashMap<>(Map.of(conduit, model, Blocks.COBBLESTONE.defaultBlockState(), model));
        // Posted on the first mod's bus, with sprite() resolving any texture name the handler
        // looks up.
        StandInLauncher.mods().getFirst().bus().post(new ModelEvent.ModifyBakingResult(new ModelBakery.BakingResult(models), RenderJobsTest::sprite));
        assertSame(model, models.get(Blocks.COBBLESTONE.defaultBlockState()), "other mods' models stay as they are");

        // the conduit stands on a formed (blue) channel expander
        BlockState expander = ModBlocks.CHANNEL_EXPANDER.get().defaultBlockState().setValue(ChannelExpanderBlock.FORMED, true);
        BlockAndTintGetter world = new BlockAndTintGetter() {
            public BlockEntity getBlockEntity(BlockPos pos) { return null; }
            // Only y 63, the block directly under the conduit at y 64, is the expander.
            public BlockState getBlockState(BlockPos pos) { return pos.getY() == 63 ? expander : Blocks.AIR.defaultBlockState(); }
        };
        List<BlockStateModelPart> parts = new ArrayList<>();
        models.get(conduit).collectParts(world, new BlockPos(13900, 64, 0), conduit, RandomSource.create(1), parts);
        assertEquals(3, parts.size(), "the base part, its glow, the gradient toward the expander");
        // The glow part's quad uses the lamp's _glow twin, lit at emission 12.
        BakedQuad glow = parts.get(1).getQuads(null).getFirst();
        assertEquals(List.of("golem_logix:block/render_test_lamp_glow", "12"),
                List.of(glow.materialInfo().sprite().contents().name().toString(), String.valueOf(glow.materialInfo().lightEmission())));
        List<BakedQuad> gradient = parts.get(2).getQuads(null);
        assertEquals(4, gradient.size(), "four strips fading up from the bottom");
        // Only vertex 0 of each strip is checked: it must sit at or below 13/32 (0.40625) of the
        // block's height.
        assertTrue(gradient.stream().allMatch(q -> q.materialInfo().sprite().contents().name().getPath().equals("block/conduit_blue")
                && q.position(0).y() <= 13f / 32f + 1e-4f));

        // the punch card model: its type is registered; with shift a pattern card shows the pattern's output
        assertSame(PunchCardModel.Unbaked.MAP_CODEC, ItemModels.ID_MAPPER.get(Identifier.fromNamespaceAndPath("golem_logix", "punch_card")));
        // The wrapped model appends the stack's own layers, so a layer shows the card unless the
        // card model swaps the stack it passes on.
        ItemModel card = new PunchCardModel.Unbaked(new ItemModel.Unbaked() {
            public MapCodec<? extends ItemModel.Unbaked> type() { return null; }
            public void resolveDependencies(ResolvableModel.Resolver resolver) { }
            public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transformation) {
                return (out, stack, resolver, ctx, level, owner, seed) -> resolver.appendItemLayers(out, stack, ctx, level, owner, seed);
            }
        }).bake(new ItemModel.BakingContext() { }, new Matrix4f());
        ItemStack pattern = new ItemStack(ModItems.COPPER_PUNCH_CARD.get());
        // The pattern turns cobblestone into an iron ingot.
        pattern.set(ModDataComponents.PATTERN.get(), new PatternData(false, List.of(new ItemStack(Items.COBBLESTONE)), List.of(new ItemStack(Items.IRON_INGOT))));
        try {
            // Without shift the card shows itself.
            assertEquals(List.of(pattern.getItem()), layers(card, pattern, mc));
            mc.setModifiers(1); // shift
            assertEquals(List.of(Items.IRON_INGOT), layers(card, pattern, mc));
            // a pattern whose output is the card itself shows the card (no recursion)
            pattern.set(ModDataComponents.PATTERN.get(), new PatternData(false, List.of(new ItemStack(Items.COBBLESTONE)), List.of(pattern.copy())));
            assertEquals(List.of(pattern.getItem()), layers(card, pattern, mc));
        } finally {
            // Shift is cleared even if an assertion fails, so other tests' clicks are plain.
            mc.setModifiers(0);
        }
    }

    private static List<Item> layers(ItemModel model, ItemStack stack, Minecraft mc) {
        ItemStackRenderState out = new ItemStackRenderState();
        // Updated in the GUI context with no owner and seed 0; each layer is mapped to its item.
        model.update(out, stack, mc.getItemModelResolver(), ItemDisplayContext.GUI, mc.level, null, 0);
        return out.layers().stream().map(ItemStack::getItem).toList();
    }

    private static TextureAtlasSprite sprite(Identifier name) {
        // The sprite spans the whole 0..1 UV range of the block atlas and is named by the given
        // id.
        return new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, new SpriteContents(name), 0f, 1f, 0f, 1f);
    }

    /** A full-height north-facing quad drawn with the golem_logix sprite of that path. */
    private static BakedQuad quad(String path) {
        TextureAtlasSprite s = sprite(Identifier.fromNamespaceAndPath("golem_logix", path));
        // The four corners lie in the z = 0 plane, at the north face, spanning the full block.
        return new BakedQuad(new Vector3f(0, 1, 0), new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(1, 1, 0),
                UVPair.pack(0, 0), UVPair.pack(0, 1), UVPair.pack(1, 1), UVPair.pack(1, 0), Direction.NORTH,
                new BakedQuad.MaterialInfo(s, ChunkSectionLayer.SOLID, Sheets.cutoutBlockSheet(), -1, true, 0, true),
                BakedNormals.UNSPECIFIED, BakedColors.DEFAULT);
    }

    @Test
    void aBlueprintStartedFromTheBookProjectsItsMissingCellsAndYLocksAndNCancels() {
        Minecraft mc = StandInLauncher.startClient();
        ServerPlayer dev = Play.player();
        // The floor is at y 63, so the tower anchors one block above it.
        BlockPos floor = new BlockPos(13500, 63, 0), anchor = floor.above();
        Play.place(Blocks.COBBLESTONE, floor, Direction.UP);
        try {
            // the tower's checklist page: its button starts the projection and closes the book
            projectFromTheBook(mc, dev, "atlas_tower");
            assertNull(mc.screen, "starting the projection closes the book");
            assertTrue(GhostProjection.isShowing(AtlasBlueprint.Variant.TOWER));

            // aiming at the floor anchors the tower on it; every cell is missing and the HUD lists them
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
            // The client tick reads the aim and anchors on the top face of the aimed block.
            StandInLauncher.tickClient();
            assertEquals(anchor, GhostProjection.anchor());
            // Four cells stacked upward match the HUD's 1 bushing, 2 conduits and 1 core.
            assertEquals(List.of(anchor, anchor.above(), anchor.above(2), anchor.above(3)),
                    GhostProjection.missing(mc.level).stream().map(GhostProjection.GhostCell::pos).toList());
            List<String> hud = hud(mc);
            assertTrue(hud.containsAll(List.of("Atlas Tower", "Following your aim", "×1  Cable Bushing", "×2  Atlas Conduit",
                    "×1  Atlas Core", "Y: lock / unlock, N: clear")), hud.toString());

            // Y locks: the anchor stays when the aim moves; a placed cell leaves the list
            mc.pressKey(GLFW.GLFW_KEY_Y);
            mc.releaseKey(GLFW.GLFW_KEY_Y);
            assertTrue(GhostProjection.isLocked());
            // The aim moves 5 blocks east; a locked anchor ignores it.
            mc.hitResult = new BlockHitResult(Vec3.atCenterOf(floor.offset(5, 0, 0)), Direction.UP, floor.offset(5, 0, 0), false);
            // The bushing fills the bottom cell, so its line leaves the HUD while the conduits
            // stay.
            Play.place(ModBlocks.CABLE_BUSHING.get(), anchor, Direction.UP);
            Play.tick(1);
            StandInLauncher.tickClient();
            assertEquals(anchor, GhostProjection.anchor());
            hud = hud(mc);
            assertTrue(hud.contains("Locked in place") && !hud.contains("×1  Cable Bushing") && hud.contains("×2  Atlas Conduit"),
                    hud.toString());

            // N clears the projection and its HUD
            mc.pressKey(GLFW.GLFW_KEY_N);
            mc.releaseKey(GLFW.GLFW_KEY_N);
            assertFalse(GhostProjection.isActive());
            assertFalse(hud(mc).contains("Atlas Tower"));
        } finally {
            // Reset even on failure, so a stale aim or projection cannot leak into other tests.
            mc.hitResult = null;
            GhostProjection.clear();
        }
    }

    @Test
    void theOtherStructuresPagesProjectThemAndTheFacedOnesSnapOntoOneBegunNearby() {
        Minecraft mc = StandInLauncher.startClient();
        ServerPlayer dev = Play.player();
        record Page(String entry, AtlasBlueprint.Variant variant, String title, Block core) {}
        // The full atlas has no core block, so it is locked with Y instead of by snapping.
        List<Page> pages = List.of(new Page("full_atlas", AtlasBlueprint.Variant.FULL, "Full Atlas", null),
                new Page("mana_saturator", AtlasBlueprint.Variant.SATURATOR, "Mana Saturator", ModBlocks.MANA_SATURATOR.get()),
                new Page("cryo_mainframe", AtlasBlueprint.Variant.MAINFRAME, "Cryo Mainframe", ModBlocks.CRYO_MAINFRAME.get()),
                new Page("punch_card_catalog", AtlasBlueprint.Variant.CATALOG, "Punch Card Catalog", ModBlocks.CARD_CATALOG.get()));
        try {
            for (int i = 0; i < pages.size(); i++) {
                Page page = pages.get(i);
                // Floors are 40 blocks apart from 13600; the core goes 3 blocks east of the
                // anchor, at the anchor's height.
                BlockPos floor = new BlockPos(13600 + 40 * i, 63, 0), core = floor.offset(3, 1, 0);
                Play.place(Blocks.COBBLESTONE, floor, Direction.UP);
                projectFromTheBook(mc, dev, page.entry());
                assertTrue(GhostProjection.isShowing(page.variant()), page.entry());
                mc.hitResult = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
                StandInLauncher.tickClient();
                assertEquals(floor.above(), GhostProjection.anchor(), page.entry());
                List<String> hud = hud(mc);
                // At least one line must start with "×", i.e. count a missing block.
                assertTrue(hud.containsAll(List.of(page.title(), "Following your aim"))
                        && hud.stream().anyMatch(line -> line.startsWith("×")), page.entry() + ": " + hud);
                if (page.core() == null) {
                    mc.pressKey(GLFW.GLFW_KEY_Y);
                    mc.releaseKey(GLFW.GLFW_KEY_Y);
                } else {
                    // a core already placed near the aim takes the projection onto itself
                    Play.place(page.core(), core, Direction.UP);
                    // Waits up to 5 server and client tick pairs for the snap to lock, stopping
                    // early once it has.
                    for (int t = 0; t < 5 && !GhostProjection.isLocked(); t++) {
                        Play.tick(1);
                        StandInLauncher.tickClient();
                    }
                    // With the core in place, every cell but the core's is missing.
                    assertEquals(GhostProjection.totalCells() - 1, GhostProjection.missing(mc.level).size(),
                            page.entry() + ": only the core's cell is in place");
                }
                assertTrue(GhostProjection.isLocked() && hud(mc).contains("Locked in place"), page.entry());
                mc.pressKey(GLFW.GLFW_KEY_N);
                mc.releaseKey(GLFW.GLFW_KEY_N);
                assertFalse(GhostProjection.isActive(), page.entry());
            }
        } finally {
            mc.hitResult = null;
            GhostProjection.clear();
        }
    }

    /** Opens the book at this entry and clicks its checklist page's projection button. */
    private static void projectFromTheBook(Minecraft mc, ServerPlayer player, String entry) {
        assertEquals(1, StandInLauncher.runCommand(player, "/dradavio_book " + entry));
        // The book appears only after the client ticks.
        StandInLauncher.tickClient();
        GuiGraphicsExtractor.DrawnText button = mc.extractFrame(0, 0).texts().stream()
                .filter(t -> t.text().equals("Project the structure into the world")).findFirst().orElseThrow();
        // x is the label's start plus half its width, e.g. 100 + 120 / 2 = 160; y + 2 lands just
        // below the label's top.
        mc.click(button.x() + mc.font.width(button.text()) / 2.0, button.y() + 2, 0); // the label is centred on it
    }

    private static List<String> hud(Minecraft mc) {
        mc.extractFrame(0, 0);
        // The text comes from the frame extracted just above.
        return mc.lastFrameText();
    }

    /**
     * One frame of the block entity as the level renderer draws it: the camera 3 blocks in front of the machine (its
     * facing, else south) and a little above, the pose at the block relative to the camera; the vertices it emitted.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity, S extends BlockEntityRenderState> int frame(BlockEntityRenderer<?, ?> renderer, BlockEntity be) {
        BlockEntityRenderer<T, S> r = (BlockEntityRenderer<T, S>) renderer;
        BlockPos pos = be.getBlockPos();
        // Uses a horizontal "facing" property when the block has one; a vertical facing or no
        // facing falls back to SOUTH.
        Direction front = be.getBlockState().getValues().entrySet().stream()
                .filter(e -> e.getKey().getName().equals("facing") && e.getValue() instanceof Direction d && d.getAxis().isHorizontal())
                .map(e -> (Direction) e.getValue()).findFirst().orElse(Direction.SOUTH);
        CameraRenderState camera = new CameraRenderState();
        camera.initialized = true;
        // E.g. facing east (step x 1): the camera is at the block's centre plus (3, 0.7, 0).
        camera.pos = Vec3.atCenterOf(pos).add(front.getStepX() * 3, 0.7, front.getStepZ() * 3);
        S state = r.createRenderState();
        // The state is extracted at partial tick 0 from the camera's position.
        r.extractRenderState((T) be, state, 0f, camera.pos);
        PoseStack pose = new PoseStack();
        // The pose starts at the block's corner relative to the camera, as the level renderer
        // poses camera-relative drawing.
        pose.translate(pos.getX() - camera.pos.x, pos.getY() - camera.pos.y, pos.getZ() - camera.pos.z);
        BufferBuilder sink = new BufferBuilder();
        // Every render type gets the same sink, so vertices from all layers are counted together.
        r.submit(state, pose, new SubmitNodeStorage(t -> sink), camera);
        return sink.vertexCount();
    }
}
