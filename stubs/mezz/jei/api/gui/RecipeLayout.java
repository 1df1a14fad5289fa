// Stand-in host side of JEI: a recipe laid out by its category (the category's setRecipe fills it), giving the slot views
// the transfer handlers read. Invisible ingredients count for lookups but are no slot views.
package mezz.jei.api.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public class RecipeLayout<R> implements IRecipeLayoutDrawable<R>, IRecipeSlotsView, IRecipeLayoutBuilder {
    private final R recipe;
    private final List<Slot> slots = new ArrayList<>();

    public RecipeLayout(IRecipeCategory<R> category, R recipe, IFocusGroup focuses) {
        this.recipe = recipe;
        category.setRecipe(this, recipe, focuses);
    }

    @Override public R getRecipe() { return recipe; }

    @Override public IRecipeSlotsView getRecipeSlotsView() { return this; }

    @Override
    public List<IRecipeSlotView> getSlotViews() {
        return slots.stream().filter(s -> s.visible).map(s -> (IRecipeSlotView) s).toList();
    }

    /** Every slot, invisible ones too. */
    public List<Slot> allSlots() {
        return List.copyOf(slots);
    }

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        Slot s = new Slot(role, x, y, true);
        slots.add(s);
        return s;
    }

    @Override
    public IIngredientAcceptor<?> addInvisibleIngredients(RecipeIngredientRole role) {
        Slot s = new Slot(role, 0, 0, false);
        slots.add(s);
        return s;
    }

    public static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final RecipeIngredientRole role;
        public final int x, y;
        public final boolean visible;
        private final List<Object> ingredients = new ArrayList<>();
        public long fluidCapacity;

        Slot(RecipeIngredientRole role, int x, int y, boolean visible) {
            this.role = role;
            this.x = x;
            this.y = y;
            this.visible = visible;
        }

        /** Empty stacks are left out, as JEI shows nothing for them. */
        @Override
        public IRecipeSlotBuilder add(ItemStack itemStack) {
            if (!itemStack.isEmpty()) ingredients.add(itemStack);
            return this;
        }

        @Override public IRecipeSlotBuilder addItemStack(ItemStack itemStack) { return add(itemStack); }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
            for (ItemStack s : itemStacks) add(s);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) {
            FluidStack f = new FluidStack(fluid, (int) amount);
            if (!f.isEmpty()) ingredients.add(f);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
            return this;
        }

        @Override
        public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) {
            // Only the capacity is kept. The show flag, width and height, which JEI uses to draw
            // the fluid gauge, are ignored.
            fluidCapacity = capacity;
            return this;
        }

        @Override public RecipeIngredientRole getRole() { return role; }

        /** Every ingredient of the slot, in the order given (the first is the one displayed). */
        public List<Object> ingredients() { return List.copyOf(ingredients); }

        @Override
        public Stream<ItemStack> getItemStacks() {
            return ingredients.stream().filter(ItemStack.class::isInstance).map(ItemStack.class::cast);
        }

        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            return getDisplayedIngredient(VanillaTypes.ITEM_STACK);
        }

        @Override
        public <T> Optional<T> getDisplayedIngredient(IIngredientType<T> ingredientType) {
            if (ingredients.isEmpty()) return Optional.empty();
            // This always takes the first ingredient. In JEI, the displayed ingredient cycles
            // through the slot's list over time and follows the focus.
            Object first = ingredients.getFirst();
            Class<? extends T> c = ingredientType.getIngredientClass();
            return c.isInstance(first) ? Optional.of(c.cast(first)) : Optional.empty();
        }

        @Override
        public void drawHighlight(GuiGraphicsExtractor guiGraphics, int color) {
        }
    }
}
