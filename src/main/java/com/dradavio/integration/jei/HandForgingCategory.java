/*
 * Shows each hand-forging recipe as an input slot, a row of forge hammer icons (one per manual
 * strike), an equals sign and the output slot, with a cost line underneath. setRecipe registers
 * the cycling inputs and the output as real slots, and adds the hammer as an invisible
 * crafting-station ingredient, so the hammer counts as this category's catalyst without taking up
 * a slot. draw uses the system clock to animate the hammer row. The cost line is fixed in the
 * constructor from the hit count and the cost per strike.
 */
package com.dradavio.integration.jei;

import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.init.ModItems;
import com.dradavio.items.ForgeHammerItem;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Hand forging: input, four Forge Hammer strikes, output. The hammer is registered
 * as an invisible crafting station, and the strike row animates the hits.
 */
public class HandForgingCategory implements IRecipeCategory<HandForgingCategory.Recipe> {

    /** Accepted inputs (cycled in one slot) and the forged output. */
    public record Recipe(List<ItemStack> inputs, ItemStack output) {
    }

    public static final IRecipeType<Recipe> TYPE =
            IRecipeType.create("golem_logix", "hand_forging", Recipe.class);

    private static final int W = 150;
    private static final int H = 40;
    private static final int IN_X = 4;
    private static final int OUT_X = 128;
    private static final int SLOT_Y = 6;
    /**
     * The first hammer icon starts here, and each further hammer sits 20 pixels to the right.
     */
    private static final int HAMMER_X = 36;

    private static final int TEXT = 0xFF6A4A2A; // brown
    /**
     * Used as the text colour of the equals sign once it is lit; masked with 0x55FFFFFF, it keeps
     * its RGB but takes an alpha of 0x55, which gives the translucent fill behind lit hammers.
     */
    private static final int LIT = 0xFF38D9D6;  // lit strikes

    private final IDrawable icon;
    private final IDrawable slot;
    private final Component title;
    private final ItemStack hammerStack;
    private final Component costLine;

    public HandForgingCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(ModItems.FORGE_HAMMER.get());
        this.slot = guiHelper.getSlotDrawable();
        this.title = Component.translatable("jei.golem_logix.category.hand_forging");
        this.hammerStack = new ItemStack(ModItems.FORGE_HAMMER.get());
        int hits = ManaSaturatorBlockEntity.MANUAL_HITS;
        // The total passed in is hits times STRIKE_COST; with 4 hits at 10 each, for example, the
        // line shows 4 and 40.
        this.costLine = Component.translatable("jei.golem_logix.hand_forging.cost", hits, hits * ForgeHammerItem.STRIKE_COST);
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
        builder.addSlot(RecipeIngredientRole.INPUT, IN_X + 1, SLOT_Y + 1).addItemStacks(recipe.inputs());
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUT_X + 1, SLOT_Y + 1).addItemStack(recipe.output());
        // A copy is handed to JEI, so the stored hammerStack stays separate and draw keeps
        // rendering it.
        builder.addInvisibleIngredients(RecipeIngredientRole.CRAFTING_STATION).addItemStack(hammerStack.copy());
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slotsView, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        slot.draw(g, IN_X, SLOT_Y);
        slot.draw(g, OUT_X, SLOT_Y);
        g.text(font, "+", IN_X + 24, SLOT_Y + 5, TEXT, false);

        // Step cycles 0..hits+1 every 450 ms: the first `step` hammers are lit, and
        // the "=" lights once every hit is done.
        int hits = ManaSaturatorBlockEntity.MANUAL_HITS;
        // There are hits + 2 phases of 450 ms each; with 4 hits that gives a 2.7 s cycle. At step
        // 0 nothing is lit, at steps 1 to 4 that many hammers are lit, and at step 5 all are lit
        // along with the equals sign.
        long step = (System.currentTimeMillis() / 450) % (hits + 2);
        for (int i = 0; i < hits; i++) {
            int x = HAMMER_X + i * 20;
            if (i < step) {
                // Covers an 18-by-18 area around the 16-pixel hammer icon, one pixel out on each
                // side.
                g.fill(x - 1, SLOT_Y, x + 17, SLOT_Y + 18, LIT & 0x55FFFFFF);
            }
            g.item(hammerStack, x, SLOT_Y + 1);
        }
        // Placed just past the last hammer's 20-pixel cell, so it moves if MANUAL_HITS changes.
        int eqX = HAMMER_X + hits * 20 + 2;
        g.text(font, "=", eqX, SLOT_Y + 5, step > hits ? LIT : TEXT, false);

        g.text(font, costLine, (W - font.width(costLine)) / 2, SLOT_Y + 24, TEXT, false);
    }
}
