/*
 * Exercises the mod's JEI plugin through the launcher's JEI runtime and recorded registrations.
 * The first test checks categories, catalysts, info pages, and that secret recipes appear only
 * while both secret criteria of the REVEALED advancement are held. The others run recipe transfers
 * into the crafting terminal and pattern encoder, and ghost-ingredient drags onto bus and encoder
 * screens. transfer() builds a recipe layout and calls the handler with doTransfer true, as a
 * click would. Each test runs with the console player on a cleared inventory, and leave() closes
 * menus and screens and restores the player's position so state does not carry over.
 */
package com.dradavio.integration;

import static org.junit.jupiter.api.Assertions.*;
import com.dradavio.Play;
import com.dradavio.blockentity.BusBlockEntity;
import com.dradavio.client.BusScreen;
import com.dradavio.client.PatternEncoderScreen;
import com.dradavio.client.ClientSecrets;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModTriggers;
import com.dradavio.integration.jei.AnvilCrushCategory;
import com.dradavio.integration.jei.AnvilCrushRecipe;
import com.dradavio.integration.jei.CryoMixerCategory;
import com.dradavio.integration.jei.EndRodRitualCategory;
import com.dradavio.integration.jei.HandForgingCategory;
import com.dradavio.integration.jei.ManaSaturatorCategory;
import com.dradavio.integration.jei.ManaSaturatorRecipe;
import com.dradavio.integration.jei.OuijaRecipeCategory;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.PatternEncoderMenu;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.secret.SecretKnowledge;
import com.dradavio.system.Recipes;
import com.dradavio.system.SourceHelper;
import com.hollingsworth.arsnouveau.ArsNouveau;
import java.util.List;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.JeiRegistrations;
import mezz.jei.api.runtime.JeiRuntime;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The JEI plugin's registrations and secrets, its transfers and ghost drag (x 19000..19999). */
class JeiJobsTest {
    private Minecraft mc;
    private ServerPlayer sp;
    private JeiRuntime jei;
    /**
     * The plugin's recorded registrations: categories, catalysts, recipes, info pages and ghost
     * handlers.
     */
    private JeiRegistrations reg;
    private Vec3 home;

    @BeforeEach
    void join() {
        Play.server();
        mc = StandInLauncher.startClient();
        // Reuses the launcher's console player instead of joining a new one, so leave() has to
        // undo everything a test changes on it.
        sp = StandInLauncher.consolePlayer();
        jei = StandInLauncher.jei();
        reg = StandInLauncher.jeiRegistrations();
        home = sp.position();
        sp.getInventory().clearContent();
    }

    @AfterEach
    void leave() {
        sp.closeContainer();
        sp.getInventory().clearContent();
        sp.setPos(home.x, home.y, home.z);
        // Closes the client screen as well, since the tests assert on mc.screen after opening a
        // block.
        mc.setScreen(null);
    }

    @Test
    void categoriesCatalystsAndInfoPagesAreRegisteredAndSecretRecipesFollowTheClientsSecrets() {
        // The recipe types of every registered category.
        List<IRecipeType<?>> types = reg.categories.stream().<IRecipeType<?>>map(IRecipeCategory::getRecipeType).toList();
        for (IRecipeType<?> t : List.of(AnvilCrushCategory.TYPE, ManaSaturatorCategory.TYPE, HandForgingCategory.TYPE,
                EndRodRitualCategory.TYPE, CryoMixerCategory.TYPE, OuijaRecipeCategory.TYPE))
            assertTrue(types.contains(t), "category " + t.getUid());
        assertTrue(catalyst(AnvilCrushCategory.TYPE, Items.ANVIL));
        assertTrue(catalyst(EndRodRitualCategory.TYPE, ModBlocks.MANA_SATURATOR.get().asItem()));
        assertTrue(catalyst(CryoMixerCategory.TYPE, ModBlocks.CRYO_MIXER.get().asItem()));
        // The crafting terminal is registered as a catalyst for vanilla crafting, which is the
        // category the furnace transfer uses.
        assertTrue(catalyst(RecipeTypes.CRAFTING, ModBlocks.CRAFTING_TERMINAL.get().asItem()));
        assertFalse(jei.visibleRecipes(EndRodRitualCategory.TYPE).isEmpty(), "the ritual page has recipes");
        // the test pack's Ars imbuement recipe with no pedestal items joins the saturator page, the one with them doesn't
        List<ManaSaturatorRecipe> saturator = jei.visibleRecipes(ManaSaturatorCategory.TYPE);
        assertTrue(saturator.stream().anyMatch(r -> r.output().is(ArsNouveau.SOURCE_GEM.get()) && r.inputs().getFirst().is(Items.AMETHYST_SHARD)));
        assertTrue(saturator.stream().noneMatch(r -> r.inputs().getFirst().is(Items.LAPIS_LAZULI)), "pedestal recipes stay out");
        // Each info page must be registered exactly when its Source feature is enabled, and absent
        // when it is not.
        assertEquals(SourceHelper.distillationEnabled(), info(ModBlocks.CRYO_DISTILLATION_TOWER.get().asItem(), "distillation_tower"));
        assertEquals(SourceHelper.thaumaturgeSourceEnabled(), info(ModBlocks.VIS_CONDENSER.get().asItem(), "vis_condenser"));

        AdvancementHolder revealed = sp.level().getServer().getAdvancements().get(SecretKnowledge.REVEALED);
        RecipeHolder<?> prism = Recipes.byId(mc.level, Identifier.fromNamespaceAndPath("golem_logix", "void_glass_prism")).orElseThrow();
        // Revokes both secret criteria first, so the checks start from no secrets whatever earlier
        // tests left. The finally block puts them back the same way.
        revoke(revealed);
        try {
            assertFalse(ClientSecrets.any());
            assertFalse(witherShown(), "the Wither ritual is hidden");
            assertFalse(jei.visibleRecipes(RecipeTypes.CRAFTING).contains(prism), "the prism is hidden");
            assertTrue(jei.visibleRecipes(RecipeTypes.CRAFTING).size() > 1, "other crafting recipes stay");
            // Firing this trigger grants a single secret, which must not reveal the Wither ritual
            // by itself.
            ModTriggers.CHRONOMETER_DIMENSION.get().trigger(sp);
            assertFalse(witherShown(), "one secret is not enough");
            // Awarding WITHER completes both secrets, and ClientSecrets sees this without any
            // extra tick.
            sp.getAdvancements().award(revealed, SecretKnowledge.WITHER);
            assertTrue(ClientSecrets.all());
            assertTrue(witherShown(), "both secrets unhide the ritual");
            assertTrue(jei.visibleRecipes(RecipeTypes.CRAFTING).contains(prism), "and the prism");
        } finally {
            revoke(revealed);
        }
        // Checked after the finally block, so it sees the revoked state.
        assertFalse(witherShown(), "revoking hides it again");
    }

    @Test
    void transferFillsTheCraftingTerminalGridAndThePatternEncoderAndAGhostDragSetsABusFilter() {
        // This network has no Source of its own, so Source is not required while it runs.
        boolean required = GolemConfig.REQUIRE_SOURCE.get();
        GolemConfig.REQUIRE_SOURCE.set(false);
        try {
            BlockPos core = new BlockPos(19000, 64, 0), terminal = core.below();
            Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
            Play.place(ModBlocks.CRAFTING_TERMINAL.get(), terminal, Direction.UP);
            Play.tick(2);
            Play.use(sp, terminal);
            // Eight cobblestone in inventory slot 9, exactly what the furnace recipe uses.
            sp.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 8));
            Play.tick(1);
            TerminalMenu menu = assertInstanceOf(TerminalMenu.class, sp.containerMenu);
            // A null error means the transfer succeeded.
            assertNull(transferFurnace(), "eight cobblestone in the inventory cover the recipe");
            Play.tick(1);
            // Terminal slot 0 is the result and slots 1 to 9 the grid. The furnace leaves the
            // centre cell (index 4) empty and puts one cobblestone in each of the other eight.
            for (int cell = 0; cell < 9; cell++)
                assertEquals(cell == 4 ? 0 : 1, menu.getSlot(1 + cell).getItem().getCount(), "terminal cell " + cell);
            assertTrue(menu.getSlot(0).getItem().is(Items.FURNACE));
            assertTrue(sp.getInventory().getItem(9).isEmpty(), "the grid took the inventory's cobblestone");
            sp.closeContainer();
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(required);
        }

        BlockPos encoder = new BlockPos(19020, 64, 0);
        Play.place(ModBlocks.PATTERN_ENCODER.get(), encoder, Direction.UP);
        Play.use(sp, encoder);
        PatternEncoderMenu enc = assertInstanceOf(PatternEncoderMenu.class, sp.containerMenu);
        assertNull(transferFurnace());
        Play.tick(1);
        // The encoder's grid fills even though the inventory holds no cobblestone by now, since
        // slot 9 was emptied into the terminal.
        for (int cell = 0; cell < 9; cell++)
            assertEquals(cell == 4 ? Items.AIR : Items.COBBLESTONE, enc.getSlot(cell).getItem().getItem(), "encoder cell " + cell);
        assertTrue(enc.getSlot(PatternEncoderMenu.OUT_START).getItem().is(Items.FURNACE));
        sp.closeContainer();

        BlockPos bus = new BlockPos(19040, 64, 0);
        Play.place(ModBlocks.VACUUM_IMPORT_BUS.get(), bus, Direction.UP);
        Play.use(sp, bus);
        BusScreen screen = assertInstanceOf(BusScreen.class, mc.screen);
        // Dragging five cobblestone offers one target per cell of the 3×3 filter.
        List<IGhostIngredientHandler.Target<ItemStack>> targets = ghostHandler(BusScreen.class).getTargetsTyped(screen,
                new JeiRegistrations.TypedIngredient<>(VanillaTypes.ITEM_STACK, new ItemStack(Items.COBBLESTONE, 5)), false);
        assertEquals(9, targets.size(), "the 3x3 filter");
        targets.get(0).accept(new ItemStack(Items.COBBLESTONE, 5));
        Play.tick(1);
        ItemStack filter = ((BusBlockEntity) sp.level().getBlockEntity(bus)).getFilters().getItem(0);
        // The filter keeps one cobblestone, not the five dragged.
        assertTrue(filter.is(Items.COBBLESTONE) && filter.getCount() == 1, filter.toString());
    }

    @Test
    void theEncoderTakesOtherCategoriesAsProcessingRefusesAnvilRitualsAndFluidDragsFollowTheMode() {
        BlockPos pos = new BlockPos(19060, 64, 0);
        Play.place(ModBlocks.PATTERN_ENCODER.get(), pos, Direction.UP);
        Play.use(sp, pos);
        PatternEncoderMenu enc = assertInstanceOf(PatternEncoderMenu.class, sp.containerMenu);
        // A new encoder starts in crafting mode.
        assertTrue(enc.isCraftingMode());
        // any other category goes through the universal handler as a processing pattern
        EndRodRitualCategory.Recipe ritual = jei.visibleRecipes(EndRodRitualCategory.TYPE).getFirst();
        // A transfer from a non-crafting category succeeds and switches the encoder to processing
        // mode.
        assertNull(transfer(EndRodRitualCategory.TYPE, ritual));
        Play.tick(1);
        assertFalse(enc.isCraftingMode(), "a processing recipe switches the encoder to processing");
        assertTrue(enc.getSlot(0).getItem().is(Items.DIAMOND_BLOCK), enc.getSlot(0).getItem().toString());
        assertTrue(enc.getSlot(PatternEncoderMenu.OUT_START).getItem().is(ritual.output().getItem()));
        // anvil crushing is never encoded
        AnvilCrushRecipe crush = (AnvilCrushRecipe) reg.recipes.get(AnvilCrushCategory.TYPE).getFirst();
        IRecipeTransferError refused = transfer(AnvilCrushCategory.TYPE, crush);
        // The anvil transfer is refused with an INTERNAL error rather than filling the encoder.
        assertEquals(IRecipeTransferError.Type.INTERNAL, refused.getType());

        // a fluid dragged onto the encoder in processing mode becomes a 1000 mB fluid ghost, never a bucket
        PatternEncoderScreen screen = assertInstanceOf(PatternEncoderScreen.class, mc.screen);
        // A 1 mB stack is dragged, yet the ghost records 1000 mB.
        FluidStack water = new FluidStack(Fluids.WATER, 1);
        ghostHandler(PatternEncoderScreen.class).getTargetsTyped(screen, fluid(water), false).getFirst().accept(water);
        Play.tick(1);
        ItemStack ghost = enc.getSlot(0).getItem();
        assertTrue(FluidGhostItem.is(ghost) && FluidGhostItem.amount(ghost) == 1000, ghost.toString());
        // in crafting mode a fluid has no drop target
        assertTrue(enc.clickMenuButton(sp, PatternEncoderMenu.BUTTON_TOGGLE));
        Play.tick(1);
        assertTrue(((PatternEncoderMenu) screen.getMenu()).isCraftingMode(), "the client sees crafting mode");
        assertTrue(ghostHandler(PatternEncoderScreen.class).getTargetsTyped(screen, fluid(water), false).isEmpty());
        sp.closeContainer();

        // on a bus the same fluid becomes its bucket
        BlockPos bus = new BlockPos(19080, 64, 0);
        Play.place(ModBlocks.VACUUM_IMPORT_BUS.get(), bus, Direction.UP);
        Play.use(sp, bus);
        BusScreen busScreen = assertInstanceOf(BusScreen.class, mc.screen);
        // The same 1 mB water dragged onto a bus filter arrives as a water bucket.
        ghostHandler(BusScreen.class).getTargetsTyped(busScreen, fluid(water), false).getFirst().accept(water);
        Play.tick(1);
        ItemStack filter = ((BusBlockEntity) sp.level().getBlockEntity(bus)).getFilters().getItem(0);
        assertTrue(filter.is(Items.WATER_BUCKET), filter.toString());
    }

    // ---- helpers

    /** JEI's "+" on the furnace recipe against the client's open menu, doTransfer as JEI does on a click. */
    @SuppressWarnings("unchecked")
    private IRecipeTransferError transferFurnace() {
        // The furnace recipe is fetched from the client level, the side JEI runs on.
        return transfer(RecipeTypes.CRAFTING, (RecipeHolder<CraftingRecipe>) Recipes.byId(mc.level,
                Identifier.fromNamespaceAndPath("minecraft", "furnace")).orElseThrow());
    }

    private <R> IRecipeTransferError transfer(IRecipeType<R> type, R recipe) {
        IRecipeCategory<R> category = jei.getRecipeCategory(type);
        // Transfers always go against the client's open menu, so a block must already be opened.
        AbstractContainerMenu open = mc.player.containerMenu;
        var layout = jei.createRecipeLayoutDrawable(category, recipe, reg.focusFactory.getEmptyFocusGroup()).orElseThrow();
        IRecipeTransferHandler<AbstractContainerMenu, R> handler = jei.getRecipeTransferHandler(open, category).orElseThrow();
        // The two flags are JEI's max-transfer and doTransfer. doTransfer true performs the move
        // instead of only checking it.
        return handler.transferRecipe(open, recipe, layout.getRecipeSlotsView(), mc.player, false, true);
    }

    private static JeiRegistrations.TypedIngredient<FluidStack> fluid(FluidStack f) {
        return new JeiRegistrations.TypedIngredient<>(NeoForgeTypes.FLUID_STACK, f);
    }

    @SuppressWarnings("unchecked")
    private <T extends Screen> IGhostIngredientHandler<T> ghostHandler(Class<T> screen) {
        // Returns the first ghost handler registered for exactly this screen class, and fails if
        // there is none.
        for (JeiRegistrations.Gui<IGhostIngredientHandler<?>> g : reg.ghostIngredientHandlers)
            if (g.guiClass() == screen) return (IGhostIngredientHandler<T>) g.handler();
        throw new AssertionError("no ghost handler for " + screen);
    }

    private boolean catalyst(IRecipeType<?> type, Item item) {
        // A type with no catalysts counts as an empty list.
        return reg.catalysts.getOrDefault(type, List.of()).stream().anyMatch(s -> s.is(item));
    }

    private boolean info(Item item, String page) {
        // An info entry matches when its ingredient is a stack of the item and one of its lines
        // equals the translated text for the page key.
        return reg.ingredientInfo.stream().anyMatch(i -> i.ingredient() instanceof ItemStack s && s.is(item)
                && i.lines().stream().anyMatch(l -> l.getString().equals(Component.translatable("jei.golem_logix.info." + page).getString())));
    }

    private boolean witherShown() {
        // The Wither ritual counts as shown when any visible anvil-crush recipe targets the
        // Wither.
        return jei.visibleRecipes(AnvilCrushCategory.TYPE).stream().map(AnvilCrushRecipe::entity).anyMatch(e -> e == EntityType.WITHER);
    }

    private void revoke(AdvancementHolder holder) {
        // Both secret criteria are revoked, so no secret is left held.
        sp.getAdvancements().revoke(holder, SecretKnowledge.WITHER);
        sp.getAdvancements().revoke(holder, SecretKnowledge.DIMENSION);
    }
}
