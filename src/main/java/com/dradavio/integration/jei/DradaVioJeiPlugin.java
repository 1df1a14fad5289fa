/*
 * Registers the mod's JEI content and keeps a static handle on the JEI runtime so other client
 * code can drive JEI. During registration, anvil, saturator, hand forging, end rod, cryo mixer and
 * Ouija entries are built from the client level's recipe map and static data, and catalysts and
 * info pages are added. GUI, ghost-ingredient and transfer handlers are attached to the mod's
 * screens. When the runtime becomes available, applySecrets hides or reveals the secret entries
 * and search hooks are installed in ClientHooks. Every public helper reads the shared runtime
 * field and returns a failure value while it is null.
 */
package com.dradavio.integration.jei;

import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.client.AnnihilationBusScreen;
import com.dradavio.client.BusScreen;
import com.dradavio.client.ClientHooks;
import com.dradavio.client.ClientSecrets;
import com.dradavio.client.GolemScreen;
import com.dradavio.client.InterfaceScreen;
import com.dradavio.client.PatternEncoderScreen;
import com.dradavio.client.RecipeMonitorScreen;
import com.dradavio.client.StockManometerScreen;
import com.dradavio.client.StockRequesterScreen;
import com.dradavio.client.TerminalScreen;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.init.ModRecipes;
import com.dradavio.integration.ars.ArsImbuement;
import com.dradavio.integration.occultism.OccultismCompat;
import com.dradavio.recipe.AnvilCrushingRecipe;
import com.dradavio.recipe.SaturatorRecipe;
import com.dradavio.system.RecipeItems;
import com.dradavio.system.Recipes;
import com.dradavio.system.SourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * JEI integration: the mod's recipe categories, catalysts, info pages,
 * GUI handlers and recipe transfer handlers.
 */
@JeiPlugin
public class DradaVioJeiPlugin implements IModPlugin {

    /**
     * Returned by getPluginUid so JEI can identify this plugin. It uses the same namespace as the
     * translation keys and the secret recipe ids.
     */
    public static final Identifier PLUGIN_UID = Identifier.fromNamespaceAndPath("golem_logix", "jei_plugin");

    // Secret content stays hidden until ClientSecrets.all() reports it unlocked.
    private static final String[] SECRET_CRAFTING_IDS = { "void_glass_prism", "plasma_temper" };

    /**
     * Built lazily and cached, so the entry registered by registerAnvilRecipes and the one passed
     * to hideRecipes and unhideRecipes in applySecrets are the same instance.
     */
    @Nullable
    private static AnvilCrushRecipe witherRitual;
    /**
     * Empty until registerSaturatorAndHandRecipes replaces it. applySecrets hides or unhides
     * exactly these entries.
     */
    private static List<ManaSaturatorRecipe> secretSaturator = List.of();

    /** The fixed Wither ritual, materialized on first use. */
    private static AnvilCrushRecipe witherRitual() {
        // Unlike data-driven entries, it uses fixed translated name and HP texts in place of a
        // computed range, NaN for both health bounds and a bonus chance of 0.
        if (witherRitual == null) {
            witherRitual = new AnvilCrushRecipe(new ItemStack(Items.NETHER_STAR),
                    Component.translatable("jei.golem_logix.golem.wither"),
                    Component.translatable("jei.golem_logix.hp.wither"),
                    new ItemStack(ModItems.IMPLODED_WITHER_PLASMA.get()),
                    EntityType.WITHER, Float.NaN, Float.NaN, 0.0f);
        }
        return witherRitual;
    }

    /** Anvil recipe -> entry. Icon is the recipe's own, else the spawn egg,
     *  else the plain anvil; HP shows the lethal range plus the full health
     *  pool when the type has a default attribute supplier. */
    @Nullable
    private static AnvilCrushRecipe anvilRecipe(AnvilCrushingRecipe r) {
        // A recipe with no entity types yields null, and the caller drops it. When there are
        // several types, only the first one is displayed.
        List<EntityType<?>> types = r.entityTypes();
        if (types.isEmpty()) return null;
        EntityType<?> type = types.get(0);
        // The icon falls back in order: the recipe's own icon, then the first entity type's spawn
        // egg, then a plain anvil.
        ItemStack icon = r.icon().map(ItemStack::new)
                .orElseGet(() -> SpawnEggItem.byId(type).map(ItemStack::new)
                        .orElseGet(() -> new ItemStack(Items.ANVIL)));

        // Rounds inward so only whole values inside the range are shown. For example, minHealth
        // 4.5 and maxHealth 10.8 display as 5 to 10.
        int min = Mth.ceil(r.minHealth());
        int max = Mth.floor(r.maxHealth());
        Component hp = Component.translatable("jei.golem_logix.hp.range", min, max);
        // DefaultAttributes only holds suppliers keyed by living entity types, so a type that has
        // a supplier can be cast to a living entity type.
        if (DefaultAttributes.hasSupplier(type)) {
            @SuppressWarnings("unchecked") EntityType<? extends LivingEntity> living = (EntityType<? extends LivingEntity>) type;
            // The base max health is rounded for display. For example, a 20.0 base gives "5 to 10
            // of 20" with the range_of key.
            double full = DefaultAttributes.getSupplier(living).getBaseValue(Attributes.MAX_HEALTH);
            hp = Component.translatable("jei.golem_logix.hp.range_of", min, max, (int) Math.round(full));
        }
        // The display entry gets its own copy of the result stack, while the raw health bounds are
        // kept alongside the rounded HP text.
        return new AnvilCrushRecipe(icon, type.getDescription(), hp, r.result().copy(),
                type, r.minHealth(), r.maxHealth(), r.bonusChance());
    }

    /**
     * Set in onRuntimeAvailable and cleared in onRuntimeUnavailable. Every public static helper
     * checks it before touching JEI.
     */
    private static @Nullable IJeiRuntime runtime;

    @Override
    public Identifier getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // Stored before applySecrets runs, because applySecrets and the search hooks read the
        // static field, not the parameter.
        runtime = jeiRuntime;
        // Hide the secret recipes that aren't unlocked yet.
        applySecrets();
        // The fluid ghost item stays out of JEI's ingredient list.
        jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(
                VanillaTypes.ITEM_STACK, List.of(new ItemStack(ModItems.FLUID_GHOST.get())));
        // Keep the incomplete coprocessor out of JEI when Create isn't loaded.
        if (!net.neoforged.fml.ModList.get().isLoaded("create")) {
            jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(
                    VanillaTypes.ITEM_STACK, List.of(new ItemStack(ModItems.INCOMPLETE_COMPRESSED_COPROCESSOR.get())));
        }
        // Bridges between the terminal's search bar and JEI's ingredient filter.
        ClientHooks.jeiSetSearch = text -> {
            // Skips the write when JEI's filter already holds the same text, so text echoed back
            // from JEI is not set a second time.
            if (runtime != null && !text.equals(runtime.getIngredientFilter().getFilterText())) {
                runtime.getIngredientFilter().setFilterText(text);
            }
        };
        // Yields null rather than an empty string when JEI isn't running, so callers can tell the
        // two apart.
        ClientHooks.jeiGetSearch = () -> runtime == null ? null : runtime.getIngredientFilter().getFilterText();
    }

    @Override
    public void onRuntimeUnavailable() {
        // Cleared so every helper returns its failure value until JEI comes back. The anvil
        // category's cache is dropped along with it.
        runtime = null;
        AnvilCrushCategory.clearCache();
    }

    /**
     * Hides the secret recipes (Wither ritual, secret saturator recipes and
     * the secret crafting recipes), or reveals them once ClientSecrets.all()
     * reports them unlocked. Does nothing without a runtime.
     */
    public static void applySecrets() {
        // Also called from onRuntimeAvailable. Being public, it can be called again after the
        // unlock state changes to toggle the entries.
        if (runtime == null) return;
        IRecipeManager recipes = runtime.getRecipeManager();

        List<RecipeHolder<CraftingRecipe>> secretCrafting = new ArrayList<>();
        // With no world loaded, the secret crafting list stays empty, and only the Wither ritual
        // and the secret saturator entries are toggled.
        Level level = Minecraft.getInstance().level;
        if (level != null) {
            for (String id : SECRET_CRAFTING_IDS) {
                // Ids that don't resolve, or that resolve to a non-crafting recipe, are skipped
                // silently.
                Recipes.byId(level, Identifier.fromNamespaceAndPath("golem_logix", id))
                        .filter(h -> h.value() instanceof CraftingRecipe)
                        .ifPresent(h -> secretCrafting.add(castCrafting(h)));
            }
        }

        // One flag shows or hides all three groups together; there is no partial unlock.
        if (ClientSecrets.all()) {
            recipes.unhideRecipes(AnvilCrushCategory.TYPE, List.of(witherRitual()));
            recipes.unhideRecipes(ManaSaturatorCategory.TYPE, secretSaturator);
            recipes.unhideRecipes(RecipeTypes.CRAFTING, secretCrafting);
        } else {
            recipes.hideRecipes(AnvilCrushCategory.TYPE, List.of(witherRitual()));
            recipes.hideRecipes(ManaSaturatorCategory.TYPE, secretSaturator);
            recipes.hideRecipes(RecipeTypes.CRAFTING, secretCrafting);
        }
    }

    @SuppressWarnings("unchecked")
    private static RecipeHolder<CraftingRecipe> castCrafting(RecipeHolder<?> holder) {
        // Callers only pass holders whose value passed the CraftingRecipe filter in applySecrets.
        return (RecipeHolder<CraftingRecipe>) holder;
    }

    // ---- Dev hooks. Each reports when the JEI runtime isn't up.

    /** Sets JEI's search text. False when the runtime isn't up yet. */
    public static boolean setFilter(String text) {
        // Sets the filter unconditionally, unlike the ClientHooks bridge, which compares first.
        if (runtime == null) return false;
        runtime.getIngredientFilter().setFilterText(text);
        return true;
    }

    /** Count of recipes in the anvil (true) or saturator (false) category,
     *  or -1 without a runtime. */
    public static int visibleRecipes(boolean anvil) {
        // A return of -1 separates "no runtime" from an empty category, which returns 0.
        if (runtime == null) return -1;
        var type = anvil ? AnvilCrushCategory.TYPE : ManaSaturatorCategory.TYPE;
        return (int) runtime.getRecipeManager().createRecipeLookup(type).get().count();
    }

    /** Shows a whole category ("anvil" = anvil crushing, anything else = end
     *  rod ritual), or false without a runtime. */
    public static boolean showCategory(String id) {
        if (runtime == null) return false;
        // Any id other than "anvil", including null, selects the end rod ritual category.
        var type = "anvil".equals(id) ? AnvilCrushCategory.TYPE : EndRodRitualCategory.TYPE;
        runtime.getRecipesGui().showTypes(List.of(type));
        return true;
    }

    /** Runs JEI's transfer handler for one recipe against the player's open
     *  menu. max transfers as much as possible, ctrl sets
     *  RecipeTransfers.devCtrl for the call. Returns "ok", the rejection type,
     *  or why no transfer was attempted. */
    public static String devTransfer(Identifier recipeId, boolean max, boolean ctrl) {
        // The flag is set only for this call. The finally block resets it to false even when the
        // transfer throws, not to whatever value it held before.
        RecipeTransfers.devCtrl = ctrl;
        try { return devTransfer(recipeId, max); }
        finally { RecipeTransfers.devCtrl = false; }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String devTransfer(Identifier recipeId, boolean max) {
        // The checks run in order and each failure returns its own message. The first missing
        // prerequisite is the one reported.
        if (runtime == null) return "no runtime";
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return "no level";
        RecipeHolder<?> holder = Recipes.byId(mc.level, recipeId).orElse(null);
        if (holder == null) return "no recipe " + recipeId;

        // The lookup resolves which JEI category owns the recipe and which object JEI holds for
        // it. Both are needed to build the layout and pick the handler.
        CategoryMatch match = findCategoryAndRecipe(recipeId, holder);
        if (match == null) return "no category";

        // Raw Optionals are used because the matched category's recipe type is only known as a
        // wildcard. The layout is built with an empty focus group only to supply the slot view the
        // handler reads.
        Optional layout = runtime.getRecipeManager().createRecipeLayoutDrawable(
                match.category, match.recipe, runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup());
        if (layout.isEmpty()) return "no layout";

        // The handler is looked up for whichever menu the player currently has open. With no
        // matching handler, nothing is transferred.
        Optional handler = runtime.getRecipeTransferManager()
                .getRecipeTransferHandler(mc.player.containerMenu, match.category);
        if (handler.isEmpty()) return "no handler";

        // The final argument true asks JEI to perform the transfer rather than only check it. A
        // null error means success; otherwise the error type's name is returned.
        IRecipeTransferError error = ((IRecipeTransferHandler) handler.get()).transferRecipe(mc.player.containerMenu,
                match.recipe, ((IRecipeLayoutDrawable) layout.get()).getRecipeSlotsView(), mc.player, max, true);
        return error == null ? "ok" : error.getType().name();
    }

    /**
     * Pairs a category with the exact recipe object JEI stores for it. Both stay untyped so
     * categories of any recipe type fit.
     */
    private record CategoryMatch(IRecipeCategory category, Object recipe) {}

    /** The JEI category and recipe object for a RecipeHolder id, searched
     *  across all registered categories. */
    @Nullable
    private static CategoryMatch findCategoryAndRecipe(Identifier recipeId, RecipeHolder<?> holder) {
        // Vanilla crafting and smelting resolve straight to their category.
        if (holder.value() instanceof CraftingRecipe) {
            // Vanilla crafting and smelting categories take the RecipeHolder itself, so the holder
            // is paired directly without a search.
            return new CategoryMatch(runtime.getRecipeManager().getRecipeCategory(RecipeTypes.CRAFTING), holder);
        }
        if (holder.value() instanceof SmeltingRecipe) {
            return new CategoryMatch(runtime.getRecipeManager().getRecipeCategory(RecipeTypes.SMELTING), holder);
        }
        // A linear scan over every category and every recipe in it. The first category containing
        // the same holder, or any RecipeHolder with a matching id, wins.
        for (IRecipeCategory<?> category : runtime.getRecipeManager().createRecipeCategoryLookup().get().toList()) {
            Object found = runtime.getRecipeManager().createRecipeLookup(category.getRecipeType()).get()
                    .filter(r -> r == holder
                            || (r instanceof RecipeHolder<?> h && h.id().identifier().equals(recipeId)))
                    .findFirst().orElse(null);
            if (found != null) return new CategoryMatch(category, found);
        }
        // Null when no category holds the recipe. For example, the mod's own display records are
        // not RecipeHolders and never match by id.
        return null;
    }

    // ---- Recipe and usage lookups.

    /** Shows JEI's uses (uses) or recipes (!uses) of a stack, or
     * false when JEI isn't running. */
    public static boolean showRecipes(ItemStack stack, boolean uses) {
        // With uses, an INPUT focus lists recipes that consume the stack; otherwise an OUTPUT
        // focus lists recipes that produce it.
        if (runtime == null) return false;
        runtime.getRecipesGui().show(runtime.getJeiHelpers().getFocusFactory().createFocus(
                uses ? RecipeIngredientRole.INPUT : RecipeIngredientRole.OUTPUT,
                VanillaTypes.ITEM_STACK, stack));
        return true;
    }

    /** Shows a category's recipes producing {@code output} (or the whole
     * category for an empty output), false when JEI or the type is unknown. */
    public static boolean showType(Identifier uid, ItemStack output) {
        if (runtime == null) return false;
        // The uid is resolved through JEI's helpers. An unregistered uid yields an empty Optional
        // and the method returns false.
        var type = runtime.getJeiHelpers().getRecipeType(uid);
        if (type.isEmpty()) return false;
        // An empty output stack means no focus: the whole category is opened instead of filtering
        // by output.
        if (output.isEmpty()) {
            runtime.getRecipesGui().showTypes(List.of(type.get()));
        } else {
            showOnly(type.get(), output);
        }
        return true;
    }

    /** Shows a category's recipes that produce {@code output}. */
    private static <T> void showOnly(IRecipeType<T> type, ItemStack output) {
        // One focus both narrows the lookup to recipes with this output and is passed to the GUI,
        // so the shown page highlights the same stack.
        var focus = runtime.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, output);
        var recipes = runtime.getRecipeManager().createRecipeLookup(type)
                .limitFocus(java.util.List.of(focus)).get().toList();
        runtime.getRecipesGui().showRecipes(
                runtime.getRecipeManager().getRecipeCategory(type), recipes, java.util.List.of(focus));
    }

    /** Maps a component's hovered ingredient to a JEI clickable (single unit —
     *  recipe lookups want the item, not the terminal's stack count). */
    private static java.util.Optional<? extends mezz.jei.api.runtime.IClickableIngredient<?>> clickable(
            mezz.jei.api.gui.builder.IClickableIngredientFactory factory, Object ingredient, Rect2i area) {
        // The count is reduced to 1, so a terminal slot showing 64 items looks up the same recipes
        // as a single item. A fluid is normalised to 1000 regardless of its stored amount.
        if (ingredient instanceof ItemStack stack && !stack.isEmpty()) {
            return factory.createBuilder(stack.copyWithCount(1)).buildWithArea(area);
        } else if (ingredient instanceof net.neoforged.neoforge.fluids.FluidStack fluid && !fluid.isEmpty()) {
            return factory.createBuilder(
                    mezz.jei.api.neoforge.NeoForgeTypes.FLUID_STACK, fluid.copyWithAmount(1000)).buildWithArea(area);
        }
        // Empty stacks, empty fluids and any other ingredient type produce no clickable, so JEI
        // treats the spot as empty.
        return java.util.Optional.empty();
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // JEI keeps clear of the terminal's extra areas.
        registration.addGuiContainerHandler(TerminalScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(TerminalScreen screen) {
                return screen.extraAreas();
            }

            @Override
            public java.util.Optional<? extends mezz.jei.api.runtime.IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    mezz.jei.api.gui.builder.IClickableIngredientFactory factory,
                    TerminalScreen screen, double mouseX, double mouseY) {
                // A null hit means nothing is under the cursor. Otherwise the hit supplies both
                // the ingredient and the slot rectangle JEI highlights.
                TerminalScreen.Hit hit = screen.ingredientAt(mouseX, mouseY);
                return hit == null ? java.util.Optional.empty()
                        : clickable(factory, hit.ingredient(), hit.area());
            }
        });

        registration.addGuiContainerHandler(RecipeMonitorScreen.class, new IGuiContainerHandler<>() {
            @Override
            public java.util.Optional<? extends mezz.jei.api.runtime.IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    mezz.jei.api.gui.builder.IClickableIngredientFactory factory,
                    RecipeMonitorScreen screen, double mouseX, double mouseY) {
                // This screen returns a pair as an array: the ingredient at index 0 and its Rect2i
                // at index 1.
                Object[] hit = screen.ingredientAt(mouseX, mouseY);
                return hit == null ? java.util.Optional.empty()
                        : clickable(factory, hit[0], (Rect2i) hit[1]);
            }
        });

        // Each screen gets its own GhostTargets instance, so ingredients can be dragged from JEI
        // onto that screen's targets.
        registration.addGhostIngredientHandler(BusScreen.class, new GhostTargets<>());
        registration.addGhostIngredientHandler(AnnihilationBusScreen.class, new GhostTargets<>());
        registration.addGhostIngredientHandler(InterfaceScreen.class, new GhostTargets<>());
        registration.addGhostIngredientHandler(PatternEncoderScreen.class, new GhostTargets<>());
        registration.addGhostIngredientHandler(StockRequesterScreen.class, new GhostTargets<>());
        registration.addGhostIngredientHandler(StockManometerScreen.class, new GhostTargets<>());
        // Registered as a generic handler so it applies to GolemScreen whatever its type argument.
        registration.addGenericGuiContainerHandler(GolemScreen.class, new IGuiContainerHandler<GolemScreen<?>>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(GolemScreen<?> screen) {
                return screen.extraAreas();
            }
        });
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // A single transfer helper instance is shared by all three handlers.
        var helper = registration.getTransferHelper();
        // Crafting recipes fill the crafting terminal's grid.
        registration.addRecipeTransferHandler(
                new RecipeTransfers.CraftingTerminal(helper), RecipeTypes.CRAFTING);
        // Pattern Encoder: crafting recipes through their own handler, every
        // other category through the universal processing handler.
        registration.addRecipeTransferHandler(
                new RecipeTransfers.EncoderCrafting(helper), RecipeTypes.CRAFTING);
        // The universal handler is offered for every category, including crafting, alongside the
        // crafting-specific handlers above.
        registration.addUniversalRecipeTransferHandler(new RecipeTransfers.EncoderProcessing(helper));
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // These category instances define the TYPE constants that catalysts, recipes and the dev
        // helpers refer to.
        IGuiHelper guiHelper = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
                new AnvilCrushCategory(guiHelper),
                new ManaSaturatorCategory(guiHelper),
                new HandForgingCategory(guiHelper),
                new EndRodRitualCategory(guiHelper),
                new CryoMixerCategory(guiHelper),
                new OuijaRecipeCategory(guiHelper));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // The mana saturator is a catalyst for three categories and the forge hammer for two.
        registration.addRecipeCatalyst(new ItemStack(Blocks.ANVIL), AnvilCrushCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.MANA_SATURATOR.get()), ManaSaturatorCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModItems.FORGE_HAMMER.get()), HandForgingCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.MANA_SATURATOR.get()), HandForgingCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModItems.FORGE_HAMMER.get()), EndRodRitualCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.MANA_SATURATOR.get()), EndRodRitualCategory.TYPE);
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.CRYO_MIXER.get()), CryoMixerCategory.TYPE);
        // Matches registerOuijaRecipes, which adds no Ouija recipes without Occultism, so no
        // catalyst points at an empty category.
        if (OccultismCompat.isLoaded()) {
            registration.addRecipeCatalyst(new ItemStack(ModBlocks.OUIJA_BOARD.get()), OuijaRecipeCategory.TYPE);
        }
        // The crafting terminal is listed as a crafting catalyst.
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.CRAFTING_TERMINAL.get()), RecipeTypes.CRAFTING);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // No world means a null recipe map. Data-pack recipes are then skipped, but static entries
        // (the Wither, end rod, cryo mixer and Ars ones) are still added.
        Level level = Minecraft.getInstance().level;
        RecipeMap manager = level == null ? null : Recipes.map(level);

        registerDistillationInfo(registration);
        registerAnvilRecipes(registration, manager);
        registerSaturatorAndHandRecipes(registration, level, manager);
        registration.addRecipes(EndRodRitualCategory.TYPE, EndRodRitualCategory.recipes());
        registration.addRecipes(CryoMixerCategory.TYPE, CryoMixerCategory.recipes());
        registerOuijaRecipes(registration, level);
    }

    /**
     * Instructional item pages for the source machines, each shown only when
     * its config gate (or the Occultism integration) is enabled.
     */
    private static void registerDistillationInfo(IRecipeRegistration registration) {
        // Each config gate is read once, so the pages reflect the settings in force at
        // registration time.
        boolean distill = SourceHelper.distillationEnabled();
        boolean thaum = SourceHelper.thaumaturgeSourceEnabled();
        boolean occultism = SourceHelper.occultismSourceEnabled();
        boolean cryoPump = SourceHelper.cryoPumpEnabled();

        if (distill) {
            registration.addIngredientInfo(new ItemStack(ModBlocks.CRYO_DISTILLATION_TOWER.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.golem_logix.info.distillation_tower"));
        }
        // The jar page is shared by all four source paths, so it appears when any one of them is
        // enabled.
        if (distill || thaum || occultism || cryoPump) {
            registration.addIngredientInfo(new ItemStack(ModBlocks.CRYO_SOURCE_JAR.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.golem_logix.info.cryo_jar"));
        }
        if (cryoPump) {
            registration.addIngredientInfo(new ItemStack(ModBlocks.CRYO_PUMP.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.golem_logix.info.cryo_pump"));
        }
        if (thaum) {
            registration.addIngredientInfo(new ItemStack(ModBlocks.VIS_CONDENSER.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.golem_logix.info.vis_condenser"));
            registration.addIngredientInfo(new ItemStack(ModBlocks.ESSENTIA_CAULDRON.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.golem_logix.info.essentia_cryo_cauldron"));
            registration.addIngredientInfo(new ItemStack(ModItems.HOLLOW_GOLEM_HEAD.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.golem_logix.info.hollow_golem_head"));
        }
        // This page is gated on Occultism being loaded, while the cage and gem pages below also
        // need the Occultism source config.
        if (OccultismCompat.isLoaded()) {
            registration.addIngredientInfo(new ItemStack(ModBlocks.OUIJA_BOARD.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.golem_logix.info.ouija_board"));
        }
        if (occultism) {
            registration.addIngredientInfo(new ItemStack(ModBlocks.PROMETHEUS_CAGE.get()), VanillaTypes.ITEM_STACK,
                    Component.translatable("jei.golem_logix.info.prometheus_cage"));
            // The same spirit gem text is attached to each of the four gem items.
            for (ItemStack gem : List.of(new ItemStack(ModItems.FOLIOT_SPIRIT_GEM.get()), new ItemStack(ModItems.DJINNI_SPIRIT_GEM.get()),
                    new ItemStack(ModItems.AFRIT_SPIRIT_GEM.get()), new ItemStack(ModItems.MARID_SPIRIT_GEM.get()))) {
                registration.addIngredientInfo(gem, VanillaTypes.ITEM_STACK,
                        Component.translatable("jei.golem_logix.info.spirit_gems"));
            }
        }
    }

    private static void registerOuijaRecipes(IRecipeRegistration registration, @Nullable Level level) {
        // Without Occultism the category was never registered, so recipes are not built at all.
        if (!OccultismCompat.isLoaded()) return;
        // The configured cost and duration are read once and shared by every entry, from shackle
        // and spirit fire sources alike.
        int cost = OuijaRecipeCategory.configuredSourceCost();
        int ticks = OuijaRecipeCategory.configuredBaseTicks();
        List<OuijaRecipeCategory.Recipe> recipes = new ArrayList<>();
        for (OuijaBoardBlockEntity.OuijaRecipe shackle : OuijaBoardBlockEntity.cryoShackleRecipes()) {
            List<ItemStack> inputs = List.of(RecipeItems.stacks(shackle.input()));
            // Entries whose input resolves to no stacks or whose output is empty are skipped
            // rather than shown as blank slots.
            if (inputs.isEmpty() || shackle.output().isEmpty()) continue;
            recipes.add(new OuijaRecipeCategory.Recipe(inputs, shackle.output().copy(), cost, ticks));
        }
        for (OccultismCompat.SpiritFireEntry spiritFire : OccultismCompat.allSpiritFireRecipes(level)) {
            List<ItemStack> inputs = List.of(RecipeItems.stacks(spiritFire.input()));
            if (inputs.isEmpty() || spiritFire.output().isEmpty()) continue;
            recipes.add(new OuijaRecipeCategory.Recipe(inputs, spiritFire.output().copy(), cost, ticks));
        }
        // An empty list is not registered.
        if (!recipes.isEmpty()) registration.addRecipes(OuijaRecipeCategory.TYPE, recipes);
    }

    private static void registerAnvilRecipes(IRecipeRegistration registration, @Nullable RecipeMap manager) {
        List<AnvilCrushRecipe> anvilRecipes = new ArrayList<>();
        // Loaded anvil crush recipes, plus a fixed entry for the Wither
        // (built from static data, not a stored recipe), added last.
        if (manager != null) {
            // Each data-driven anvil recipe is converted to a display entry; those with no entity
            // type come back null and are dropped.
            for (RecipeHolder<AnvilCrushingRecipe> holder : manager.byType(ModRecipes.ANVIL_CRUSHING_TYPE.get())) {
                AnvilCrushRecipe r = anvilRecipe(holder.value());
                if (r != null) anvilRecipes.add(r);
            }
        }
        // Added even when no recipe map exists, so the anvil category always has at least this
        // entry.
        anvilRecipes.add(witherRitual());
        registration.addRecipes(AnvilCrushCategory.TYPE, anvilRecipes);
    }

    private static void registerSaturatorAndHandRecipes(IRecipeRegistration registration,
            @Nullable Level level, @Nullable RecipeMap manager) {
        List<ManaSaturatorRecipe> saturatorRecipes = new ArrayList<>();
        List<ManaSaturatorRecipe> secret = new ArrayList<>();
        List<HandForgingCategory.Recipe> byHand = new ArrayList<>();
        if (manager != null) {
            // Saturator display entries are built here, and some are also routed to the secret
            // list or the hand forging list.
            for (RecipeHolder<SaturatorRecipe> holder : manager.byType(ModRecipes.SATURATOR_TYPE.get())) {
                SaturatorRecipe s = holder.value();
                List<ItemStack> inputs = List.of(RecipeItems.stacks(s.ingredient()));
                // The same object goes into both the registered list and the secret list, so
                // applySecrets hides exactly the registered entry.
                ManaSaturatorRecipe r = new ManaSaturatorRecipe(inputs,
                        s.source(), s.result().copy(), s.ticks());
                saturatorRecipes.add(r);
                // Secret recipes never appear under hand forging, even when they have a hand
                // result.
                if (s.secret()) {
                    // Registered like the rest; applySecrets hides it until unlocked.
                    secret.add(r);
                } else if (!s.handResult().isEmpty()) {
                    // Non-secret recipes with a hand result also show under hand forging.
                    byHand.add(new HandForgingCategory.Recipe(inputs, s.handResult()));
                }
            }
        }
        // Replaced on each registration pass with an immutable copy, so entries from an earlier
        // world don't linger.
        secretSaturator = List.copyOf(secret);
        // Ars imbuement entries join the saturator page.
        for (ArsImbuement.Entry gem : ArsImbuement.all(level)) {
            saturatorRecipes.add(new ManaSaturatorRecipe(List.of(RecipeItems.stacks(gem.input())),
                    gem.source(), gem.output(), gem.ticks()));
        }
        registration.addRecipes(ManaSaturatorCategory.TYPE, saturatorRecipes);
        // Registered even when empty, for example when no world is loaded.
        registration.addRecipes(HandForgingCategory.TYPE, byHand);
    }
}
