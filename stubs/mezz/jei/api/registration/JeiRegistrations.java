// Stand-in host side of JEI: one object passed to every register step of every plugin; it keeps what it is given, in
// order, in public lists. addVanilla adds JEI's own crafting and smelting categories with the server's recipes.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.ItemLike;

public class JeiRegistrations implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        IRecipeTransferRegistration, IGuiHandlerRegistration {
    public record Info(Object ingredient, IIngredientType<?> type, List<Component> lines) {}
    public record Transfer(IRecipeTransferHandler<?, ?> handler, IRecipeType<?> recipeType) {}
    public record Gui<H>(Class<?> guiClass, H handler) {}
    /** A drawable that only remembers what it shows. */
    public record Drawable(String kind, Object content) implements IDrawable {
        /**
         * Draws nothing, unlike the drawables JEI's gui helper returns, which render their item,
         * slot or arrow.
         */
        @Override public void draw(GuiGraphicsExtractor guiGraphics, int xOffset, int yOffset) {}
    }
    public record Focus<V>(RecipeIngredientRole getRole, ITypedIngredient<V> getTypedValue) implements IFocus<V> {}
    public record TypedIngredient<T>(IIngredientType<T> getType, T getIngredient) implements ITypedIngredient<T> {}
    public record FocusGroup(List<IFocus<?>> getAllFocuses) implements IFocusGroup {}

    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final List<Info> ingredientInfo = new ArrayList<>();
    public final Map<IRecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final List<Transfer> transferHandlers = new ArrayList<>();
    public final List<IUniversalRecipeTransferHandler<?>> universalTransferHandlers = new ArrayList<>();
    public final List<Gui<IGuiContainerHandler<?>>> guiContainerHandlers = new ArrayList<>();
    public final List<Gui<IGuiContainerHandler<?>>> genericGuiContainerHandlers = new ArrayList<>();
    public final List<Gui<IGhostIngredientHandler<?>>> ghostIngredientHandlers = new ArrayList<>();

    public final IGuiHelper guiHelper = new IGuiHelper() {
        @Override public IDrawable createDrawableItemLike(ItemLike itemLike) { return new Drawable("item", itemLike); }
        @Override public IDrawable getSlotDrawable() { return new Drawable("slot", null); }
        @Override public IDrawable getRecipeArrow() { return new Drawable("arrow", null); }
    };

    public final IFocusFactory focusFactory = new IFocusFactory() {
        @Override
        public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
            return new Focus<>(role, new TypedIngredient<>(type, ingredient));
        }

        @Override public IFocusGroup getEmptyFocusGroup() { return new FocusGroup(List.of()); }
    };

    /** Errors: INTERNAL, or USER_FACING with the message as tooltip. */
    public final IRecipeTransferHandlerHelper transferHelper = new IRecipeTransferHandlerHelper() {
        @Override
        public IRecipeTransferError createInternalError() {
            return () -> IRecipeTransferError.Type.INTERNAL;
        }

        @Override
        public IRecipeTransferError createUserErrorWithTooltip(Component message) {
            return new IRecipeTransferError() {
                @Override public Type getType() { return Type.USER_FACING; }
                @Override public void getTooltip(ITooltipBuilder tooltip) { tooltip.add(message); }
                @Override public String toString() { return "USER_FACING: " + message.getString(); }
            };
        }
    };

    public final IJeiHelpers helpers = new IJeiHelpers() {
        @Override public IGuiHelper getGuiHelper() { return guiHelper; }
        @Override public IFocusFactory getFocusFactory() { return focusFactory; }

        @Override
        public Optional<IRecipeType<?>> getRecipeType(Identifier uid) {
            return categories.stream().<IRecipeType<?>>map(IRecipeCategory::getRecipeType).filter(t -> t.getUid().equals(uid)).findFirst();
        }
    };

    @Override public IJeiHelpers getJeiHelpers() { return helpers; }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        categories.addAll(Arrays.asList(recipeCategories));
    }

    @Override
    public <T> void addRecipes(IRecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list);
    }

    @Override
    public <T> void addIngredientInfo(T ingredient, IIngredientType<T> ingredientType, Component... descriptionComponents) {
        ingredientInfo.add(new Info(ingredient, ingredientType, List.of(descriptionComponents)));
    }

    @Override
    public void addRecipeCatalyst(ItemStack ingredient, IRecipeType<?>... recipeTypes) {
        for (IRecipeType<?> t : recipeTypes) catalysts.computeIfAbsent(t, k -> new ArrayList<>()).add(ingredient);
    }

    @Override public IRecipeTransferHandlerHelper getTransferHelper() { return transferHelper; }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler, IRecipeType<R> recipeType) {
        transferHandlers.add(new Transfer(handler, recipeType));
    }

    @Override
    public <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> handler) {
        universalTransferHandlers.add(handler);
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> guiHandler) {
        guiContainerHandlers.add(new Gui<>(guiClass, guiHandler));
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGenericGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<?> guiHandler) {
        genericGuiContainerHandlers.add(new Gui<>(guiClass, guiHandler));
    }

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostIngredientHandlers.add(new Gui<>(guiClass, handler));
    }

    // ---- JEI's own vanilla categories

    /** Adds the crafting and smelting categories and every crafting/smelting recipe among the given ones. */
    public void addVanilla(Collection<RecipeHolder<?>> serverRecipes) {
        addRecipeCategories(new CraftingCategory(), new SmeltingCategory());
        List<RecipeHolder<CraftingRecipe>> crafting = new ArrayList<>();
        List<RecipeHolder<SmeltingRecipe>> smelting = new ArrayList<>();
        for (RecipeHolder<?> h : serverRecipes) {
            if (h.value() instanceof CraftingRecipe) crafting.add(cast(h));
            else if (h.value() instanceof SmeltingRecipe) smelting.add(cast(h));
        }
        addRecipes(RecipeTypes.CRAFTING, crafting);
        addRecipes(RecipeTypes.SMELTING, smelting);
    }

    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.item.crafting.Recipe<?>> RecipeHolder<T> cast(RecipeHolder<?> h) {
        return (RecipeHolder<T>) h;
    }

    private static List<ItemStack> stacks(Ingredient ingredient) {
        return ingredient.items().map(ItemStack::new).toList();
    }

    /** 3x3 input slots (always nine, empty ones too) and the output. */
    public static final class CraftingCategory implements IRecipeCategory<RecipeHolder<CraftingRecipe>> {
        @Override public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() { return RecipeTypes.CRAFTING; }
        @Override public Component getTitle() { return Component.translatable("gui.jei.category.craftingTable"); }
        @Override public int getWidth() { return 116; }
        @Override public int getHeight() { return 54; }
        /**
         * No icon here, unlike JEI's own crafting category, which shows a crafting table.
         */
        @Override public IDrawable getIcon() { return null; }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<CraftingRecipe> holder, IFocusGroup focuses) {
            CraftingRecipe r = holder.value();
            List<List<ItemStack>> grid = new ArrayList<>();
            for (int i = 0; i < 9; i++) grid.add(List.of());
            ItemStack out;
            if (r instanceof ShapedRecipe s) {
                for (int y = 0; y < s.getHeight(); y++) for (int x = 0; x < s.getWidth(); x++) {
                    Optional<Ingredient> ing = s.getIngredients().get(y * s.getWidth() + x);
                    if (x < 3 && y < 3) grid.set(y * 3 + x, ing.map(JeiRegistrations::stacks).orElse(List.of()));
                }
                out = s.result().create();
            } else {
                List<Ingredient> ings = r.placementInfo().ingredients();
                for (int i = 0; i < ings.size() && i < 9; i++) grid.set(i, stacks(ings.get(i)));
                out = r instanceof ShapelessRecipe sl ? sl.result().create()
                        : r.display().isEmpty() ? ItemStack.EMPTY
                        : r.display().getFirst().result().resolveForFirstStack(net.minecraft.world.item.crafting.display.SlotDisplayContext.fromLevel(null));
            }
            for (int i = 0; i < 9; i++) builder.addSlot(RecipeIngredientRole.INPUT, 1 + i % 3 * 18, 1 + i / 3 * 18).addItemStacks(grid.get(i));
            builder.addSlot(RecipeIngredientRole.OUTPUT, 95, 19).addItemStack(out);
        }
    }

    public static final class SmeltingCategory implements IRecipeCategory<RecipeHolder<SmeltingRecipe>> {
        @Override public IRecipeType<RecipeHolder<SmeltingRecipe>> getRecipeType() { return RecipeTypes.SMELTING; }
        @Override public Component getTitle() { return Component.translatable("gui.jei.category.smelting"); }
        @Override public int getWidth() { return 82; }
        @Override public int getHeight() { return 54; }
        /**
         * No icon here, unlike JEI's own smelting category, which shows a furnace.
         */
        @Override public IDrawable getIcon() { return null; }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<SmeltingRecipe> holder, IFocusGroup focuses) {
            builder.addSlot(RecipeIngredientRole.INPUT, 1, 1).addItemStacks(stacks(holder.value().input()));
            builder.addSlot(RecipeIngredientRole.OUTPUT, 61, 19).addItemStack(holder.value().result().create());
        }
    }
}
