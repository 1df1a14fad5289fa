/*
 * Shows saturator recipes in JEI: setRecipe places one input slot (cycling through the recipe's
 * candidates) and one output slot, and draw paints the slot frames, the arrow, a cost line and an
 * isometric preview of the saturator blueprint. Cost lines are built once per recipe instance and
 * kept in an identity map. The preview is built on the first call to projection(), which also sets
 * projectionScale, and draw then reuses both.
 */
package com.dradavio.integration.jei;

import com.dradavio.init.ModBlocks;
import com.dradavio.system.AtlasBlueprint;
import com.dradavio.system.SaturatorBlueprint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * JEI category for the Mana Saturator: input slot, arrow and output slot, the cost line centered
 * beneath, and an isometric preview of the saturator's blueprint in the left panel.
 */
public class ManaSaturatorCategory implements IRecipeCategory<ManaSaturatorRecipe> {

    public static final IRecipeType<ManaSaturatorRecipe> TYPE =
            IRecipeType.create("golem_logix", "mana_saturator", ManaSaturatorRecipe.class);

    /**
     * setRecipe adds 1 to IN_X, OUT_X and SLOT_Y so each 16px item sits inside the slot frame that
     * draw paints at the raw coordinates.
     */
    private static final int W = 150;
    private static final int H = 54;
    private static final int IN_X = 58;
    private static final int OUT_X = 126;
    private static final int SLOT_Y = 10;

    /**
     * The preview panel is a 52x52 box at (1,1), left of the input slot at x 58.
     */
    private static final int PROJ_X = 1;
    private static final int PROJ_Y = 1;
    private static final int PROJ_W = 52;
    private static final int PROJ_H = 52;

    /** Multiplier that fits the 16px-item projection to the panel (capped at 1.25). */
    private float projectionScale = 1f;
    /** Projected blueprint blocks, built lazily. */
    private @Nullable List<Voxel> projection;
    /** Cost lines cached per recipe. */
    private final Map<ManaSaturatorRecipe, Component> costLineCache = new IdentityHashMap<>();

    private final IDrawable icon;
    private final IDrawable slot;
    private final IDrawable arrow;
    private final Component title;

    public ManaSaturatorCategory(IGuiHelper guiHelper) {
        this.icon = guiHelper.createDrawableItemLike(ModBlocks.MANA_SATURATOR.get());
        this.slot = guiHelper.getSlotDrawable();
        this.arrow = guiHelper.getRecipeArrow();
        this.title = Component.translatable("jei.golem_logix.category.mana_saturator");
    }

    @Override
    public IRecipeType<ManaSaturatorRecipe> getRecipeType() {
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
    public void setRecipe(IRecipeLayoutBuilder builder, ManaSaturatorRecipe recipe, IFocusGroup focuses) {
        builder.addSlot(RecipeIngredientRole.INPUT, IN_X + 1, SLOT_Y + 1)
                .addItemStacks(recipe.inputs());
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUT_X + 1, SLOT_Y + 1).addItemStack(recipe.output());
    }

    @Override
    public void draw(ManaSaturatorRecipe recipe, IRecipeSlotsView slotsView, GuiGraphicsExtractor g,
                     double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;

        slot.draw(g, IN_X, SLOT_Y);
        slot.draw(g, OUT_X, SLOT_Y);
        arrow.draw(g, 89, 11);

        // Keys are compared by identity, so two equal but distinct recipe objects each get their
        // own cache entry.
        Component cost = costLineCache.computeIfAbsent(recipe, ManaSaturatorCategory::formatCostLine);
        int costX = IN_X - 3;
        // The text is centered in the span from costX (55) to the panel's right edge (150); for a
        // 60px-wide line, x = 55 + (95 - 60) / 2 = 72.
        g.text(font, cost, costX + (W - costX - font.width(cost)) / 2, SLOT_Y + 26, 0xFF5A3C9A, false);

        // Isometric preview of the blueprint, each block drawn as a scaled item icon.
        for (Voxel v : projection()) {
            g.pose().pushMatrix();
            g.pose().translate(v.x(), v.y());
            g.pose().scale(projectionScale, projectionScale);
            g.item(v.stack(), 0, 0);
            g.pose().popMatrix();
        }
    }

    private static Component formatCostLine(ManaSaturatorRecipe recipe) {
        // Whole seconds print without a decimal, so 100 ticks shows "5" and 30 ticks shows "1.5";
        // Locale.ROOT keeps the dot as the separator.
        String seconds = recipe.ticks() % 20 == 0
                ? String.valueOf(recipe.ticks() / 20)
                : String.format(java.util.Locale.ROOT, "%.1f", recipe.ticks() / 20f);
        return Component.translatable("jei.golem_logix.source_cost", recipe.sourceCost(), seconds);
    }

    /** One projected blueprint block: its item and the GUI pixel where it is drawn. */
    private record Voxel(ItemStack stack, float x, float y) {}

    /**
     * Lazily builds the projection from {@link SaturatorBlueprint#cells}, sorted back to front and
     * bottom to top, then fitted and centered in the panel.
     */
    private List<Voxel> projection() {
        if (projection == null) {
            List<AtlasBlueprint.Cell> cells = new ArrayList<>(
                    SaturatorBlueprint.cells(Direction.NORTH));
            // Larger dx+dz is drawn first, then lower dy before higher, so icons drawn later paint
            // over the ones already drawn.
            cells.sort(Comparator.comparingInt((AtlasBlueprint.Cell c) -> -(c.dx() + c.dz()))
                    .thenComparingInt(AtlasBlueprint.Cell::dy));
            float stepX = 7.07f;
            float stepY = 3.54f;
            float stepH = 8.66f;
            float icon = 16f;

            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float[][] at = new float[cells.size()][];
            for (int i = 0; i < cells.size(); i++) {
                AtlasBlueprint.Cell c = cells.get(i);
                // Axes map to screen offsets: a cell at dx=1 lands at x=-7.07, y=-3.54, and one
                // step up in dy raises y by 8.66.
                float x = (c.dz() - c.dx()) * stepX;
                float y = -(c.dx() + c.dz()) * stepY - c.dy() * stepH;
                at[i] = new float[]{x, y};
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                // Bounds include the 16px icon extent, not just each icon's corner.
                maxX = Math.max(maxX, x + icon);
                maxY = Math.max(maxY, y + icon);
            }
            // The scale fits both spans into the panel but never exceeds 1.25; a 40px-wide,
            // 60px-tall layout gives min(1.3, 0.867) = 0.867.
            float k = Math.min(1.25f, Math.min(PROJ_W / (maxX - minX), PROJ_H / (maxY - minY)));
            projectionScale = k;
            // These offsets center the scaled bounds: with a 40px span at k=0.867 the scaled width
            // is 34.7, so the leftmost icon starts at 1 + (52 - 34.7) / 2 = 9.67.
            float ox = PROJ_X + (PROJ_W - (maxX - minX) * k) / 2f - minX * k;
            float oy = PROJ_Y + (PROJ_H - (maxY - minY) * k) / 2f - minY * k;
            List<Voxel> out = new ArrayList<>(cells.size());
            for (int i = 0; i < cells.size(); i++) {
                // Each cell becomes an item stack of its block, placed at its projected point
                // scaled by k and shifted by the centering offsets.
                out.add(new Voxel(new ItemStack(cells.get(i).state().getBlock()),
                        ox + at[i][0] * k, oy + at[i][1] * k));
            }
            // The result is kept for all later draws; it always uses the NORTH-facing blueprint.
            projection = out;
        }
        return projection;
    }
}
