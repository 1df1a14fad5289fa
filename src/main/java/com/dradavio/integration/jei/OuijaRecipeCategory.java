package com.dradavio.integration.jei;

import com.dradavio.blockentity.OuijaBoardBlockEntity;
import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.system.SourceHelper;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * JEI category for the Ouija Board: flint-and-steel igniter + Datura catalyst + input → output,
 * with the per-craft Source cost and the craft time beneath.
 *
 * <p>The igniter rides as a render-only slot (never transferred to); the Datura slot shows which
 * item catalyses the ritual.
 */
public class OuijaRecipeCategory implements IRecipeCategory<OuijaRecipeCategory.Recipe> {

    /** Display record: the input candidates plus the ritual's cost and duration. */
    public record Recipe(List<ItemStack> inputs, ItemStack output, int sourceCost, int ticks) {}

    public static final IRecipeType<Recipe> TYPE =
            IRecipeType.create("golem_logix", "ouija_board", Recipe.class);

    private static final int W = 152;
    private static final int H = 44;
    private static final int IGNITER_X = 6;
    private static final int CATALYST_X = 28;
    private static final int IN_X = 56;
    private static final int OUT_X = 126;
    private static final int SLOT_Y = 6;

    private final IDrawable icon;
    private final IDrawable slot;
    private final IDrawable arrow;
    private final Component title;

    public OuijaRecipeCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(ModBlocks.OUIJA_BOARD.get());
        this.slot = guiHelper.getSlotDrawable();
        this.arrow = guiHelper.getRecipeArrow();
        this.title = Component.translatable("jei.golem_logix.category.ouija_board");
    }

    /** Per-craft Source cost, from config when loaded, else the shipped default. */
    public static int configuredSourceCost() {
        // No Source mechanic in this environment → the ritual costs nothing; don't show a cost.
        if (!SourceHelper.sourceRequired()) return 0;
        // Falls back to 200 when the config spec is not yet loaded, since reading an unloaded
        // config value is not allowed.
        return GolemConfig.SPEC.isLoaded() ? GolemConfig.OUIJA_SOURCE_PER_CRAFT
                .get() : 200;
    }

    /** Base ritual time, from config when loaded, else the shipped default. */
    public static int configuredBaseTicks() {
        return GolemConfig.SPEC.isLoaded() ? GolemConfig.OUIJA_BASE_TICKS.get()
                : 100;
    }

    /** The catalyst item resolved from its registry id ({@link ItemStack#EMPTY} if absent). */
    private static ItemStack daturaStack() {
        // Missing registry entries map to air, and air is turned into an empty stack so the caller
        // can test isEmpty().
        Item item = BuiltInRegistries.ITEM.getOptional(OuijaBoardBlockEntity.DATURA_ID).orElse(Items.AIR);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    @Override
    public IRecipeType<Recipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Override
    public int getWidth() {
        return W;
    }

    @Override
    public int getHeight() {
        return H;
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Recipe recipe, IFocusGroup focuses) {
        // Igniter and catalyst slots explain themselves on hover.
        int chargesPerCatalyst = GolemConfig.SPEC.isLoaded()
                ? GolemConfig.OUIJA_RECIPES_PER_CATALYST.get()
                : 16;

        // Igniter: render-only (JEI never pulls the player's real flint-and-steel into the craft).
        builder.addSlot(RecipeIngredientRole.RENDER_ONLY, IGNITER_X + 1, SLOT_Y + 1)
                .add(new ItemStack(Items.FLINT_AND_STEEL))
                .addRichTooltipCallback((view, tip) -> tip.add(
                        Component.translatable("jei.golem_logix.ouija_board.igniter_tip")
                                .withStyle(ChatFormatting.AQUA)));
        // Catalyst — resolved from its registry id; omitted when that item isn't registered.
        ItemStack datura = daturaStack();
        // When the catalyst item isn't registered no slot is added, leaving the drawn catalyst
        // slot empty.
        if (!datura.isEmpty()) {
            builder.addSlot(RecipeIngredientRole.INPUT, CATALYST_X + 1, SLOT_Y + 1)
                    .add(datura)
                    .addRichTooltipCallback((view, tip) -> tip.add(
                            Component.translatable("jei.golem_logix.ouija_board.catalyst_tip",
                                    chargesPerCatalyst).withStyle(ChatFormatting.LIGHT_PURPLE)));
        }
        // Inputs — any one of these items.
        builder.addSlot(RecipeIngredientRole.INPUT, IN_X + 1, SLOT_Y + 1).addItemStacks(recipe.inputs());
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUT_X + 1, SLOT_Y + 1).add(recipe.output());
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slotsView, GuiGraphicsExtractor g,
                     double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;

        slot.draw(g, IGNITER_X, SLOT_Y);
        slot.draw(g, CATALYST_X, SLOT_Y);
        g.text(font, "+", 48, SLOT_Y + 5, 0xFF6A4A2A, false);
        slot.draw(g, IN_X, SLOT_Y);
        arrow.draw(g, 88, 7);
        slot.draw(g, OUT_X, SLOT_Y);

        // Same seconds rule as the saturator: whole seconds plain, otherwise one decimal, e.g. 130
        // ticks gives "6.5".
        String sec = recipe.ticks() % 20 == 0
                ? String.valueOf(recipe.ticks() / 20)
                : String.format(java.util.Locale.ROOT, "%.1f", recipe.ticks() / 20f);
        Component costLine = Component.translatable("jei.golem_logix.ouija_board.cost",
                recipe.sourceCost(), sec);
        // Unlike the saturator panel, this line is centered across the full width.
        g.text(font, costLine, (W - font.width(costLine)) / 2, SLOT_Y + 24, 0xFF2A6E8A, false);
    }
}
