/*
 * Presents each cryo mixer mode as one JEI recipe: water and cryo source fluid go in, and the
 * mode's output comes out. recipes() supplies the mode list, setRecipe places the two fluid slots
 * and the output slot, and draw paints the slot frames, a plus sign, an arrow and a centred time
 * line beneath them. The constructor builds the time lines once, into an array indexed by
 * Mode.ordinal(), so draw only looks one up on each frame.
 */
package com.dradavio.integration.jei;

import com.dradavio.blockentity.CryoMixerBlockEntity;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModFluids;

import java.util.List;
import java.util.Locale;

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
import net.minecraft.world.level.material.Fluids;

/**
 * All cryo mixer modes in one category; each mode is shown as one recipe
 * (water + cryo fluid -> output).
 */
public class CryoMixerCategory implements IRecipeCategory<CryoMixerBlockEntity.Mode> {

    public static final IRecipeType<CryoMixerBlockEntity.Mode> TYPE =
            IRecipeType.create("golem_logix", "cryo_mixer", CryoMixerBlockEntity.Mode.class);

    private static final int W = 150;
    private static final int H = 40;
    /**
     * Slot frame x-positions, shared by setRecipe and draw; setRecipe offsets each ingredient by
     * one pixel so it sits inside the frame drawn at the same coordinates.
     */
    private static final int WATER_X = 8;
    private static final int CRYO_X = 36;
    private static final int OUT_X = 112;
    private static final int SLOT_Y = 4;

    private final IDrawable icon;
    private final IDrawable slot;
    private final IDrawable arrow;
    private final Component title;
    /**
     * Holds one entry per Mode, at the index of its ordinal(); because the array is sized from
     * values(), every mode has a line.
     */
    private final Component[] timeLines;

    public CryoMixerCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(ModBlocks.CRYO_MIXER.get());
        this.slot = guiHelper.getSlotDrawable();
        this.arrow = guiHelper.getRecipeArrow();
        this.title = Component.translatable("jei.golem_logix.category.cryo_mixer");
        CryoMixerBlockEntity.Mode[] modes = CryoMixerBlockEntity.Mode.values();
        this.timeLines = new Component[modes.length];
        // Ticks are divided by 20 to give seconds, and Locale.ROOT keeps the decimal point a dot
        // in every client locale; for example, 30 ticks renders as "1.5". The mode label's key is
        // built from the lowercased enum name.
        for (CryoMixerBlockEntity.Mode mode : modes) {
            // Processing time in seconds, plus the mode's display name.
            timeLines[mode.ordinal()] = Component.translatable("jei.golem_logix.mixer.time",
                    String.format(Locale.ROOT, "%.1f", mode.ticks() / 20f),
                    Component.translatable("gui.golem_logix.mixer.mode." + mode.name().toLowerCase(Locale.ROOT)));
        }
    }

    /**
     * Returns one recipe per Mode constant, in declaration order, so adding a constant adds a
     * recipe here with no other change.
     */
    public static List<CryoMixerBlockEntity.Mode> recipes() {
        return List.of(CryoMixerBlockEntity.Mode.values());
    }

    @Override
    public IRecipeType<CryoMixerBlockEntity.Mode> getRecipeType() {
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
    public void setRecipe(IRecipeLayoutBuilder builder, CryoMixerBlockEntity.Mode mode, IFocusGroup focuses) {
        // Fluid slots render a tank-style bar scaled to this mode's exact amount.
        builder.addSlot(RecipeIngredientRole.INPUT, WATER_X + 1, SLOT_Y + 1)
                .setFluidRenderer(mode.water(), false, 16, 16)
                .addFluidStack(Fluids.WATER, mode.water());
        // The renderer's capacity equals the amount shown, so each fluid bar draws full whatever
        // the mode's amount is.
        builder.addSlot(RecipeIngredientRole.INPUT, CRYO_X + 1, SLOT_Y + 1)
                .setFluidRenderer(mode.cryo(), false, 16, 16)
                .addFluidStack(ModFluids.CRYO_SOURCE.get(), mode.cryo());
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUT_X + 1, SLOT_Y + 1).add(mode.output());
    }

    @Override
    public void draw(CryoMixerBlockEntity.Mode mode, IRecipeSlotsView slotsView, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        slot.draw(g, WATER_X, SLOT_Y);
        slot.draw(g, CRYO_X, SLOT_Y);
        slot.draw(g, OUT_X, SLOT_Y);
        // Draws the plus sign 7 pixels left of the cryo slot frame, in the gap after the water
        // slot.
        g.text(font, "+", CRYO_X - 7, SLOT_Y + 5, -9811414, false);
        arrow.draw(g, 71, SLOT_Y + 1);
        Component line = timeLines[mode.ordinal()];
        g.text(font, line, (W - font.width(line)) / 2, SLOT_Y + 25, -13996406, false);
    }
}
