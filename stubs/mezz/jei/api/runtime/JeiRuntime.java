// Stand-in host side of JEI: the runtime built from what the plugins registered. Recipes can be hidden and unhidden, looked
// up (limited by focus through each recipe's laid-out slots), and laid out; the recipe screen, search text and removed
// ingredients are kept as plain state a run can read.
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.RecipeLayout;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.JeiRegistrations;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public class JeiRuntime implements IJeiRuntime, IRecipeManager, IRecipesGui, IIngredientFilter, IIngredientManager, IRecipeTransferManager {
    private final JeiRegistrations registrations;
    /** Hidden recipes, per type. */
    public final java.util.Map<IRecipeType<?>, List<Object>> hidden = new java.util.HashMap<>();
    /** Ingredients removed from the ingredient list. */
    public final List<Object> removedIngredients = new ArrayList<>();
    public String filterText = "";

    public JeiRuntime(JeiRegistrations registrations) {
        this.registrations = registrations;
    }

    @Override public IRecipeManager getRecipeManager() { return this; }
    @Override public IRecipesGui getRecipesGui() { return this; }
    @Override public IIngredientFilter getIngredientFilter() { return this; }
    @Override public IIngredientManager getIngredientManager() { return this; }
    @Override public IJeiHelpers getJeiHelpers() { return registrations.helpers; }
    @Override public IRecipeTransferManager getRecipeTransferManager() { return this; }

    // ---- recipes

    /** The shown (not hidden) recipes of a type, in registration order. */
    @SuppressWarnings("unchecked")
    public <R> List<R> visibleRecipes(IRecipeType<R> type) {
        List<Object> hide = hidden.getOrDefault(type, List.of());
        List<R> out = new ArrayList<>();
        for (Object r : registrations.recipes.getOrDefault(type, List.of())) {
            if (hide.stream().noneMatch(h -> h == r || h.equals(r))) out.add((R) r);
        }
        return out;
    }

    @Override
    public <R> IRecipeLookup<R> createRecipeLookup(IRecipeType<R> recipeType) {
        return new Lookup<>(recipeType, List.of());
    }

    private final class Lookup<R> implements IRecipeLookup<R> {
        private final IRecipeType<R> type;
        private final List<IFocus<?>> focuses;

        Lookup(IRecipeType<R> type, List<IFocus<?>> focuses) {
            this.type = type;
            this.focuses = focuses;
        }

        @Override
        public IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> more) {
            List<IFocus<?>> all = new ArrayList<>(focuses);
            all.addAll(more);
            return new Lookup<>(type, all);
        }

        @Override
        public Stream<R> get() {
            List<R> recipes = visibleRecipes(type);
            if (focuses.isEmpty()) return recipes.stream();
            IRecipeCategory<R> category = getRecipeCategory(type);
            return recipes.stream().filter(r -> focuses.stream().anyMatch(f -> matches(category, r, f)));
        }
    }

    private static <R> boolean matches(IRecipeCategory<R> category, R recipe, IFocus<?> focus) {
        RecipeLayout<R> layout;
        try {
            layout = new RecipeLayout<>(category, recipe, new JeiRegistrations.FocusGroup(List.of()));
        } catch (RuntimeException e) {
            return false;
        }
        Object want = focus.getTypedValue().getIngredient();
        for (RecipeLayout.Slot s : layout.allSlots()) {
            if (s.getRole() != focus.getRole()) continue;
            for (Object have : s.ingredients()) if (sameIngredient(have, want)) return true;
        }
        return false;
    }

    /** Same item (or fluid) regardless of count; otherwise equals. */
    private static boolean sameIngredient(Object a, Object b) {
        if (a instanceof ItemStack x && b instanceof ItemStack y) return !x.isEmpty() && x.getItem() == y.getItem();
        if (a instanceof FluidStack x && b instanceof FluidStack y) return FluidStack.isSameFluid(x, y);
        return Objects.equals(a, b);
    }

    @Override
    public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return () -> registrations.categories.stream().map(c -> (IRecipeCategory<?>) c);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> getRecipeCategory(IRecipeType<T> recipeType) {
        for (IRecipeCategory<?> c : registrations.categories) {
            if (c.getRecipeType().equals(recipeType)) return (IRecipeCategory<T>) c;
        }
        throw new IllegalStateException("Unknown recipe type: " + recipeType.getUid());
    }

    @Override
    public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe, IFocusGroup focusGroup) {
        try {
            return Optional.of(new RecipeLayout<>(recipeCategory, recipe, focusGroup));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public <T> void hideRecipes(IRecipeType<T> recipeType, Collection<T> recipes) {
        List<Object> h = hidden.computeIfAbsent(recipeType, t -> new ArrayList<>());
        for (T r : recipes) if (!h.contains(r)) h.add(r);
    }

    @Override
    public <T> void unhideRecipes(IRecipeType<T> recipeType, Collection<T> recipes) {
        List<Object> h = hidden.get(recipeType);
        if (h != null) h.removeAll(recipes);
    }

    // ---- recipe screen (not drawn here)

    @Override
    public <V> void show(IFocus<V> focus) {
    }

    /**
     * This method, show above and showRecipes below open and record nothing, unlike JEI, where
     * each brings up its recipe screen.
     */
    @Override
    public void showTypes(List<IRecipeType<?>> recipeTypes) {
    }

    @Override
    public <T> void showRecipes(IRecipeCategory<T> recipeCategory, List<T> recipes, List<? extends IFocus<?>> focuses) {
    }

    // ---- ingredient list and search

    @Override public String getFilterText() { return filterText; }

    /**
     * Only stores the text, whereas JEI would also refilter its shown ingredient list.
     */
    @Override public void setFilterText(String text) { filterText = text; }

    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
        // Only records the ingredients and ignores their type; nothing is taken off a shown list
        // as JEI does.
        removedIngredients.addAll(ingredients);
    }

    // ---- transfer

    /** A handler for the category's type whose container class fits the menu; else a universal one that fits. */
    @Override
    @SuppressWarnings("unchecked")
    public <C extends AbstractContainerMenu, R> Optional<IRecipeTransferHandler<C, R>> getRecipeTransferHandler(C container, IRecipeCategory<R> recipeCategory) {
        IRecipeType<R> type = recipeCategory.getRecipeType();
        for (JeiRegistrations.Transfer t : registrations.transferHandlers) {
            if (t.recipeType().equals(type) && fits(t.handler().getContainerClass(), t.handler().getMenuType(), container)) {
                return Optional.of((IRecipeTransferHandler<C, R>) t.handler());
            }
        }
        for (IUniversalRecipeTransferHandler<?> u : registrations.universalTransferHandlers) {
            if (fits(u.getContainerClass(), u.getMenuType(), container)) {
                IUniversalRecipeTransferHandler<C> handler = (IUniversalRecipeTransferHandler<C>) u;
                return Optional.of(new IRecipeTransferHandler<C, R>() {
                    @Override public Class<? extends C> getContainerClass() { return handler.getContainerClass(); }
                    @Override public Optional<MenuType<C>> getMenuType() { return handler.getMenuType(); }
                    @Override public IRecipeType<R> getRecipeType() { return type; }

                    @Override
                    public IRecipeTransferError transferRecipe(C c, R recipe, IRecipeSlotsView slots, Player player, boolean max, boolean doTransfer) {
                        return handler.transferRecipe(c, recipe, slots, player, max, doTransfer);
                    }
                });
            }
        }
        return Optional.empty();
    }

    private static boolean fits(Class<?> containerClass, Optional<? extends MenuType<?>> menuType, AbstractContainerMenu menu) {
        if (!containerClass.isInstance(menu)) return false;
        if (menuType.isEmpty()) return true;
        try {
            return menuType.get() == menu.getType();
        } catch (UnsupportedOperationException e) {
            return true; // a menu made without a type
        }
    }
}
