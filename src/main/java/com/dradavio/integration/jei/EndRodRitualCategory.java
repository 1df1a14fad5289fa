package com.dradavio.integration.jei;

import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.system.EndRodRitual;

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
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Custom JEI category that explains the three-step end rod ritual.
 *
 * <ul>
 *   <li><b>Layout.</b> The mana saturator and the forge hammer sit in the header;
 *       the three steps are stacked rows (inputs, arrow, strike count), and the
 *       end rod occupies its own slot on the far right of the last row.</li>
 *   <li><b>Step highlight.</b> One step row at a time is highlighted on a timer,
 *       guiding the eye through the three steps.</li>
 * </ul>
 */
public class EndRodRitualCategory implements IRecipeCategory<EndRodRitualCategory.Recipe> {

    /** Single fixed ritual — the recipe payload is just the output to show. */
    public record Recipe(ItemStack output) {
    }

    /**
     * Recipe type id golem_logix:end_rod_ritual. It must match the id used when this category and
     * recipes() are registered.
     */
    public static final IRecipeType<Recipe> TYPE =
            IRecipeType.create("golem_logix", "end_rod_ritual", Recipe.class);

    private static final int W = 198;
    private static final int H = 114;
    private static final int BROWN = 0xFF6A4A2A;
    private static final int SUB = 0xFF4F5D73; // dimmed gray-blue
    private static final int ACTIVE_BG = 0x1A4CC9F0; // faint blue highlight on the active row

    // --- Layout (y = slot top-left coordinate) ---
    private static final int TOP_Y = 4;
    /**
     * Rows are 28 px apart: an 18 px slot plus room for the highlight band and spacing.
     */
    private static final int ROW_1_Y = 30;
    private static final int ROW_2_Y = 58;
    private static final int ROW_3_Y = 86;
    /**
     * The output frame spans 174..192, which keeps it inside the 198 px width.
     */
    private static final int OUT_X = 174;

    private final IDrawable icon;
    private final IDrawable slot;
    private final IDrawable arrow;
    private final Component title;

    public EndRodRitualCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(Items.END_ROD);
        this.slot = guiHelper.getSlotDrawable();
        this.arrow = guiHelper.getRecipeArrow();
        this.title = Component.translatable("jei.golem_logix.category.end_rod_ritual");
    }

    /**
     * The ritual is fixed, so there is exactly one recipe, whose output is a single end rod.
     */
    public static List<Recipe> recipes() {
        return List.of(new Recipe(new ItemStack(Items.END_ROD)));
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
        // Workstation.
        builder.addSlot(RecipeIngredientRole.CRAFTING_STATION, 5, TOP_Y + 1)
                .add(new ItemStack(ModBlocks.MANA_SATURATOR.get()))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.station_tip").withStyle(ChatFormatting.AQUA)));
        // Required tool.
        builder.addSlot(RecipeIngredientRole.CRAFTING_STATION, 5 + 30, TOP_Y + 1)
                .add(new ItemStack(ModItems.FORGE_HAMMER.get()))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.hammer_tip", EndRodRitual.TOTAL_HITS, 400 * 10)
                                .withStyle(ChatFormatting.LIGHT_PURPLE)));

        // --- ROW 1: diamond block + blue ice -> 15 strikes.
        // The ice tooltips tell the three ice kinds apart (the block items look alike).
        builder.addSlot(RecipeIngredientRole.INPUT, 19, ROW_1_Y + 1)
                .add(new ItemStack(Items.DIAMOND_BLOCK))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.step1_tip").withStyle(ChatFormatting.AQUA)));
        // Blue ice is an INPUT, so looking up blue ice uses lists this ritual.
        builder.addSlot(RecipeIngredientRole.INPUT, 47, ROW_1_Y + 1)
                .add(new ItemStack(Items.BLUE_ICE, 4))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.ice_blue_tip").withStyle(ChatFormatting.BLUE)));

        // --- ROW 2: ender eyes + packed ice -> 15 strikes ---
        builder.addSlot(RecipeIngredientRole.INPUT, 19, ROW_2_Y + 1)
                .add(new ItemStack(Items.ENDER_EYE, EndRodRitual.EYES_REQUIRED))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.step2_tip").withStyle(ChatFormatting.GREEN)));
        // Render-only slot: shown, but not registered as a recipe input.
        builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 47, ROW_2_Y + 1)
                .add(new ItemStack(Items.PACKED_ICE, 4))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.ice_packed_tip").withStyle(ChatFormatting.BLUE)));

        // --- ROW 3: ghast tears + netherite ingot, with render-only ice -> 10 strikes -> output.
        builder.addSlot(RecipeIngredientRole.INPUT, 19, ROW_3_Y + 1)
                .add(new ItemStack(Items.GHAST_TEAR, EndRodRitual.TEARS_REQUIRED))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.step3_tip").withStyle(ChatFormatting.GOLD)));
        builder.addSlot(RecipeIngredientRole.INPUT, 39, ROW_3_Y + 1)
                .add(new ItemStack(Items.NETHERITE_INGOT, EndRodRitual.NETHERITE_REQUIRED))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.step3_tip").withStyle(ChatFormatting.GOLD)));
        builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 59, ROW_3_Y + 1)
                .add(new ItemStack(Items.ICE, 4))
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.ice_normal_tip").withStyle(ChatFormatting.BLUE)));

        // The finished end rod, far right.
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUT_X + 1, ROW_3_Y + 1)
                .add(recipe.output())
                .addRichTooltipCallback((view, tip) ->
                        tip.add(Component.translatable("jei.golem_logix.end_rod.output_tip").withStyle(ChatFormatting.GRAY)));
    }

    @Override
    public void draw(Recipe recipe, IRecipeSlotsView slotsView, GuiGraphicsExtractor g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;

        // Step highlight: move the highlighted row to the next step every 1.6 seconds.
        int activeRow = (int) ((System.currentTimeMillis() / 1600L) % 3);
        int activeY = switch (activeRow) {
            case 0 -> ROW_1_Y;
            case 1 -> ROW_2_Y;
            default -> ROW_3_Y;
        };
        // Drawn before the slots so the band sits underneath them. It covers y - 2 to y + 20,
        // which is the 18 px slot plus a 2 px margin. The low alpha keeps the row readable.
        g.fill(2, activeY - 2, 196, activeY + 20, ACTIVE_BG);

        // --- HEADER: workstation + hammer slots, total cost and cancel note.
        slot.draw(g, 4, TOP_Y);
        // Header frames at x 4 and 34 match setRecipe's slots at x 5 and 35, which sit 1 px
        // inside.
        slot.draw(g, 34, TOP_Y); // the required tool
        g.text(font, "+", 25, TOP_Y + 5, BROWN, false);
        g.text(font,
                Component.translatable("jei.golem_logix.end_rod.total", EndRodRitual.TOTAL_HITS, 4000),
                56, TOP_Y + 1, BROWN, false);
        g.text(font, Component.translatable("jei.golem_logix.end_rod.cancel_note"),
                56, TOP_Y + 10, SUB, false);

        // Divider between the header and the steps.
        g.fill(4, ROW_1_Y - 5, 194, ROW_1_Y - 4, 0x336A4A2A);

        // --- The three steps, stacked. Row positions mirror setRecipe's slot coordinates.
        drawStep(g, font, ROW_1_Y, 18, 46, 72, "1.");
        drawStep(g, font, ROW_2_Y, 18, 46, 72, "2.");
        // Step 3: three input slots, then its strike count.
        g.text(font, "3.", 5, ROW_3_Y + 5, BROWN, false);
        // Step 3 frames at 18, 38 and 58 correspond to the slots at 19, 39 and 59. They are drawn
        // here rather than through drawStep because this row has three inputs.
        slot.draw(g, 18, ROW_3_Y);
        slot.draw(g, 38, ROW_3_Y);
        slot.draw(g, 58, ROW_3_Y);
        arrow.draw(g, 82, ROW_3_Y + 1);
        // Pushed further right than in the other rows (110 against 100) because the arrow shifted
        // right to make room for the third slot.
        g.text(font, Component.translatable("jei.golem_logix.end_rod.strikes", EndRodRitual.HITS_PHASE_3),
                110, ROW_3_Y + 5, BROWN, false);
        // The output slot.
        slot.draw(g, OUT_X, ROW_3_Y);
    }

    /**
     * Draws one two-input row: label, catalyst frame, "+", material frame, arrow and strike count.
     * The "+" sits 20 px right of the catalyst frame.
     */
    private void drawStep(GuiGraphicsExtractor g, Font font, int y, int catalystX, int materialX, int arrowX, String stepLabel) {
        g.text(font, stepLabel, 5, y + 5, BROWN, false);
        slot.draw(g, catalystX, y);
        g.text(font, "+", catalystX + 20, y + 5, BROWN, false);
        slot.draw(g, materialX, y);
        arrow.draw(g, arrowX, y + 1);
        int strikes = 15;
        g.text(font, Component.translatable("jei.golem_logix.end_rod.strikes", strikes),
                100, y + 5, BROWN, false);
    }
}
